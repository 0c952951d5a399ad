/*
 * Maps a type to the C# name used as a generic type argument and as the `oc.pop_` suffix. Scalars
 * become keywords, beans use `getName()` and enums use their value type. Lists, sets and maps
 * throw, so they cannot be a collection element, a map key or a table key.
 */
package eldanix.cs;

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
	private String boxingName = null;
	
	public String getBoxingName()
	{
		return boxingName;
	}
	
	/**
	 * Runs a fresh visitor over the type and returns whatever name the matching visit stored.
	 */
	public static String get(Type type)
	{
		BoxingName boxingName = new BoxingName();
		type.accept(boxingName);
		return boxingName.getBoxingName();
	}

	public void visit(TypeInt type)
	{
		boxingName = "int";
	}
	
	public void visit(TypeFloat type)
	{
		boxingName = "double";
	}
	
	public void visit(TypeBool type)
	{
		boxingName = "bool";
	}
	
	public void visit(TypeString type)
	{
		boxingName = "string";
	}
	
	public void visit(TypeList type)
	{
		// Throws during generation, so a nested collection stops the run when it is reached here.
		throw new UnsupportedOperationException();
	}
	
	public void visit(TypeSet type)
	{
		throw new UnsupportedOperationException();
	}
	
	public void visit(TypeMap type)
	{
		throw new UnsupportedOperationException();
	}
	
	public void visit(Bean type)
	{
		// Uses `getName()`, whereas TypeName uses `getTypeName()` for the same bean.
		boxingName = type.getName();
	}

	public void visit(TypeEnum type)
	{
		boxingName = get(type.getValueType());
	}
}
