/*
 * Walks a type tree to gather the qualified names that generated code must import. Scalars and
 * enums add nothing. Lists and sets recurse into their element type, and maps add Dictionary and
 * recurse into both key and value types. A bean adds its own name and recurses into all of its
 * fields, but only when needExport accepts the mask.
 */
package eldanix.as;

import eldanix.types.Bean;
import eldanix.types.TypeBool;
import eldanix.types.TypeEnum;
import eldanix.types.TypeFloat;
import eldanix.types.TypeInt;
import eldanix.types.TypeList;
import eldanix.types.TypeMap;
import eldanix.types.TypeSet;
import eldanix.types.TypeString;
import eldanix.types.Variable;
import eldanix.types.Visitor;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class ImportCollector implements Visitor
{
	/**
	 * A HashSet, so duplicates collapse into one entry. Callers may add further names through
	 * getImports before printing.
	 */
	private Set<String> imports = new HashSet<String>();
	private int exportType;

	public ImportCollector(int exportType)
	{
		this.exportType = exportType;
	}

	public Set<String> getImports()
	{
		return imports;
	}

	@Override
	public void visit(TypeInt type)
	{
	}

	@Override
	public void visit(TypeFloat type)
	{
	}

	@Override
	public void visit(TypeBool type)
	{
	}

	@Override
	public void visit(TypeString type)
	{
	}

	@Override
	public void visit(TypeList type)
	{
		type.getValueType().accept(this);
	}

	@Override
	public void visit(TypeSet type)
	{
		type.getValueType().accept(this);
	}

	@Override
	public void visit(TypeMap type)
	{
		imports.add("flash.utils.Dictionary");
		type.getKeyType().accept(this);
		type.getValueType().accept(this);
	}

	@Override
	public void visit(Bean type)
	{
		// A bean not exported under this mask is skipped together with everything reachable only
		// through its fields.
		if (!type.needExport(exportType))
		{
			return;
		}
		
		// A bean already gathered is not walked again, so a bean holding its own type ends.
		if (!imports.add(type.getName()))
		{
			return;
		}

		for (Map.Entry<String, Variable> entry : type.getVariables().entrySet())
		{
			entry.getValue().getType().accept(this);
		}
	}

	/**
	 * Enums are declared with their value type (see TypeName), so they need no import.
	 */
	@Override
	public void visit(TypeEnum type)
	{
	}
}
