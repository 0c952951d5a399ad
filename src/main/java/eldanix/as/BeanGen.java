/*
 * Writes an ActionScript source file for one bean: a package block, the imports its exported field
 * types need, a public field per exported variable, a constructor that reads those fields from XML
 * attributes, and a static parse helper. The numbered gen steps must run in order, since each one
 * opens or closes braces and changes the shared indent level. Only variables whose export bits
 * overlap exportType are declared and read in the constructor.
 */
package eldanix.as;

import eldanix.Generator;
import eldanix.types.Bean;
import eldanix.types.Type;
import eldanix.types.Variable;

import java.io.PrintStream;
import java.util.Map;

public class BeanGen extends Generator
{
	private Bean bean;
	/**
	 * Bit mask of export kinds. A variable is included when its own bits overlap it: with 3, a
	 * variable marked 2 passes (2 & 3 = 2) and one marked 4 is skipped (4 & 3 = 0).
	 */
	private int exportType = 3;
	
	public BeanGen(PrintStream ps, Bean bean, int exportType)
	{
		super(ps);
		this.bean = bean;
		this.exportType = exportType;
	}
	
	@Override
	public void gen()
	{
		String packageName = bean.getPackageName();

		if (packageName != null)
		{
			println("package " + bean.getPackageName());
		}
		else
		{
			// With no package name, a bare package statement is written, which is ActionScript's
			// unnamed package.
			println("package");
		}

		println('{');
		addIndent();

		genImport();

		println("public class " + bean.getSimpleClassName());
		println('{');
		addIndent();

		genDefine();
		println();
		
		genConstructor();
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
		bean.accept(collector);

		if (collector.getImports().isEmpty())
		{
			return;
		}

		for (String type : collector.getImports())
		{
			println("import " + type + ";");
		}

		println();
	}

	private void genDefine()
	{
		for (Map.Entry<String, Variable> entry : bean.getVariables().entrySet())
		{
			if ((entry.getValue().getExportType() & exportType) == 0)
			{
				continue;
			}
			
			Type type = entry.getValue().getType();
			// Fields get no initial value here because the generated constructor assigns them.
			type.accept(new Define(indent() + "public ", entry.getValue().getName(), ps));
		}
	}

	private void genConstructor()
	{
		// The generated constructor takes the attribute prefix so a bean nested in another object
		// can read attributes such as owner.id.
		println("public function " + bean.getSimpleClassName() + "(xml : XML, attrPrefix : String)");
		println('{');
		addIndent();

		// A non-empty prefix gets a dot appended in the generated code, so prefix owner and field
		// id read attribute owner.id, while an empty prefix reads id as it is.
		println("if (attrPrefix.length != 0)");
		println("\tattrPrefix += \".\";");
		println();
		
		for (Map.Entry<String, Variable> entry : bean.getVariables().entrySet())
		{
			Variable variable = entry.getValue();
			
			if ((variable.getExportType() & exportType) == 0)
			{
				continue;
			}

			Type type = variable.getType();
			// The attribute name is given as ActionScript source text, not a literal, so the
			// prefix is joined to it when the generated code runs.
			type.accept(new VariableParser(indent(), variable.getName(), variable.getSize(), "attrPrefix + \"" + variable.getName() + "\"", ps));
		}

		this.reduceIndent();
		println('}');
	}
	
	private void genParse()
	{
		// The emitted parse reads an attribute as text and throws if that text is null in any
		// letter case; otherwise it returns the string untyped.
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
