/*
 * Computes the XML attribute name of every basic-valued column that one exported variable spans,
 * and records it in a shared map from column index to name. It works as a type visitor: basic
 * types record their own column, while collections, maps and beans create new instances for their
 * parts with adjusted names and start columns, recursing until they reach basic types. Bean fields
 * are joined with dots, collection elements get "-v" plus an index, and map entries get "-k" or
 * "-v" plus an index.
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

import java.util.Map;

class XmlAttributeName implements Visitor {
	private String prefix;
	private String varName;
	/**
	 * Number of elements for a collection or map variable. Parts created for elements are given 1.
	 */
	private int size;
	private int exportType;
	private int colStart;
	/**
	 * Shared by all instances created during one table's walk. A later put at the same column
	 * replaces the name stored there.
	 */
	private Map<Integer, String> attrNames;

	public XmlAttributeName(String prefix, String varName, int size, int exportType, int colStart,
			Map<Integer, String> attrNames) {
		this.prefix = prefix;
		this.varName = varName;
		this.size = size;
		this.exportType = exportType;
		this.colStart = colStart;
		this.attrNames = attrNames;
	}

	@Override
	public void visit(TypeInt type) {
		visitBasic();
	}

	@Override
	public void visit(TypeFloat type) {
		visitBasic();
	}

	@Override
	public void visit(TypeBool type) {
		visitBasic();
	}

	@Override
	public void visit(TypeString type) {
		visitBasic();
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
		// Entry i starts i strides after colStart, where the stride is what ColCounter reports for
		// the map type. The value columns follow right after the key's columns. With a stride of
		// 2, int keys and values, and colStart 3, this gives k0→3, v0→4, k1→5 and v1→6.
		int offset = ColCounter.getColNum(type);
		for (int i = 0; i < size; i++) {
			type.getKeyType().accept(new XmlAttributeName(prefix, varName + "-k" + i
					, 1, exportType, colStart + offset * i, attrNames));
			type.getValueType().accept(new XmlAttributeName(prefix, varName + "-v" + i
					, 1, exportType, colStart + offset * i + ColCounter.getColNum(type.getKeyType()), attrNames));
		}
	}

	@Override
	public void visit(Bean type) {
		// Fields skipped for this export type still advance col, so the fields after them stay on
		// their own columns.
		int col = colStart;
		for(Variable v : type.getVariables().values()){
			if ((exportType & v.getExportType()) != 0)
				v.getType().accept(new XmlAttributeName(prefix + varName + ".", v.getName(), 
						v.getSize(), exportType, col, attrNames));
			col += v.getColNum();
		}
	}
	
	@Override
	public void visit(TypeEnum type) {
		visitBasic();
	}

	private void visitBasic() {
		// A basic value fills exactly one column, so its name is recorded at colStart alone.
		attrNames.put(colStart, prefix + varName);
	}

	private void visitCollection(TypeCollection type) {
		int offset = ColCounter.getColNum(type);
		// Element i starts i strides after colStart, and each element is named varName-v plus i.
		for (int i = 0; i < size; i++) {
			type.getValueType().accept(new XmlAttributeName(prefix, varName + "-v" + i
					, 1, exportType, colStart + i * offset, attrNames));
		}
	}
}
