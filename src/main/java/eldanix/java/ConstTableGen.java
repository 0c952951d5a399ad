/*
 * Generates a class of static constant fields plus a static load method that refreshes them from
 * an XML file. gen writes the package, imports, declarations carrying their defaults, then load.
 * Declarations and assignments filter the same map with the same export mask, so each declared
 * field gets an assignment. The generated load first gathers every row's name and value attributes
 * into a map, then ConstInitializer emits one guarded assignment per field.
 */
package eldanix.java;

import eldanix.ConstTable;
import eldanix.Generator;

import java.io.PrintStream;
import java.util.Map;

public class ConstTableGen extends Generator
{
	private ConstTable constTable;
	private int exportType = 3;
	
	public ConstTableGen(PrintStream ps, ConstTable constTable, int exportType)
	{
		super(ps);
		this.constTable = constTable;
		this.exportType = exportType;
	}
	
	/**
	 * Leaves constTable unset and exportType at its default of 3.
	 */
	public ConstTableGen(PrintStream ps)
	{
		super(ps);
	}

	@Override
	public void gen()
	{
		String packageName = constTable.getPackageName();
		if (packageName != null)
		{
			println("package " + constTable.getPackageName() + ";");
			println();
		}
		
		genImport();
		println();
		println("public class " + constTable.getSimpleClassName());
		println('{');
		addIndent();
		
		genDefine();
		
		println();
		genLoad();
		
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
		for (Map.Entry<String, ConstTable.ConstData> entry : constTable.getAllData().entrySet()) 
		{
			ConstTable.ConstData data = entry.getValue();
			if ((data.exportType & exportType) == 0)
				continue;
			
			// Passing the default makes it the initializer, e.g. an int named max with default 10
			// becomes public static int max = 10;.
			data.type.accept(new Define(indent() + "public static ", data.name, data.defaultValue, ps));
		}
	}
	
	private void genLoad()
	{
		println("public static void load(String dir)");
		println('{');
		addIndent();
		// The path is dir followed by the table name and .xml, e.g. cfg/ and Const give
		// cfg/Const.xml, so dir needs a trailing separator.
		printfln("String path = dir + \"%s.xml\";", constTable.getName());
		println("try");
		println('{');
		addIndent();
		
		println("Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path));");
		println("Element root = doc.getDocumentElement();");
		println("Map<String, String> data = new HashMap<String, String>();");
		println("NodeList nodeList = root.getChildNodes();");
		println("for (int i = 0; i < nodeList.getLength(); ++i)");
		println("{");
		addIndent();
		println("Node node = nodeList.item(i);");
		println("if (node.getNodeType() != Node.ELEMENT_NODE)");
		println("\tcontinue;");
		println();
		// Only element children named row, in any letter case, are read; whitespace text between
		// rows is already dropped by the node-type check.
		println("if (!node.getNodeName().equalsIgnoreCase(\"row\"))");
		println("\tcontinue;");
		println();
		println("Element element = (Element)node;");
		println("String name = element.getAttribute(\"name\");");
		println("String value = element.getAttribute(\"value\");");
		// put returns the earlier value, so two rows with one name fail the load rather than
		// letting the later one win.
		println("if (data.put(name, value) != null)");
		println("\tthrow new RuntimeException(\"duplicate const : \" + name);");
		reduceIndent();
		println("}");
		println();
		
		for (Map.Entry<String, ConstTable.ConstData> entry : constTable.getAllData().entrySet()) 
		{
			ConstTable.ConstData data = entry.getValue();
			if ((data.exportType & exportType) == 0)
				continue;
			
			data.type.accept(new ConstInitializer(indent(), data.name, ps));
		}
		
		reduceIndent();
		println('}');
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
}
