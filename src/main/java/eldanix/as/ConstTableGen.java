/*
 * Writes an ActionScript class of static constants that are loaded from an XML file at run time.
 * Each exported constant is declared as a public static field with its default value. The
 * generated load fetches a URL and passes the parsed XML to loadXML, which gathers each row's name
 * and value attributes and then runs one guarded assignment per exported constant. The same
 * exportType mask filters the constants in imports, declarations and initialization, so these
 * three stay in step.
 */
package eldanix.as;

import eldanix.ConstTable;
import eldanix.Generator;
import eldanix.Utils;

import java.io.PrintStream;
import java.util.Map;

public class ConstTableGen extends Generator
{
	private ConstTable constTable;
	private int exportType = 3;

	/**
	 * Leaves constTable null, so gen can only be run on an instance made with the other
	 * constructor.
	 */
	public ConstTableGen(PrintStream ps)
	{
		super(ps);
	}
	
	public ConstTableGen(PrintStream ps, ConstTable constTable, int exportType)
	{
		super(ps);
		this.constTable = constTable;
		this.exportType = exportType;
	}

	@Override
	public void gen()
	{
		String packageName = constTable.getPackageName();

		if (packageName != null)
		{
			println("package " + constTable.getPackageName());
		}
		else
		{
			println("package");
		}

		println('{');
		addIndent();

		genImport();
		println();

		println("public class " + constTable.getSimpleClassName());
		println('{');
		addIndent();

		genDefine();
		println();
		
		genLoad();
		println();
		
		genGetPath();
		println();
		
		genLoadXML();
		
		this.reduceIndent();
		println('}');

		this.reduceIndent();
		println('}');
	}

	private void genImport()
	{
		ImportCollector collector = new ImportCollector(exportType);

		for (Map.Entry<String, ConstTable.ConstData> entry : constTable.getAllData().entrySet())
		{
			ConstTable.ConstData data = entry.getValue();
			
			if ((data.exportType & exportType) == 0)
			{
				continue;
			}
			
			data.type.accept(collector);
		}
		
		// The generated load and loadXML always use these Flash classes, so they are added
		// whatever types the constants have.
		collector.getImports().add("flash.utils.Dictionary");
		collector.getImports().add("flash.events.Event");
		collector.getImports().add("flash.events.IOErrorEvent");
		collector.getImports().add("flash.events.ProgressEvent");
		collector.getImports().add("flash.net.URLLoader");
		collector.getImports().add("flash.net.URLRequest");
		
		if (collector.getImports().isEmpty())
		{
			return;
		}

		// The set is a HashSet, so the order of the import lines is not fixed from run to run.
		for (String type : collector.getImports())
		{
			// Types that Utils.isInSamePackage reports as sharing the table's package get no
			// import line.
			if (Utils.isInSamePackage(type, constTable.getName()))
			{
				continue;
			}
			
			println("import " + type + ";");
		}
	}

	private void genDefine()
	{
		for (Map.Entry<String, ConstTable.ConstData> entry : constTable.getAllData().entrySet())
		{
			ConstTable.ConstData data = entry.getValue();
			
			if ((data.exportType & exportType) == 0)
			{
				continue;
			}
			
			// The constant is declared with its default value. loadXML later replaces that value
			// only when the XML has a row with the constant's name.
			data.type.accept(new Define(indent() + "public static ", data.name, data.defaultValue, ps));
		}
	}
	
	private void genLoad()
	{
		// The emitted load reports progress through onProgress: 100 after loadXML completes, -1 on
		// an IO error, and a percentage while bytes are still arriving. For 512 of 2048 bytes,
		// int(512 * 100 / 2048) gives 25.
		println("public static function load(url : String, onProgress : Function, context : Object = null) : void");
		println('{');
		addIndent();

		println("var loader : URLLoader = new URLLoader();");
		
		println("var completeFun : Function = function (e : Event) : void");
		println('{');
		addIndent();
		
		println("loadXML(new XML(e.target.data));");
		println("if (onProgress != null)");
		println("\tonProgress(100, context);");
		
		this.reduceIndent();
		println("};");
		
		println("var errorFun : Function = function (e : Event) : void");
		println('{');
		addIndent();
		
		println("if (onProgress != null)");
		println("\tonProgress(-1, context);");
		
		this.reduceIndent();
		println("};");

		println("var progressFun : Function = function (e : ProgressEvent) : void");
		println('{');
		addIndent();
		
		// The bytesLoaded < bytesTotal test keeps progress events from reporting 100; only
		// completion does that, and only after the data has been loaded.
		println("if (onProgress != null && e.bytesLoaded < e.bytesTotal)");
		println("\tonProgress(int(e.bytesLoaded * 100 / e.bytesTotal), context);");
		
		this.reduceIndent();
		println("};");
		
		println("loader.addEventListener(Event.COMPLETE, completeFun);");
		println("loader.addEventListener(IOErrorEvent.IO_ERROR, errorFun);");
		println("loader.addEventListener(ProgressEvent.PROGRESS, progressFun);");
		println("loader.load(new URLRequest(url));");
		
		this.reduceIndent();
		println('}');
	}

	private void genGetPath()
	{
		println("public static function getPath() : String");
		println('{');

		// The path is the table's full name plus .xml, so a table named cfg.Consts yields
		// cfg.Consts.xml.
		printfln("\treturn \"%s.xml\";", constTable.getName());

		println('}');
	}
	
	private void genLoadXML()
	{
		println("public static function loadXML(xml : XML) : void");
		println('{');
		addIndent();

		println("var all : Dictionary = new Dictionary();");

		// Every row element at any depth is gathered. A later row with the same name overwrites an
		// earlier one in the dictionary.
		println("for each (var row : XML in xml..row)");
		println('{');
		addIndent();

		printfln("all[String(row.@name)] = String(row.@value);");

		this.reduceIndent();
		println('}');
		println();
		
		for (Map.Entry<String, ConstTable.ConstData> entry : constTable.getAllData().entrySet())
		{
			ConstTable.ConstData data = entry.getValue();
			
			if ((data.exportType & exportType) == 0)
			{
				continue;
			}

			// Each exported constant's initializer runs only after the whole dictionary is filled,
			// so row order does not matter.
			data.type.accept(new ConstInitializer(indent(), data.name, ps));
		}

		this.reduceIndent();
		println('}');
	}
}
