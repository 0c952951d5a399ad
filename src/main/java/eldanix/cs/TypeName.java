/*
 * Maps a type to the C# type name used in declarations. Scalars become keywords, and lists, sets
 * and maps become fully qualified generic types whose arguments come from BoxingName. Beans use
 * `getTypeName()`, and enums take their value type's name.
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

class TypeName implements Visitor
{
	private String typeName = null;

	public static String get(Type type)
	{
		TypeName typeName = new TypeName();
		// Runs a fresh visitor over the type and returns the name the matching visit stored.
		type.accept(typeName);
		return typeName.getTypeName();
	}
	
	public String getTypeName()
	{
		return typeName;
	}
	
	public void visit(TypeInt type)
	{
		typeName = "int";
	}

	public void visit(TypeFloat type)
	{
		typeName = "double";
	}

	public void visit(TypeBool type)
	{
		typeName = "bool";
	}

	public void visit(TypeString type)
	{
		typeName = "string";
	}
	
	public void visit(TypeList type)
	{
		// For example, a list of int gives `System.Collections.Generic.List<int>`; a list of lists
		// throws through BoxingName.
		typeName = "System.Collections.Generic.List<" + BoxingName.get(type.getValueType()) + ">";
	}
	
	public void visit(TypeSet type)
	{
		typeName = "System.Collections.Generic.HashSet<" + BoxingName.get(type.getValueType()) + ">";
	}
	
	public void visit(TypeMap type)
	{
		// For example, a map from string to int gives
		// `System.Collections.Generic.Dictionary<string, int>`.
		typeName = "System.Collections.Generic.Dictionary<" + BoxingName.get(type.getKeyType()) + ", "
				+ BoxingName.get(type.getValueType()) + ">";
	}
	
	public void visit(Bean type)
	{
		typeName = type.getTypeName();
	}
	
	public void visit(TypeEnum type)
	{
		// Recurses on the value type, so an enum over string is named `string`.
		typeName = get(type.getValueType());
	}
}
