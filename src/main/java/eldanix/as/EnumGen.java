/*
 * Writes an ActionScript final class that holds one public static field per enum case. Each field
 * is typed with the enum's value type and initialized to the case's value through Define, which
 * quotes string values.
 */
package eldanix.as;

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
			println("package " + e.getPackageName());
		}
		else
		{
			println("package");
		}

		println('{');
		addIndent();

		println("public final class " + e.getSimpleClassName());
		println('{');
		addIndent();

		genDefine();

		this.reduceIndent();
		println('}');

		this.reduceIndent();
		println('}');
	}

	private void genDefine()
	{
		for (Map.Entry<String, String> entry : e.getAllCases().entrySet())
		{
			// The map key becomes the field name and the map value becomes its initial literal.
			e.getValueType().accept(new Define(indent() + "public static ", entry.getKey(), entry.getValue(), ps));
		}
	}
}
