/*
 * Key column of a table, read from an XML element, with an optional range attribute and a global
 * flag, both validated in the constructor.
 */
package eldanix;

import eldanix.types.Variable;

import org.w3c.dom.Element;

public class KeyVariable extends Variable {
	private boolean global = false; // 是否全局id，唯一
	private Range idRange = null;
	public KeyVariable(Element element) {
		super(element);
		if (element.hasAttribute("range")) {
			idRange = new Range(element.getAttribute("range"));
		}
		if (element.getAttribute("global").equalsIgnoreCase("true")) {
			global = true;
		}
		// A global key needs int type and a range, so range must be given whenever global is true.
		if (global && (!type.equals("int") || idRange == null)) {
			throw new RuntimeException("global key must be int and have a range");
		}
		// The mask must be exactly 0x3, so a key must be exported to both server and client.
		if (exportType != 0x3) {
			throw new RuntimeException("key MUST be exported for both server and client");
		}
	}
	
	boolean isGlobal() {
		return global;
	}
	
	Range getRange() {
		return idRange;
	}
}
