/*
 * Prints one C# declaration line for a variable of the visited type. Scalars, beans and enums give
 * `prefix type name;`, with ` = initValue` added when one is set. Strings wrap the initial value
 * in quotes. Lists, sets and maps always get `= new T();` and ignore any initial value. Enums are
 * declared as their underlying value type.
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

import java.io.PrintStream;

class Define implements Visitor
{
	private String prefix = null;
	private String varName = null;
	/**
	 * Stays null with the three-argument constructor, so no initializer is printed.
	 */
	private String initValue = null;
	private PrintStream ps = null;
	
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
		
	public void visit(TypeInt type)
	{
		defineBasic(type);
	}
	
	public void visit(TypeFloat type)
	{
		defineBasic(type);
	}
	
	public void visit(TypeBool type)
	{
		defineBasic(type);
	}
	
	public void visit(TypeString type)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(prefix + TypeName.get(type) + ' ' + varName);
		if (initValue != null)
		{
			// The value is put between quotes as-is; for example, initValue abc gives `string name
			// = "abc";`.
			sb.append(" = \"").append(initValue).append("\"");
		}
		sb.append(";");
		ps.println(sb);
	}
	
	public void visit(TypeList type)
	{
		defineNoBasic(type);
	}
	
	public void visit(TypeSet type)
	{
		defineNoBasic(type);
	}
	
	public void visit(TypeMap type)
	{
		defineNoBasic(type);
	}
	
	public void visit(Bean type)
	{
		defineBasic(type);
	}
	
	public void visit(TypeEnum type)
	{
		// Declared as the value type, so an int-valued enum field is a plain `int`.
		defineBasic(type.getValueType());
	}
	
	private void defineBasic(Type type)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(prefix + TypeName.get(type) + ' ' + varName);
		if (initValue != null)
		{
			sb.append(" = ").append(initValue);
		}
		sb.append(";");
		ps.println(sb);
	}
	
	/**
	 * Always constructs the collection so the generated `.Add` calls in the parser have an object
	 * to fill.
	 */
	private void defineNoBasic(Type type)
	{
		String typeName = TypeName.get(type);
		ps.println(prefix + typeName + ' ' + varName + " = new " + typeName + "();");
	}
}
