/*
 * Writes a C# class for a row table. It can extend a parent class and has a `Path` constant plus a
 * static dictionary and list that hold every row. It also gets public fields for the table's own
 * exported variables and a constructor that reads them from `Octets`. `Load` constructs rows until
 * the bytes run out and indexes each row by its key field. `Get`, `GetAll` and `GetAllList` read
 * those statics. Inherited fields are declared by the parent class and read by `base(oc)`, so each
 * row's bytes hold the parent's fields first and then this table's own.
 */
package eldanix.cs;

import eldanix.Generator;
import eldanix.Table;
import eldanix.types.Type;
import eldanix.types.Variable;

import java.io.PrintStream;
import java.util.Map.Entry;
import java.util.Set;

public class TableGen extends Generator {

	private Table table = null;
	private int exportType = 3;

	public TableGen(PrintStream ps, Table table, int exportType) {
		super(ps);
		this.table = table;
		this.exportType = exportType;
	}

	public void gen() {
		genImport();
		println();
		String packageName = table.getPackageName();
		if (packageName != null) {
			println("namespace " + table.getPackageName());
			println('{');
			addIndent();
		}

		print(indent() + "public class " + table.getSimpleClassName());
		// With a parent, the class extends it by the parent's full name; this matches the `:
		// base(oc)` chain added in genConstructor.
		if (table.getParent() != null) {
			print(" : " + table.getParent().getName());
		}
		println();
		println('{');
		addIndent();
		genPath();
		// The key type goes through BoxingName, so a collection-typed key throws
		// UnsupportedOperationException while generating.
		println(String.format("private static Dictionary<%s, %s> all = null;", BoxingName.get(table.getKey().getType()),
				table.getSimpleClassName()));
		println(String.format("private static List<%s> allList = null;", table.getSimpleClassName()));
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
		println();
		genGetAllList();
		reduceIndent();
		println('}');

		if (packageName != null) {
			reduceIndent();
			println('}');
		}
	}

	private void genImport() {
		println("using System.Collections.Generic;");
		println("using Share;");
	}

	private void genDefine() {
		// Only self variables are declared here; the parent class supplies its own fields.
		Set<Entry<String, Variable>> vars = table.getSelfVariables().entrySet();
		for (Entry<String, Variable> entry : vars) {
			if ((entry.getValue().getExportType() & exportType) == 0) {
				continue;
			}
			Type type = entry.getValue().getType();
			type.accept(new Define(indent() + "public ", entry.getValue().getName(), ps));
		}
	}

	private void genConstructor() {
		StringBuilder sb = new StringBuilder();
		sb.append("public " + table.getSimpleClassName() + "(Octets oc)");
		if (table.getParent() != null) {
			// The base constructor runs first in C#, so it consumes the parent's fields from `oc`
			// before this body reads the rest.
			sb.append(" : base(oc)");
		}
		println(sb.toString());
		println('{');
		addIndent();
		Set<Entry<String, Variable>> vars = table.getSelfVariables().entrySet();
		for (Entry<String, Variable> entry : vars) {
			Variable variable = entry.getValue();
			if ((variable.getExportType() & exportType) == 0) {
				continue;
			}
			Type type = variable.getType();
			type.accept(new VariableParser(indent(), variable.getName(), "\"" + variable.getName() + "\"", ps));
		}
		reduceIndent();
		println('}');
	}

	private void genLoad() {
		println("public static void Load(byte[] bytes)");
		println('{');
		addIndent();

		println("Octets oc = new Octets(bytes, bytes.Length);");
		println(String.format("all = new Dictionary<%s, %s>();", BoxingName.get(table.getKey().getType()),
				table.getSimpleClassName()));
		println(String.format("allList = new List<%s>();", table.getSimpleClassName()));
		// Each constructor call consumes exactly one row, so the loop stops only when the last row
		// has been read whole.
		println("while (!oc.is_empty())");
		println("{");
		addIndent();

		println(table.getName() + " line = new " + table.getName() + "(oc);");
		// The generated `Add` throws at run time if two rows share a key; `allList` keeps file
		// order.
		println(String.format("all.Add(line.%s, line);", table.getKey().getName()));
		println("allList.Add(line);");

		reduceIndent();
		println('}');

		reduceIndent();
		println('}');
	}

	private void genGet() {
		printfln("public static %s Get(%s key)", table.getSimpleClassName(), TypeName.get(table.getKey().getType()));
		println('{');
		addIndent();

		println(table.getSimpleClassName() + " data = null;");
		// On a miss, TryGetValue leaves `data` at its default, so Get returns null for a missing
		// key.
		println("all.TryGetValue(key, out data);");
		println("return data;");

		reduceIndent();
		println('}');
	}

	private void genGetAll() {
		printfln("public static Dictionary<%s, %s> GetAll()", BoxingName.get(table.getKey().getType()),
				table.getSimpleClassName());
		println('{');
		addIndent();

		// Returns null until Load has run, because both statics start as null.
		println("return all;");

		reduceIndent();
		println('}');
	}

	private void genGetAllList() {
		printfln("public static List<%s> GetAllList()", table.getSimpleClassName());
		println('{');
		addIndent();

		println("return allList;");

		reduceIndent();
		println('}');
	}

	private void genPath() {
		printfln("public const string Path = \"%s.oc\";", table.getName());
	}
}
