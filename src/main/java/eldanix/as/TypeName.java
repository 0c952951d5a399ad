/*
 * Maps a model type to the ActionScript type name used in declarations. int gives int, float gives
 * Number, bool gives Boolean, string gives String, and both lists and sets give Vector.<element>.
 * Every map gives Dictionary whatever its key and value types, a bean gives its type name, and an
 * enum gives the name of its value type.
 */
package eldanix.as;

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

	/**
	 * A new visitor is made for each call, so nested calls from list and set elements do not
	 * overwrite the outer result. A list of lists of ints gives Vector.<Vector.<int>>.
	 */
	public static String get(Type type)
	{
		TypeName typeName = new TypeName();
		type.accept(typeName);

		return typeName.getTypeName();
	}

	public String getTypeName()
	{
		return typeName;
	}

	@Override
	public void visit(TypeInt type)
	{
		typeName = "int";
	}

	@Override
	public void visit(TypeFloat type)
	{
		typeName = "Number";
	}

	@Override
	public void visit(TypeBool type)
	{
		typeName = "Boolean";
	}

	@Override
	public void visit(TypeString type)
	{
		typeName = "String";
	}

	@Override
	public void visit(TypeList type)
	{
		typeName = "Vector.<" + get(type.getValueType()) + ">";
	}

	@Override
	public void visit(TypeSet type)
	{
		// A set maps to the same Vector as a list; nothing in the declared type enforces
		// uniqueness.
		typeName = "Vector.<" + get(type.getValueType()) + ">";
	}

	@Override
	public void visit(TypeMap type)
	{
		// Key and value types are not walked, because Dictionary is untyped in ActionScript.
		typeName = "Dictionary";
	}

	@Override
	public void visit(Bean type)
	{
		typeName = type.getTypeName();
	}

	@Override
	public void visit(TypeEnum type)
	{
		typeName = get(type.getValueType());
	}
}
