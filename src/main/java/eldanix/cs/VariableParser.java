/*
 * Prints C# statements that fill one variable by reading an `Octets` named `oc` in stream order.
 * Scalars each use one `pop_` call, and beans hand `oc` to their generated constructor. Lists,
 * sets and maps first pop an int count and then loop that many times. Each pass declares
 * temporaries through Define and fills them with a nested parser before adding them to `varName`.
 * The attribute expression is only passed on to nested parsers and never appears in the output.
 */
package eldanix.cs;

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
	private String attrName = null;      // 当前变量名
	private PrintStream ps = null;       // 输出流

	public VariableParser(String prefix, String varName, String attrName, PrintStream ps)
	{
		this.prefix = prefix;
		this.varName = varName;
		this.attrName = attrName;
		this.ps = ps;
	}

	public void visit(TypeInt type)
	{
		ps.println(prefix + varName + " = oc.pop_int();");
	}

	public void visit(TypeFloat type)
	{
		ps.println(prefix + varName + " = oc.pop_float();");
	}

	public void visit(TypeBool type)
	{
		ps.println(prefix + varName + " = oc.pop_boolean();");
	}

	public void visit(TypeString type)
	{
		ps.println(prefix + varName + " = oc.pop_string();");
	}

	public void visit(TypeList type)
	{
		parseCollection(type);
	}

	public void visit(TypeSet type)
	{
		parseCollection(type);
	}

	public void visit(TypeMap type)
	{
		Type keyType = type.getKeyType();
		Type valueType = type.getValueType();
		// The count is popped once into `_size_` before the loop, so the stream holds the entry
		// count followed by alternating key and value data.
		ps.println(prefix + "for (int _i_ = 0, _size_ = oc.pop_int(); _i_ < _size_; ++_i_)");
		ps.println(prefix + '{');
		keyType.accept(new Define(prefix + '\t', "_k_", ps));
		valueType.accept(new Define(prefix + '\t', "_v_", ps));
		// The key is emitted before the value, so each entry is read key first.
		keyType.accept(new VariableParser(prefix + '\t', "_k_", String.format("%s + \"-k\" + _i_", attrName), ps));
		valueType.accept(new VariableParser(prefix + '\t', "_v_", String.format("%s + \"-v\" + _i_", attrName), ps));
		// In the generated code, `Dictionary.Add` throws if a key repeats in the data.
		ps.println(prefix + '\t' + varName + ".Add(_k_, _v_);");
		ps.println(prefix + '}');
	}

	public void visit(Bean type)
	{
		ps.println(prefix + varName + " = new " + TypeName.get(type) + "(oc);");
	}

	public void visit(TypeEnum type)
	{
		parse(type.getValueType());
	}

	/**
	 * Builds the method from the lowercased boxing name; for example, an int-valued enum emits
	 * `oc.pop_int()`.
	 */
	private void parse(Type type)
	{
		ps.println(prefix + varName + " = oc.pop_" + BoxingName.get(type).toLowerCase() + "();");
	}

	private void parseCollection(TypeCollection collection)
	{
		Type valueType = collection.getValueType();
		ps.println(prefix + "for (int _i_ = 0, _size_ = oc.pop_int(); _i_ < _size_; ++_i_)");
		ps.println(prefix + '{');
		valueType.accept(new Define(prefix + '\t', "_v_", ps));
		valueType.accept(new VariableParser(prefix + '\t', "_v_", String.format("%s + \"-v\" + _i_", attrName), ps));
		// For a List this appends; for a HashSet a repeated value is silently dropped by `Add`.
		ps.println(prefix + '\t' + varName + ".Add(_v_);");
		ps.println(prefix + '}');
	}
}
