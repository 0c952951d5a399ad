/*
 * Generates a Java class for a keyed data table: exported fields, a constructor reading one row
 * element, and static load, get and getAll methods over a map keyed by the table's key field. The
 * generated load parses dir plus the table name plus .xml, builds one instance per row, rejects
 * duplicate keys and only then publishes the map to the static all. get and getAll read that map,
 * so before load runs they see null. With a parent, the class extends it and its constructor calls
 * the parent's first.
 */
package eldanix.java;

import eldanix.Generator;
import eldanix.Table;
import eldanix.types.Bean;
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
			println("package " + table.getPackageName() + ";");
			println();
		}
		
		genImport();
		println();
		
		print(indent() + "public class " + table.getSimpleClassName());
		
		// The parent is named by getName here, and genConstructor emits its constructor call
		// before this table's own fields are parsed.
		Bean parent = table.getParent();
		if (parent != null)
		{
			print(" extends " + table.getParent().getName());
		}
		println();
		
		ps.println('{');
		addIndent();
		
		//all
		println(String.format("private static Map<%s, %s> all = null;", BoxingName.get(table.getKey().getType()), 
			table.getSimpleClassName()));
		println();
		
		genDefine();
		
		println();
		genConstructor();
		
		println();
		genLoad();
		
		println();
		genGet();
		
		println();
		genGetAll();
		
		reduceIndent();
		println('}');
	}
	
	private void genImport()
	{
		println("import java.io.File;");
		println("import java.util.Map;");
		println("import java.util.HashMap;");
		println("import javax.xml.parsers.DocumentBuilderFactory;");
		println("import org.w3c.dom.Document;");
		println("import org.w3c.dom.Element;");
		println("import org.w3c.dom.Node;");
		println("import org.w3c.dom.NodeList;");
	}
	
	private void genDefine()
	{
		for (Map.Entry<String, Variable> entry : table.getSelfVariables().entrySet()) 
		{
			if ((entry.getValue().getExportType() & exportType) == 0)
				continue;
			
			Type type = entry.getValue().getType();
			type.accept(new Define(indent() + "public final ",  entry.getValue().getName(), ps));
		}
	}
	
	private void genConstructor()
	{
		println("public " + table.getSimpleClassName() + "(Element element)");
		println('{');
		addIndent();
		
		// A parent table's generated constructor takes the element alone; a bean's takes a prefix.
		if (table.getParent() != null)
			println(table.getParent() instanceof Table ? "super(element);" : "super(element, \"\");");
		
		for (Map.Entry<String, Variable> entry : table.getSelfVariables().entrySet()) 
		{
			Variable variable = entry.getValue();
			if ((variable.getExportType() & exportType) == 0)
				continue;
			
			Type type = variable.getType();
			// Attribute names are plain string literals here, unlike beans, whose names are
			// prefixed at run time.
			type.accept(new VariableParser(indent(), variable.getName(), variable.getSize(), 
					"\"" + variable.getName() + "\"", ps));
		}
		
		reduceIndent();
		println('}');
	}
	
	private void genLoad()
	{
		println("public static void load(String dir)");
		println('{');
		addIndent();
		printfln("String path = dir + \"%s.xml\";", table.getName());
		println();
		println("try");
		println('{');
		addIndent();
		// Rows fill a local map that replaces all only after the loop, so a failed load leaves any
		// earlier map in place.
		println(String.format("Map<%1$s, %2$s> cfgs = new HashMap<%1$s, %2$s>();", 
			BoxingName.get(table.getKey().getType()), 
			table.getSimpleClassName()));
		
		println("Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));");
		println("Element root = doc.getDocumentElement();");
		
		println("NodeList nodeList = root.getChildNodes();");
		println("for (int i = 0; i < nodeList.getLength(); ++i)");
		println('{');
		addIndent();
		println("Node node = nodeList.item(i);");
		println("if (node.getNodeType() != Node.ELEMENT_NODE)");
		addIndent();
		println("continue;");
		reduceIndent();
		println();
		
		println("if (!node.getNodeName().equalsIgnoreCase(\"row\"))");
		addIndent();
		println("continue;");
		reduceIndent();
		println();
		
		// A missing numeric attribute reads as an empty string, which makes valueOf throw and
		// fails the whole load.
		printfln("%s row = new %s((Element)node);", table.getSimpleClassName(), table.getSimpleClassName());
		
		// put returns the previous row, so two rows with key 5 throw duplicate key : 5.
		println(String.format("if (cfgs.put(row.%s, row) != null)", table.getKey().getName()));
		println("\tthrow new RuntimeException(\"duplicate key : \"  + row." + table.getKey().getName() + ");");
		
		reduceIndent();
		println('}');
		
		println();
		println("all = cfgs;");
		
		reduceIndent();
		println('}');
		
		// Any parse, I/O or duplicate-key error is printed and rethrown as a RuntimeException
		// naming the path.
		println("catch (Exception e)");
		println('{');
		addIndent();
		println("e.printStackTrace();");
		println("throw new RuntimeException(\"load \" + path + \" failed\");");
		reduceIndent();
		println('}');
		
		reduceIndent();
		println('}');
	}
	
	private void genGet()
	{
		// The key parameter uses the declared type, e.g. int, which autoboxes to match the
		// Integer-keyed map.
		printfln("public static %s get(%s key)", table.getSimpleClassName(), TypeName.get(table.getKey().getType()));
		println('{');
		addIndent();
		println("return all.get(key);");
		reduceIndent();
		println('}');
	}
	
	private void genGetAll()
	{
		printfln("public static Map<%s, %s> getAll()", BoxingName.get(table.getKey().getType()), 
			table.getSimpleClassName());
		println('{');
		
		addIndent();
		println("return all;");
		reduceIndent();
		println('}');
	}
}
