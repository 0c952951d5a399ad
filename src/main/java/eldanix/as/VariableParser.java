/*
 * Writes the script statements that fill one variable from an `xml` source, each value fetched by
 * `parse(xml, key)` with the key given as an expression string. Scalars and enums become a single
 * assignment, a bool compares the lowercased text to "true", and a bean is built from `(xml,
 * key)`. Lists, sets and maps emit a loop with a fixed bound of `size` iterations. Each pass
 * declares temporaries through Define and parses them with a nested VariableParser under a derived
 * key. Any element whose parse throws is skipped, and the rest are stored into `varName`.
 */
package eldanix.as;

import eldanix.types.Bean;
import eldanix.types.Type;
import eldanix.types.TypeBool;
import eldanix.types.TypeCollection;
import eldanix.types.TypeEnum;
import eldanix.types.TypeFloat;
import eldanix.types.TypeInt;
import eldanix.types.TypeList;
import eldanix.types.TypeMap;
import eldanix.types.TypeSet;
import eldanix.types.TypeString;
import eldanix.types.Visitor;

import java.io.PrintStream;

class VariableParser implements Visitor
{
	private String prefix = null;        // 前缀
	private String varName = null;       // 变量名
	/**
	 * Printed as the literal upper bound of the emitted collection and map loops; the scalar and
	 * bean visits never read it.
	 */
	private int size = 0;                // size，嵌套解析时为-1
	/**
	 * An expression in the emitted code, not a plain name; for example, with `"items"` and loop
	 * variable `i0`, an element key becomes `"items" + "-v" + i0`.
	 */
	private String attrName = null;      // 当前变量名
	private PrintStream ps = null;       // 输出流
		
	public VariableParser(String prefix, String varName, int size, String attrName, PrintStream ps)
	{
		this.prefix = prefix;
		this.varName = varName;
		this.size = size;
		this.attrName = attrName;
		this.ps = ps;
	}

	public void visit(TypeInt type)
	{
		parse(type);
	}
	
	public void visit(TypeFloat type)
	{
		parse(type);
	}
	
	public void visit(TypeBool type)
	{
		// The parsed value is cast to String and lowercased before comparing, so "TRUE" gives true
		// while "1" or "yes" gives false.
		ps.println(String.format("%s%s = ((parse(xml, %s) as String).toLowerCase() == \"true\");", prefix, varName, attrName));
	}
	
	public void visit(TypeString type)
	{
		parse(type);
	}
	
	public void visit(TypeList type)
	{
		parseCollection(type);
	}
	
	public void visit(TypeSet type)
	{
		parseCollection(type);
	}
	
	/**
	 * Each pass declares a key and a value temporary and parses them under `attr + "-k" + i` and
	 * `attr + "-v" + i`; the entry is stored only after both parses succeed.
	 */
	public void visit(TypeMap type)
	{
		Type keyType = type.getKeyType();
		Type valueType = type.getValueType();
		String tmpName = TempName.get();
		// The loop counter is part of the key expression, so pass 0 reads the "-k0" and "-v0"
		// entries, pass 1 reads "-k1" and "-v1", and so on.
		ps.println(String.format("%sfor (var %s : int = 0; %s < %d; ++%s)", prefix, tmpName, tmpName, size, tmpName));
		ps.println(prefix + '{');
		String kName = TempName.get();
		String vName = TempName.get();
		keyType.accept(new Define(prefix + '\t', kName, ps));
		valueType.accept(new Define(prefix + '\t', vName, ps));
		ps.println(prefix + "\ttry");
		ps.println(prefix + "\t{");
		keyType.accept(new VariableParser(prefix + "\t\t", kName, -1, String.format("%s + \"-k\" + %s", attrName, tmpName), ps));
		valueType.accept(new VariableParser(prefix + "\t\t", vName, -1, String.format("%s + \"-v\" + %s", attrName, tmpName), ps));
		ps.println(prefix + "\t}");
		// If either parse throws, `continue` jumps past the store below, so the map gets no entry
		// for that index rather than a half-read one.
		ps.println(prefix + "\tcatch (e : Error)");
		ps.println(prefix + "\t{");
		ps.println(prefix + "\t\tcontinue;");
		ps.println(prefix + "\t}");
		ps.println(prefix + '\t' + varName + "[" + kName + "] = " + vName + ";");
		ps.println(prefix + '}');
	}
		
	public void visit(Bean type)
	{
		// The bean's own generated constructor receives the same xml source and key expression, so
		// nested fields are read under that key.
		ps.println(prefix + varName + " = new " + TypeName.get(type) + String.format("(xml, %s);", attrName));
	}
	
	public void visit(TypeEnum type)
	{
		// An enum is read as its underlying value type, so the emitted line matches the one for a
		// plain int or string.
		parse(type.getValueType());
	}

	/**
	 * The type argument does not change the output; the line depends only on prefix, varName and
	 * attrName.
	 */
	private void parse(Type type)
	{
		ps.println(String.format("%s%s = parse(xml, %s);", prefix, varName, attrName));
	}

	/**
	 * Same loop-and-skip pattern as the map case, but with a single value temporary keyed `attr +
	 * "-v" + i`, appended with `push` only when its parse succeeds.
	 */
	private void parseCollection(TypeCollection collection)
	{
		Type valueType = collection.getValueType();
		String tmpName = TempName.get();
		ps.println(String.format("%sfor (var %s : int = 0; %s < %d; ++%s)", prefix, tmpName, tmpName, size, tmpName));
		ps.println(prefix + '{');
		String vName = TempName.get();
		valueType.accept(new Define(prefix + '\t', vName, ps));
		ps.println(prefix + "\ttry");
		ps.println(prefix + "\t{");
		valueType.accept(new VariableParser(prefix + "\t\t", vName, -1, String.format("%s + \"-v\" + %s", attrName, tmpName), ps));
		ps.println(prefix + "\t}");
		ps.println(prefix + "\tcatch (e : Error)");
		ps.println(prefix + "\t{");
		ps.println(prefix + "\t\tcontinue;");
		ps.println(prefix + "\t}");
		ps.println();
		ps.println(prefix + '\t' + varName + ".push(" + vName + ");");
		ps.println(prefix + '}');
	}
}
