/*
 * Writes an ActionScript class for one table. Each XML row becomes an instance, and the instances
 * are held in a static dictionary keyed by the table's key field. The generated load fetches the
 * file and hands it to loadXML, which builds each row through the constructor. get and getAll then
 * read from the same dictionary. A parent table or bean becomes the superclass: the parent is
 * imported, the super constructor reads the inherited fields, and this class declares and reads
 * only its own fields.
 */
package eldanix.as;

import eldanix.Generator;
import eldanix.Table;
import eldanix.Utils;
import eldanix.types.Type;
import eldanix.types.Variable;

import java.io.PrintStream;
import java.util.Map;

public class TableGen extends Generator
{
	private Table table;
	private int exportType = 3;
	
	public TableGen(PrintStream ps, Table table, int exportType)
	{
		super(ps);
		this.table = table;
		this.exportType = exportType;
	}

	@Override
	public void gen()
	{
		String packageName = table.getPackageName();

		if (packageName != null)
		{
			println("package " + table.getPackageName());
		}
		else
		{
			println("package");
		}

		println('{');
		addIndent();

		genImport();
		println();

		// print is used here, with an explicit indent, so that an extends clause can follow on the
		// same line.
		print(indent() + "public class " + table.getSimpleClassName());

		if (table.getParent() != null)
		{
			print(" extends " + table.getParent().getName());
		}

		println();
		println('{');
		addIndent();

		// This dictionary is static and shared by the whole class. loadXML fills it, and get and
		// getAll read it.
		println("private static var all : Dictionary = new Dictionary();");
		println();
		
		genDefine();
		println();

		genConstructor();
		println();

		genLoad();
		println();

		genGetPath();
		println();
		
		genLoadXML();
		println();
		
		genGet();
		println();

		genGetAll();
		println();
		
		genParse();

		this.reduceIndent();
		println('}');

		this.reduceIndent();
		println('}');
	}

	private void genImport()
	{
		ImportCollector collector = new ImportCollector(exportType);
		// Only names that Utils.isInSamePackage does not place in the table's package are printed.
		// The parent gets its own import line below, even when it shares the package.
		table.accept(collector);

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

		for (String type : collector.getImports())
		{
			if (Utils.isInSamePackage(type, table.getName()))
			{
				continue;
			}
			
			println("import " + type + ";");
		}

		if (table.getParent() != null)
		{
			println("import " + table.getParent().getName() + ";");
		}
	}

	private void genDefine()
	{
		for (Map.Entry<String, Variable> entry : table.getSelfVariables().entrySet())
		{
			if ((entry.getValue().getExportType() & exportType) == 0)
			{
				continue;
			}
			
			Type type = entry.getValue().getType();
			type.accept(new Define(indent() + "public ", entry.getValue().getName(), ps));
		}
	}

	private void genConstructor()
	{
		// Resets the shared counter so that temporary names taken while this constructor is
		// written start again at _v1_.
		TempName.reset();

		println("public function " + table.getSimpleClassName() + "(xml : XML)");
		println('{');
		addIndent();

		if (table.getParent() != null)
		{
			// A parent bean's constructor is given an empty attribute prefix, so it reads bare
			// attribute names; a parent table's takes the xml alone.
			println(table.getParent() instanceof Table ? "super(xml);" : "super(xml, \"\");");
			println();
		}

		for (Map.Entry<String, Variable> entry : table.getSelfVariables().entrySet())
		{
			Variable variable = entry.getValue();

			if ((variable.getExportType() & exportType) == 0)
			{
				continue;
			}
			
			Type type = variable.getType();
			// Table columns are read by the bare field name, with no attribute prefix.
			type.accept(new VariableParser(indent(), variable.getName(), variable.getSize(), "\"" + variable.getName() + "\"", ps));
		}

		this.reduceIndent();
		println('}');
	}

	private void genLoad()
	{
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

		printfln("\treturn \"%s.xml\";", table.getName());

		println('}');
	}

	private void genLoadXML()
	{
		println("public static function loadXML(xml : XML) : void");
		println('{');
		addIndent();

		// Rows are added to the existing dictionary without clearing it first. A row whose key
		// matches an earlier row replaces that earlier object.
		println("for each (var row : XML in xml..row)");
		println('{');
		addIndent();

		// Both %s and %1$s take the class name, giving var obj : Item = new Item(row);
		printfln("var obj : %s = new %1$s(row);", table.getSimpleClassName());
		printfln("all[obj.%s] = obj;", table.getKey().getName());

		this.reduceIndent();
		println('}');

		this.reduceIndent();
		println('}');
	}

	private void genGet()
	{
		println("public static function get(key : *) : " + table.getSimpleClassName());
		println('{');
		addIndent();

		// A key with no row returns null, because the Dictionary's undefined result is converted
		// to the class return type.
		println("return all[key];");
		
		this.reduceIndent();
		println('}');
	}
	
	private void genGetAll()
	{
		println("public static function getAll() : Dictionary");
		println('{');
		addIndent();

		// Returns the live dictionary, not a copy, so changes made by callers show up in later get
		// calls.
		println("return all;");
		
		this.reduceIndent();
		println('}');
	}
	
	private void genParse()
	{
		// The emitted parse throws when an attribute's text is null in any letter case; otherwise
		// it returns the text untyped.
		println("private static function parse(xml : XML, attrName : String) : *");
		println("{");
		addIndent();

		println("var attr : String = xml.attribute(attrName);");
		println("if (attr.toLocaleLowerCase() == \"null\")");
		println("\tthrow new Error(\"null col : \" + attrName);");
		println();
		println("return attr;");
		
		reduceIndent();
		println("}");
	}
}
