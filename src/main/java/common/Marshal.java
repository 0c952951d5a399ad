/*
 * Lets a type write itself to, and read itself back from, an Octets.
 */
package common;

/**
 * 
 * 序列化接口
 *
 */
public interface Marshal {

	Octets marshal(Octets os);
	
	Octets unmarshal(Octets os);
	
}
