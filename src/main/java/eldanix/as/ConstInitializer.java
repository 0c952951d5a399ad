/*
 * Emits ActionScript statements that copy one constant's value out of the generated dictionary
 * all, which holds the value text of each row keyed by row name. The assignment is guarded so that
 * a constant missing from the data keeps the value it was declared with. Only int, float, bool and
 * string constants are supported; every other type throws UnsupportedOperationException and stops
 * generation.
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

class ConstInitializer implements Visitor
{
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
		// A Boolean takes any non-empty text as true, so the text is compared as VariableParser does.
		ps.println(prefix + "if (all[\"" + varName + "\"] != null)");
		ps.println(prefix + '\t' + varName + " = (String(all[\"" + varName + "\"]).toLowerCase() == \"true\");");
	}

	@Override
	public void visit(TypeString type)
	{
		initBasicType(type);
	}

	@Override
	public void visit(TypeList type)
	{
		// Lists, sets, maps, beans and enums have no constant form here, so they are rejected.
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
	
	/**
	 * The dictionary value is assigned untyped, so ActionScript converts it to the declared int,
	 * Number or String type when the generated code runs.
	 */
	private void initBasicType(Type type)
	{
		ps.println(prefix + "if (all[\"" + varName + "\"] != null)");
		ps.println(prefix + '\t' + varName + " = all[\"" + varName + "\"];");
	}
}
