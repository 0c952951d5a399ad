/*
 * Writes a sealed C# class with one `public const` member per enum case. Each case key is the
 * member name and each case value is the initializer, typed as the enum's value type through
 * Define.
 */
package eldanix.cs;

import eldanix.Generator;
import eldanix.types.TypeEnum;

import java.io.PrintStream;
import java.util.Map.Entry;
import java.util.Set;

public class EnumGen extends Generator
{
	private TypeEnum e = null;
	
	public EnumGen(PrintStream ps, TypeEnum e)
	{
		super(ps);
		this.e = e;
	}
	
	public void gen()
	{
		String packageName = e.getPackageName();
		if (packageName != null)
		{
			println("namespace " + e.getPackageName());
			println('{');
			addIndent();
		}
		
		println("public sealed class " + e.getSimpleClassName());
		println('{');
		addIndent();
		
		genDefine();
		
		reduceIndent();
		println('}');
		
		if (packageName != null)
		{
			reduceIndent();
			println('}');
		}
	}
	
	private void genDefine()
	{
		// String-valued cases come out quoted because Define handles TypeString separately, for
		// example `public const string A = "x";`.
		Set<Entry<String, String>> cases = e.getAllCases().entrySet();
		for (Entry<String, String> entry : cases)
		{
			e.getValueType().accept(new Define(indent() + "public const ", entry.getKey(), entry.getValue(), ps));
		}
	}
}
