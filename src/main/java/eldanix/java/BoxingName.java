/*
 * Turns a schema type into a Java class name usable as a generic argument or a valueOf target. The
 * static get runs a fresh visitor and returns the name it stored. List, set and map types throw
 * UnsupportedOperationException, so they cannot appear as collection elements or keys.
 */
package eldanix.java;

import eldanix.types.Bean;
import eldanix.types.Type;
import eldanix.types.TypeBool;
import eldanix.types.TypeEnum;
import eldanix.types.TypeFloat;
import eldanix.types.TypeInt;
import eldanix.types.TypeList;
import eldanix.types.TypeMap;
import eldanix.types.TypeSet;
import eldanix.types.TypeString;
import eldanix.types.Visitor;

class BoxingName implements Visitor 
{
	private String boxingName;
	
	public String getBoxingName()
	{
		return this.boxingName;
	}
	
	public static String get(Type type)
	{
		BoxingName boxingName = new BoxingName();
		type.accept(boxingName);
		return boxingName.getBoxingName();
	}
	
	@Override
	public void visit(TypeInt type)
	{
		this.boxingName = "Integer";
	}

	@Override
	public void visit(TypeFloat type)
	{
		this.boxingName = "Double";
	}

	@Override
	public void visit(TypeBool type)
	{
		this.boxingName = "Boolean";
	}

	@Override
	public void visit(TypeString type)
	{
		this.boxingName = "String";
	}

	@Override
	public void visit(TypeList type)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void visit(TypeSet type)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void visit(TypeMap type)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void visit(Bean type)
	{
		this.boxingName = type.getName();
	}

	@Override
	public void visit(TypeEnum type) 
	{
		// An enum boxes as its value type, e.g. an int-valued enum gives Integer.
		this.boxingName = get(type.getValueType());
	}
}
