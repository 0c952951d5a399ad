/*
 * Emits the code that fills one variable from attributes of a DOM element called element in the
 * generated source. Scalars parse one attribute, beans are constructed with the attribute
 * expression as their prefix, and lists, sets and maps loop size times over numbered attributes,
 * declaring temporaries with Define and parsing each through a nested VariableParser. attrName is
 * Java source, not a plain name, so callers can pass a runtime-built prefix.
 */
package eldanix.java;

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
	private String prefix;
	private String varName;
	/**
	 * Count of numbered entries a collection reads; nested parsers get -1, which the scalar and
	 * bean cases never read.
	 */
	private int size;
	private String attrName;
	private PrintStream ps; 

	public VariableParser(String prefix, String varName, int size, String attrName, PrintStream ps)
	{
		this.prefix = prefix;
		this.varName = varName;
		this.size = size;
		this.attrName = attrName;
		this.ps = ps;
	}
	
	@Override
	public void visit(TypeInt type) 
	{
		parse(type);
	}

	@Override
	public void visit(TypeFloat type) 
	{
		parse(type);
	}

	@Override
	public void visit(TypeBool type) 
	{
		parse(type);
	}

	@Override
	public void visit(TypeString type) 
	{
		ps.println(String.format( "%s%s = element.getAttribute(%s);", prefix, varName, attrName));
	}

	@Override
	public void visit(TypeList type)
	{
		parseCollection(type);
	}

	@Override
	public void visit(TypeSet type) 
	{
		parseCollection(type);
	}

	@Override
	public void visit(TypeMap type)
	{
		Type keyType = type.getKeyType();
		Type valueType = type.getValueType();
		
		// A map field bonus of size 2 reads attributes bonus-k0, bonus-v0, bonus-k1 and bonus-v1.
		ps.println(prefix + "for (int _i_ = 0; _i_ < " + size + "; ++_i_)");
		ps.println(prefix + '{');
		keyType.accept(new Define(prefix + "\t", "_k_", ps));
		valueType.accept(new Define(prefix + "\t", "_v_", ps));
		
		ps.println(prefix + "\ttry");
		ps.println(prefix + "\t{");
		keyType.accept(new VariableParser(prefix + "\t\t", "_k_", -1, 
			String.format("%s + \"-k\" + _i_", attrName), ps));
		valueType.accept(new VariableParser(prefix + "\t\t", "_v_", -1, 
			String.format("%s + \"-v\" + _i_", attrName), ps));
		ps.println(prefix + "\t}");
		// An entry whose key or value fails to parse is skipped, so the map can hold fewer than
		// size entries; a missing string reads as empty and is kept.
		ps.println(prefix + "\tcatch (Exception e)");
		ps.println(prefix + "\t{");
		ps.println(prefix + "\t\tcontinue;");
		ps.println(prefix + "\t}");

		ps.println(prefix + "\t" + varName + ".put(_k_, _v_);");
		ps.println(prefix + '}');
	}

	@Override
	public void visit(Bean type) 
	{
		ps.println(prefix + varName + " = new " + TypeName.get(type) + String.format("(element, %s);", attrName));
	}

	@Override
	public void visit(TypeEnum type) 
	{
		parse(type.getValueType());
	}
	
	private void parse(Type type)
	{
		// Boolean.valueOf yields false for anything but true in any case, so bools never throw,
		// while Integer and Double throw on empty or malformed text.
		ps.println(prefix + varName + " = " + BoxingName.get(type) + ".valueOf(element.getAttribute(" + attrName + "));");
	}
	
	private void parseCollection(TypeCollection collection)
	{
		Type valueType = collection.getValueType();
		
		ps.println(prefix + "for (int _i_ = 0; _i_ < " + size + "; ++_i_)");
		ps.println(prefix + '{');
		valueType.accept(new Define(prefix + "\t", "_v_", ps));
			
		ps.println(prefix + "\ttry");
		ps.println(prefix + "\t{");
		valueType.accept(new VariableParser(prefix + "\t\t", "_v_", -1, 
			String.format("%s + \"-v\" + _i_", attrName), ps));
		ps.println(prefix + "\t}");
		ps.println(prefix + "\tcatch (Exception e)");
		ps.println(prefix + "\t{");
		ps.println(prefix + "\t\tcontinue;");
		ps.println(prefix + "\t}");
		
		ps.println();
		ps.println(prefix + "\t" + varName + ".add(_v_);");	
		ps.println(prefix + "}");		
	}
}
