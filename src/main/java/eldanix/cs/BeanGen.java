/*
 * Writes a C# class for a bean: `using Share;`, an optional namespace, one public field per
 * exported variable and a constructor taking `Octets`. Both the fields and the constructor walk
 * the same variable map with the same export filter. The constructor reads the variables in the
 * order that map gives, so the byte stream must be laid out in that order.
 */
package eldanix.cs;

import eldanix.Generator;
import eldanix.types.Bean;
import eldanix.types.Type;
import eldanix.types.Variable;

import java.io.PrintStream;
import java.util.Map.Entry;
import java.util.Set;

public class BeanGen extends Generator
{
	private Bean bean = null;
	/**
	 * Bitmask tested against each variable's own export type; the constructor always overwrites
	 * this value.
	 */
	private int exportType = 3;
	
	public BeanGen(PrintStream ps, Bean bean, int exportType)
	{
		super(ps);
		this.bean = bean;
		this.exportType = exportType;
	}
	
	public void gen()
	{
		genImport();
		
		String packageName = bean.getPackageName();
		// The namespace is opened only when a package name exists, and the matching brace is
		// closed under the same test at the end of gen().
		if (packageName != null)
		{
			println("namespace " + bean.getPackageName());
			println('{');
			addIndent();
		}
		
		println("public class " + bean.getSimpleClassName());
		println('{');
		addIndent();
		
		genDefine();
		println();
		genConstructor();
		
		reduceIndent();
		println('}');
		
		if (packageName != null)
		{
			reduceIndent();
			println('}');
		}
	}
	
	private void genImport()
	{
		println("using Share;");
	}
	
	private void genDefine()
	{
		Set<Entry<String, Variable>> vars = bean.getVariables().entrySet();
		for (Entry<String, Variable> entry : vars)
		{
			// A variable is kept when the masks share a bit; for example, a variable with 2
			// against mask 1 gives 0 and is skipped, while 3 against 1 gives 1 and is kept.
			if ((entry.getValue().getExportType() & exportType) == 0)
			{
				continue;
			}
			Type type = entry.getValue().getType();
			// Adding "public " to the indent makes each field a public declaration; collection
			// fields also get a `= new ...()` initializer from Define.
			type.accept(new Define(indent() + "public ", entry.getValue().getName(), ps));
		}
	}
	
	private void genConstructor()
	{
		println("public " + bean.getSimpleClassName() + "(Octets oc)");
		println('{');
		addIndent();
		Set<Entry<String, Variable>> vars = bean.getVariables().entrySet();
		for (Entry<String, Variable> entry : vars)
		{
			Variable variable = entry.getValue();
			if ((variable.getExportType() & exportType) == 0)
			{
				continue;
			}
			Type type = variable.getType();
			// The C# VariableParser only passes the attribute expression on to nested parsers and
			// never prints it, so `attrPrefix` does not appear in the output.
			type.accept(new VariableParser(indent(), variable.getName(), "attrPrefix + \"" + variable.getName() + "\"", ps));
		}
		reduceIndent();
		println('}');
	}
}
