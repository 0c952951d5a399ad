/*
 * Validates the raw text cells of one variable against its declared type by visiting that type,
 * and throws a RuntimeException at the first cell that does not fit. check() dispatches on the
 * variable's type. Scalar visits expect exactly one cell. Collections, maps and beans cut the cell
 * list into sub-lists and hand each one to a fresh FormatChecker. Those nested checkers have a
 * null variable, so each treats its whole sub-list as a single element.
 */
package eldanix;

import eldanix.types.Bean;
import eldanix.types.TypeBool;
import eldanix.types.TypeCollection;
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

public class FormatChecker implements Visitor {	
	/**
	 * cols holds only the cells of this variable, already cut out of the row by the caller.
	 */
	private Variable variable;
	private List<String> cols;
	
	public FormatChecker(Variable variable, List<String> cols) {
		this.variable = variable;
		this.cols = cols;
	}
	
	public void check() {
		variable.getType().accept(this);
	}

	@Override
	public void visit(TypeInt type) {
		checkColNum(1);
		try {
			Integer.parseInt(cols.get(0));
		} catch (Exception e) {
			throw new RuntimeException("variable ("+variable.getName()+") wrong int ("+cols.get(0)+")");
		}
	}

	@Override
	public void visit(TypeFloat type) {
		checkColNum(1);
		try {
			Double.parseDouble(cols.get(0));
		} catch (Exception e) {
			throw new RuntimeException("variable ("+variable.getName()+") wrong double ("+cols.get(0)+")");
		}
	}

	@Override
	public void visit(TypeBool type) {
		checkColNum(1);
		String value = cols.get(0);
		// Only the literals true and false pass, in any letter case; "1" or "yes" are rejected.
		if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
			throw new RuntimeException("variable ("+variable.getName()+") wrong bool ("+cols.get(0)+")");			
		}
	}

	@Override
	public void visit(TypeString type) {
		checkColNum(1);
		// A plain string may be any text except null, in any letter case.
		if (cols.get(0).equalsIgnoreCase("null")) {
			throw new RuntimeException("variable ("+variable.getName()+") wrong string ("+cols.get(0)+")");			
		}
	}

	@Override
	public void visit(TypeList type) {
		visitCollection(type);		
	}

	@Override
	public void visit(TypeSet type) {
		visitCollection(type);
	}

	@Override
	public void visit(TypeMap type) {
		int variableSize = getVariableSize();
		// Each of the variable's size entries gets cols.size()/size cells, key first: with size 3
		// and 6 cells, strip is 2 and entry 1 spans cells 2 and 3.
		int strip = cols.size() / variableSize;
		for (int i = 0; i < variableSize; ++i) {
			int keySize = ColCounter.getColNum(type.getKeyType());	
			List<String> subCols = cols.subList(i*strip, i*strip+keySize);
			// An entry counts as empty only when all of its key cells read null, and its value
			// cells are then left unchecked.
			boolean nullRow = true;
			for (String str : subCols) {
				if (!str.equalsIgnoreCase("null")) {
					nullRow = false;
					break;
				}
			}
			if (!nullRow) {
				FormatChecker checker = new FormatChecker(null, subCols);
				type.getKeyType().accept(checker);
				// The value's cells are whatever remains of the strip after the key's keySize
				// cells.
				checker = new FormatChecker(null, cols.subList(i*strip+keySize, i*strip+strip));
				type.getValueType().accept(checker);
			}
		}
	}

	@Override
	public void visit(Bean type) {
		// Fields take consecutive runs of cells in the bean's map iteration order, and each run is
		// as wide as that field's getColNum().
		int colStart = 0;
		for (Map.Entry<String, Variable> entry : type.getVariables().entrySet()) {
			int col = entry.getValue().getColNum();
			int colEnd = colStart + col;
			FormatChecker checker = new FormatChecker(entry.getValue(), cols.subList(colStart, colEnd));
			entry.getValue().getType().accept(checker);
			colStart = colEnd;
		}
	}

	@Override
	public void visit(TypeEnum type) {
		if (!type.haveStr(cols.get(0))) {
			throw new RuntimeException("wrong enum value : " + cols.get(0));
		}
		// Writes the enum's mapped value over the name in cols, and through any subList view into
		// its backing list. The value-type check below and any later reader of the same list
		// therefore see the converted cell.
		cols.set(0, type.getValue(cols.get(0)));
		type.getValueType().accept(this);
	}
	
	private void visitCollection(TypeCollection type) {
		int variableSize = getVariableSize();
		int strip = cols.size() / variableSize;
		for (int i = 0; i < variableSize; ++i) {				
			List<String> subCols = cols.subList(i*strip, i*strip+strip);
			// A slot whose cells all read null is empty and is skipped.
			boolean nullRow = true;
			for (String str : subCols) {
				if (!str.equalsIgnoreCase("null")) {
					nullRow = false;
					break;
				}
			}
			if (!nullRow) {
				FormatChecker checker = new FormatChecker(null, subCols);
				type.getValueType().accept(checker);
			}
		}
	}
	
	private void checkColNum(int num) {
		if (cols.size() != num) {
			throw new RuntimeException("wrong col size : " + cols.size());
		}
	}
	
	private int getVariableSize() {
		// Nested checkers carry no variable, so they treat their whole sub-list as one element.
		return variable == null ? 1 : variable.getSize();
	}
}
