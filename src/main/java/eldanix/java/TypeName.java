/*
 * Maps a schema type to the Java type name written in declarations and signatures. The static get
 * runs a fresh visitor and returns the stored name; collections use fully qualified java.util
 * classes with boxed element types, since generics cannot take primitives.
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

class TypeName implements Visitor
{
	private String typeName;

	public static String get(Type type)
	{
		TypeName typeName = new TypeName();
		type.accept(typeName);
		return typeName.getTypeName();
	}
	
	public String getTypeName()
	{
		return this.typeName;
	}
	
	@Override
	public void visit(TypeInt type)
	{
		typeName = "int";
	}

	@Override
	public void visit(TypeFloat type)
	{
		typeName = "double";
	}

	@Override
	public void visit(TypeBool type)
	{
		typeName = "boolean";
	}

	@Override
	public void visit(TypeString type)
	{
		typeName = "String";
	}

	@Override
	public void visit(TypeList type)
	{
		// A list of int gives java.util.ArrayList<Integer>; a collection as element type makes
		// BoxingName throw.
		typeName = "java.util.ArrayList<" + BoxingName.get(type.getValueType()) + ">";
	}

	@Override
	public void visit(TypeSet type) 
	{
		typeName = "java.util.HashSet<" + BoxingName.get(type.getValueType()) + ">";
	}

	@Override
	public void visit(TypeMap type)
	{
		typeName = "java.util.HashMap<" + BoxingName.get(type.getKeyType()) + ", " + 
			BoxingName.get(type.getValueType()) + ">";
	}

	@Override
	public void visit(Bean type)
	{
		typeName = type.getTypeName();
	}

	@Override
	public void visit(TypeEnum type) 
	{
		// Resolves to the value type's name, e.g. double for a float-valued enum.
		typeName = get(type.getValueType());
	}
}
