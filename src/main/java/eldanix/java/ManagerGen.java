/*
 * Generates a singleton manager whose init stores a root directory, adds a trailing slash when
 * missing, and calls loadAll, which invokes load on each exported table and const table class.
 * init must run before any generated table's get or getAll, because their static map stays null
 * until load.
 */
package eldanix.java;

import eldanix.ConstTable;
import eldanix.Generator;
import eldanix.Table;
import eldanix.Utils;

import java.io.PrintStream;
import java.util.Map;

public class ManagerGen extends Generator 
{
	private Map<String, Table> tables;
	private Map<String, ConstTable> constTables;
	private String name;
	private int exportType;
	
	public ManagerGen(String name, Map<String, Table> tables, Map<String, ConstTable> constTables, 
		int exportType, PrintStream ps)
	{
		super(ps);
		this.name = name;
		this.tables = tables;
		this.constTables = constTables;
		this.exportType = exportType;
	}

	@Override
	public void gen() 
	{
		String packageName = Utils.getPackageName(name);
		String className = Utils.getSimpleName(name);
		
		if (packageName != null)
		{
			printfln("package %s;", packageName);
			println();
		}
		println("public class " + className);
		println('{');
		addIndent();
		
		// The emitted singleton is built during class initialization, before init sets rootDir.
		printfln("private static final %s instance = new %s();", className, className);
		println();
		
		println("private String rootDir;");
		println();
		
		printfln("public static %s getInstance()", className);
		println('{');
		addIndent();
		println("return instance;");
		reduceIndent();
		println('}');
		println();
		
		println("public void init(String rootDir) throws Exception");
		println('{');
		addIndent();
		println("this.rootDir = rootDir;");
		
		// Either separator is accepted, so data becomes data/ while a path ending in a backslash
		// is kept, letting each load append its file name directly.
		println("if (!this.rootDir.endsWith(\"\\\\\") && !this.rootDir.endsWith(\"/\"))");
		println("{");
		addIndent();
		println("this.rootDir += '/';");
		reduceIndent();
		println('}');
		println();
		
		println("loadAll();");
		reduceIndent();
		println('}');
		
		//getRootDir
		println();
		println("public String getRootDir()");
		println('{');
		addIndent();
		println("return this.rootDir;");
		reduceIndent();
		println('}');
		
		//loadAll
		println();
		println("private void loadAll() throws Exception");
		println('{');
		addIndent();
		
		for (Map.Entry<String, Table> entry : tables.entrySet())
		{
			// Tables are filtered by needExport; const tables load only when getExportNum for the
			// mask is positive.
			if (entry.getValue().needExport(exportType))
				println(entry.getValue().getName() + ".load(this.rootDir);");
		}
		
		for (Map.Entry<String, ConstTable> entry : constTables.entrySet())
		{
			if (entry.getValue().getExportNum(exportType) > 0)
				println(entry.getValue().getName() + ".load(this.rootDir);");
		}
		
		reduceIndent();
		println('}');
		
		reduceIndent();
		println('}');
	}
	
	
}
