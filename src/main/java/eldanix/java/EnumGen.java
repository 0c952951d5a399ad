/*
 * Generates a final class holding one public static final constant per enum case, named by the
 * case key and initialized with its value through Define.
 */
package eldanix.java;

import eldanix.Generator;
import eldanix.types.TypeEnum;

import java.io.PrintStream;
import java.util.Map;

public class EnumGen extends Generator
{
	private TypeEnum e;
	
	public EnumGen(PrintStream ps, TypeEnum e)
	{
		super(ps);
		this.e = e;
	}
	
	@Override
	public void gen() 
	{
		String packageName = e.getPackageName();
		if (packageName != null)
		{
			println("package " + e.getPackageName() + ";");
			println();
		}
		
		println("public final class " + e.getSimpleClassName());
		println('{');
		addIndent();
		genDefine();
		reduceIndent();
		println('}');
	}
	
	private void genDefine() 
	{
		for (Map.Entry<String, String> entry : e.getAllCases().entrySet()) 
		{
			// The value type picks the form: string values are quoted, others are copied as
			// written.
			e.getValueType().accept(new Define(indent() + "public final static ", entry.getKey(), entry.getValue(), ps));
		}
	}
}
