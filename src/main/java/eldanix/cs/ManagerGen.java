/*
 * Writes a C# class with a `OnLoaded(byte[])` delegate and a static `GetAll()`. GetAll returns a
 * dictionary mapping each exported table's `Path` to its `Load` method. Tables are chosen by
 * `needExport`, and constant tables by having at least one exported constant. Unlike the other
 * generators, the namespace is skipped for both a null and an empty package name.
 */
package eldanix.cs;

import eldanix.ConstTable;
import eldanix.Generator;
import eldanix.Table;
import eldanix.Utils;

import java.io.PrintStream;
import java.util.Map;
import java.util.Map.Entry;

public class ManagerGen extends Generator
{
	private Map<String, Table> tables = null;
	private Map<String, ConstTable> constTables = null;
	private String name = null;
	/**
	 * The constructor always sets this; it is passed unchanged to each table's export checks.
	 */
	private int exportType = 0;
	
	public ManagerGen(String name, Map<String, Table> tables, Map<String, ConstTable> constTables, int exportType, PrintStream ps)
	{
		super(ps);
		this.name = name;
		this.tables = tables;
		this.constTables = constTables;
		this.exportType = exportType;
	}
	
	public void gen() {
		println("using System.Collections.Generic;");
		println();
		
		String packageName = Utils.getPackageName(name);
		String className = Utils.getSimpleName(name);
		if (packageName != null && packageName.length() > 0)
		{
			printfln("namespace %s", packageName);
			println("{");
			addIndent();
		}
		println("public class " + className);
		println('{');
		addIndent();

		println("public delegate void OnLoaded(byte[] bytes);");
		println();
		println("public static Dictionary<string, OnLoaded> GetAll()");
		println('{');
		addIndent();
		println("Dictionary<string, OnLoaded> allCfgs = new Dictionary<string, OnLoaded>();");
		for (Entry<String, Table> entry : tables.entrySet())
		{
			if (entry.getValue().needExport(exportType))
			{
				// The full table name is used as the C# class reference for both Path and Load, so
				// it must resolve from the generated namespace.
				printfln("allCfgs.Add(%s.Path, %s.Load);", entry.getValue().getName(), entry.getValue().getName());
			}
		}
		for (Entry<String, ConstTable> entry : constTables.entrySet())
		{
			// A constant table with zero constants under this mask has no Load entry, which
			// matches ConstTableGen writing no reads for it.
			if (entry.getValue().getExportNum(exportType) > 0)
			{
				printfln("allCfgs.Add(%s.Path, %s.Load);", entry.getValue().getName(), entry.getValue().getName());
			}
		}
		// The generated `Dictionary.Add` throws at run time if two tables share a Path, and Path
		// comes from the table name.
		println("return allCfgs;");
		reduceIndent();
		println('}');
		
		reduceIndent();
		println('}');
		if (packageName != null && packageName.length() > 0)
		{
			reduceIndent();
			println("}");
		}
	}
}
