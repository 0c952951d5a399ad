/*
 * Writes Java source for a bean class whose public final fields are filled from XML attributes.
 * gen emits the package, one import, a field per exported variable via Define, then a constructor
 * that parses each of those variables via VariableParser. Both loops apply the same export mask to
 * the same map, so every declared field is assigned.
 */
package eldanix.java;

import eldanix.Generator;
import eldanix.types.Bean;
import eldanix.types.Type;
import eldanix.types.Variable;

import java.io.PrintStream;
import java.util.Map;

public class BeanGen extends Generator
{
	private Bean bean;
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
			println("package " + bean.getPackageName() + ";");
			println();
		}
		
		genImport();
		println();
		println("public class " + bean.getSimpleClassName());
		println('{');
		addIndent();
		
		genDefine();
		
		println();
		genConstructor();
		
		reduceIndent();
		println('}');
	}
	
	private void genImport()
	{
		println("import org.w3c.dom.Element;");
	}
	
	private void genDefine()
	{
		for (Map.Entry<String, Variable> entry : bean.getVariables().entrySet()) 
		{
			// Keeps a variable only when its export bits overlap the mask; e.g. variable bits 2
			// against mask 1 give 0, so it is skipped.
			if ((entry.getValue().getExportType() & exportType) == 0)
				continue;
			
			Type type = entry.getValue().getType();
			type.accept(new Define(indent() + "public final ",  entry.getValue().getName(), ps));
		}
	}
	
	private void genConstructor()
	{
		println("public " + bean.getSimpleClassName() + "(Element element, String attrPrefix)");
		println('{');
		addIndent();
		
		// The emitted code adds a dot to a non-empty prefix, so field x under prefix pos reads
		// attribute pos.x, while an empty prefix reads x.
		println("if (!attrPrefix.isEmpty())");
		println("\tattrPrefix += \".\";");
		println();
		
		for (Map.Entry<String, Variable> entry : bean.getVariables().entrySet()) 
		{
			Variable variable = entry.getValue();
			if ((variable.getExportType() & exportType) == 0)
				continue;
			
			Type type = variable.getType();
			type.accept(new VariableParser(indent(), variable.getName(), variable.getSize(), "attrPrefix + \"" + 
				variable.getName() + "\"", ps));
		}
		
		reduceIndent();
		println('}');
	}
}
