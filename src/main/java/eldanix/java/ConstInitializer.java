/*
 * Emits the statements in a generated const-table load that overwrite one static field from a map
 * of name to string called data. Int, double and bool go through their wrapper's valueOf, strings
 * are assigned directly, and every other type throws UnsupportedOperationException.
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

class ConstInitializer implements Visitor
{
	/**
	 * Indentation placed before each emitted line.
	 */
	private String prefix;
	private String varName;
	private PrintStream ps;
	
	public ConstInitializer(String prefix, String varName, PrintStream ps)
	{
		this.prefix = prefix;
		this.varName = varName;
		this.ps = ps;
	}
	
	@Override
	public void visit(TypeInt type) 
	{
		initBasicType(type);
	}

	@Override
	public void visit(TypeFloat type) 
	{
		initBasicType(type);
	}

	@Override
	public void visit(TypeBool type) 
	{
		initBasicType(type);
	}

	@Override
	public void visit(TypeString type)
	{
		// Like the other basic types, a string keeps its declared default when the file has no row
		// with that name.
		ps.println(prefix + "if (data.containsKey(\"" + varName + "\"))");
		ps.println(prefix + '\t' + varName + " = data.get(\"" + varName + "\");");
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
		throw new UnsupportedOperationException();
	}

	@Override
	public void visit(TypeEnum type) 
	{
		throw new UnsupportedOperationException();
	}
	
	private void initBasicType(Type type)
	{
		// The guard keeps the field's declared default when no row names it; a present but
		// malformed value, such as abc for an int, makes valueOf throw inside the generated try.
		ps.println(prefix + "if (data.containsKey(\"" + varName + "\"))");
		ps.println(prefix + '\t' + varName + " = " + BoxingName.get(type) + ".valueOf(data.get(\"" + varName + "\"));");
	}
}
