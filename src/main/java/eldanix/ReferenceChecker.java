/*
 * Checks that a variable's reference attributes suit its type and that each referenced value
 * exists as a key in the named table or bean. check() visits the variable's type: ref applies to
 * int scalars, valueRef to int list, set or map values, and keyRef to int map keys. Float, bool,
 * string and enum allow no reference. Beans recurse field by field over consecutive column runs,
 * each field with its own checker.
 */
package eldanix;

import eldanix.types.Bean;
import eldanix.types.Type;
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

import java.util.List;
import java.util.Map;

public class ReferenceChecker implements Visitor {	
	private Variable variable;
	private List<String> cols;
	
	public ReferenceChecker(Variable variable, List<String> cols) {
		this.variable = variable;
		this.cols = cols;
	}
	
	public void check() {
		variable.getType().accept(this);
	}

	@Override
	public void visit(TypeInt type) {
		// An int scalar may carry only ref, which is checked against its single cell.
		if (variable.getKeyRef() != null) {
			throw new RuntimeException("variable of type int not support keyRef");
		}
		if (variable.getValueRef() != null) {
			throw new RuntimeException("variable of type int not support valueRef");
		}
		if (variable.getRef() == null) {
			return;
		}
		checkRef(variable.getRef(), cols.get(0));
	}

	@Override
	public void visit(TypeFloat type) {
		if (variable.getRef() != null || variable.getKeyRef() != null || variable.getValueRef() != null) {
			// Scalar types other than int accept no reference of any kind.
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public void visit(TypeBool type) {
		if (variable.getRef() != null || variable.getKeyRef() != null || variable.getValueRef() != null) {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public void visit(TypeString type) {
		if (variable.getRef() != null || variable.getKeyRef() != null || variable.getValueRef() != null) {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public void visit(TypeList type) {
		if (variable.getRef() != null) {
			throw new RuntimeException("variable of type list not support ref");
		}
		if (variable.getKeyRef() != null) {
			throw new RuntimeException("variable of type list not support keyRef");
		}
		if (variable.getValueRef()  == null) {
			return;
		}
		if (!(type.getValueType() instanceof TypeInt)) {
			throw new RuntimeException("only int type support valueRef");
		}		
		// Element i is read from cell i, one cell per int element, for all size elements.
		for (int i = variable.getSize()-1; i >= 0; i--) {
			checkRef(variable.getValueRef(), cols.get(i));
		}
	}

	@Override
	public void visit(TypeSet type) {
		if (variable.getRef() != null) {
			throw new RuntimeException("variable of type list not support ref");
		}
		if (variable.getKeyRef() != null) {
			throw new RuntimeException("variable of type list not support keyRef");
		}
		if (variable.getValueRef()  == null) {
			return;
		}
		if (!(type.getValueType() instanceof TypeInt)) {
			throw new RuntimeException("only int type support ref");
		}		
		for (int i = variable.getSize()-1; i >= 0; i--) {
			checkRef(variable.getValueRef(), cols.get(i));
		}
	}

	@Override
	public void visit(TypeMap type) {
		if (variable.getRef() != null) {
			throw new RuntimeException("variable of type map not support ref");
		}
		// Entry i starts at column i * strip: the key's columns, then the value's.
		int keyCols = ColCounter.getColNum(type.getKeyType());
		// With an int key and a two-column value, strip is 3, so entry 2's key is cell 6 and its
		// value starts at cell 7.
		int strip = keyCols + ColCounter.getColNum(type.getValueType());
		for (int i = 0; i < variable.getSize(); ++i) {
			if (variable.getKeyRef() != null) {
				if (!(type.getKeyType() instanceof TypeInt)) {
					throw new RuntimeException("only int type support ref");
				}
				checkRef(variable.getKeyRef(), cols.get(i * strip));
			}
			if (variable.getValueRef() != null) {
				if (!(type.getValueType() instanceof TypeInt)) {
					throw new RuntimeException("only int type support ref");
				}
				checkRef(variable.getValueRef(), cols.get(i * strip + keyCols));
			}
		}
	}

	@Override
	public void visit(Bean type) {
		int colStart = 0;
		// Fields take consecutive cell runs in the bean's iteration order, each as wide as its
		// getColNum(), the same layout FormatChecker uses.
		for (Map.Entry<String, Variable> entry : type.getVariables().entrySet()) {
			int col = entry.getValue().getColNum();
			int colEnd = colStart + col;
			ReferenceChecker checker = new ReferenceChecker(entry.getValue(), cols.subList(colStart, colEnd));
			// check() on the child visits the field's own type with the field's variable, so the
			// field's reference attributes are the ones validated.
			checker.check();
			colStart = colEnd;
		}
	}

	@Override
	public void visit(TypeEnum type) {
		if (variable.getRef() != null || variable.getKeyRef() != null || variable.getValueRef() != null) {
			throw new UnsupportedOperationException();
		}
	}
	
	private void checkRef(String tableName, String value) {
		// The cells null and -1 mean no reference and pass without any lookup.
		if (value.equalsIgnoreCase("null") || value.equals("-1")) {
			return;
		}
		// The do/while(false) lets each successful lookup break out, leaving the final throw for
		// names that are neither a table nor a bean.
		do {
			Table table = EldanixManager.getInstance().getTable(tableName);
			if (table != null) {
				if (!table.checkKeyExists(value)) {
					throw new RuntimeException("wrong reference : " + tableName + " key : " + value);
				}
				break;
			}
			// Falls back to the type named tableName, and only a Bean is accepted as a reference
			// target.
			Type type = Type.get(tableName, null, null);
			if (type instanceof Bean) {
				Bean bean = (Bean) type;
				if (!bean.checkKeyExist(value)) {
					throw new RuntimeException("wrong reference : " + tableName + " key : " + value);
				}
				break;
			}
			throw new RuntimeException("wrong reference : " + tableName + " key : " + value);
		} while (false);
	}
}
