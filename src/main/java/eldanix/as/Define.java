/*
 * Writes one ActionScript var declaration for a field whose type is given by visiting it. The
 * prefix carries the indent and any modifiers, such as public static. Scalars, beans and enums
 * take an optional initial value, while collections are always created empty. An enum field is
 * declared with its value type rather than a class of its own.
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

import java.io.PrintStream;

class Define implements Visitor
{
	private String prefix;
	private String varName;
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
		// A string's initial value is wrapped in double quotes exactly as given: initValue abc
		// gives var name : String = "abc";
		sb.append(prefix + "var " + varName + " : " + TypeName.get(type));
		
		if (initValue != null)
		{
			sb.append(" = \"").append(initValue).append("\"");
		}
		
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
		// An enum whose values are ints is declared as int, and takes its case value as a plain
		// literal.
		defineBasic(type.getValueType());
	}
	
	private void defineBasic(Type type)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(prefix + "var " + varName + " : " + TypeName.get(type));
		
		if (initValue != null)
		{
			// Non-string initial values are written unquoted, so they must already be valid
			// ActionScript literals.
			sb.append(" = ").append(initValue);
		}
		
		sb.append(";");
		
		ps.println(sb);
	}
	
	/**
	 * Any initValue is ignored here. A list of ints becomes var items : Vector.<int> = new
	 * Vector.<int>();
	 */
	private void defineNoBasic(Type type)
	{
		String typeName = TypeName.get(type);
		ps.println(prefix + "var " + varName + " : " + typeName + " = new " + typeName + "();");
	}
}
