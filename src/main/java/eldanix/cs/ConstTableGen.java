/*
 * Writes a sealed C# class for a constant table. The class has a `Path` constant, a public static
 * field per exported constant initialised to its default, and `Load(byte[])`. Load wraps the bytes
 * in `Octets` and reads each exported constant in map order. Field declarations and Load apply the
 * same export-mask filter, so they cover the same constants.
 */
package eldanix.cs;

import eldanix.ConstTable;
import eldanix.ConstTable.ConstData;
import eldanix.Generator;
import eldanix.types.Type;

import java.io.PrintStream;
import java.util.Map.Entry;
import java.util.Set;

public class ConstTableGen extends Generator
{
	private ConstTable constTable = null;
	/**
	 * Bitmask ANDed with each constant's export type; a constant whose bits do not overlap is left
	 * out of both the fields and Load.
	 */
	private int exportType = 3;
	
	public ConstTableGen(PrintStream ps, ConstTable constTable, int exportType)
	{
		super(ps);
		this.constTable = constTable;
		this.exportType = exportType;
	}
	
	/**
	 * Leaves constTable null, and gen() reads its package name first.
	 */
	public ConstTableGen(PrintStream ps)
	{
		super(ps);
	}
	
	public void gen()
	{
		genImport();
		println();
		
		String packageName = constTable.getPackageName();
		if (packageName != null)
		{
			println("namespace " + constTable.getPackageName());
			println("{");
			addIndent();
		}
		
		println("public sealed class " + constTable.getSimpleClassName());
		println('{');
		addIndent();
		
		genPath();
		println();
		genDefine();
		println();
		genLoad();
		
		reduceIndent();
		println('}');
		if (packageName != null)
		{
			reduceIndent();
			println("}");
		}
	}
	
	private void genImport()
	{
		println("using System.IO;");
		println("using Share;");
	}
	
	private void genDefine()
	{
		Set<Entry<String, ConstData>> consts = constTable.getAllData().entrySet();
		for (Entry<String, ConstData> entry : consts)
		{
			ConstData data = entry.getValue();
			if ((data.exportType & exportType) == 0)
			{
				continue;
			}
			// The default value becomes the initializer, for example `public static int Max = 5;`;
			// Define puts quotes around it for string constants.
			data.type.accept(new Define(indent() + "public static ", data.name, data.defaultValue, ps));
		}
	}
	
	private void genLoad()
	{
		println("public static void Load(byte[] bytes)");
		println('{');
		addIndent();

		println("Octets oc = new Octets(bytes, bytes.Length);");
		println();
		
		Set<Entry<String, ConstData>> consts = constTable.getAllData().entrySet();
		for (Entry<String, ConstData> entry : consts)
		{
			ConstData data = entry.getValue();
			if ((data.exportType & exportType) == 0)
			{
				continue;
			}
			Type type = data.type;
			// The quoted constant name is only a key expression; the C# parser reads values from
			// `oc` in this loop's order.
			type.accept(new VariableParser(indent(), data.name, '"' + data.name + '"', ps));
		}
		
		reduceIndent();
		println('}');
	}
	
	private void genPath()
	{
		// The file name is the table name plus ".oc", for example "Consts.oc"; ManagerGen pairs
		// this Path with Load.
		printfln("public const string Path = \"%s.oc\";", constTable.getName());
	}
}
