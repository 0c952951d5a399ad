/*
 * Prints one Java declaration for a schema type, used for generated fields, constants, enum cases
 * and loop temporaries. Basic types, beans and enums append the initial value as written, strings
 * wrap it in quotes, and lists, sets and maps always get a new empty instance, ignoring any
 * initial value.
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

import java.io.PrintStream;

class Define implements Visitor
{
	private String prefix;
	private String varName;
	/**
	 * Stays null with the three-argument constructor, giving a declaration with no initializer.
	 */
	private String initValue;
	
	private PrintStream ps;
	
	public Define(String prefix, String varName, PrintStream ps)
	{
		this.prefix = prefix;
		this.varName = varName;
		this.ps = ps;
	}
	
	public Define(String prefix, String varName, String initValue, PrintStream ps)
	{
		this.prefix = prefix;
		this.varName = varName;
		this.initValue = initValue;
		this.ps = ps;
	}
	
	@Override
	public void visit(TypeInt type)
	{
		defineBasic(type);
	}

	@Override
	public void visit(TypeFloat type)
	{
		defineBasic(type);
	}

	@Override
	public void visit(TypeBool type)
	{
		defineBasic(type);
	}

	@Override
	public void visit(TypeString type)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(prefix + TypeName.get(type) + " " + varName);
		if (initValue != null)
			sb.append(" = \"").append(initValue).append("\"");
		sb.append(";");
		ps.println(sb);
	}

	@Override
	public void visit(TypeList type)
	{
		defineNoBasic(type);
	}

	@Override
	public void visit(TypeSet type)
	{
		defineNoBasic(type);
	}

	@Override
	public void visit(TypeMap type)
	{
		defineNoBasic(type);
	}

	@Override
	public void visit(Bean type)
	{
		defineBasic(type);
	}

	@Override
	public void visit(TypeEnum type) 
	{
		// Enums are declared with their value type, e.g. double for a float-valued enum.
		defineBasic(type.getValueType());
	}
	
	private void defineBasic(Type type)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(prefix + TypeName.get(type) + " " + varName);
		if (initValue != null)
			sb.append(" = ").append(initValue);
		sb.append(";");
		ps.println(sb);
	}
	
	private void defineNoBasic(Type type)
	{
		String typeName = TypeName.get(type);
		// Collections start empty so generated parsers can add or put into them even when the
		// field is final; a list of int gives java.util.ArrayList<Integer>.
		ps.println(prefix + typeName + " " + varName + " = new " + typeName + "();");
	}
}
