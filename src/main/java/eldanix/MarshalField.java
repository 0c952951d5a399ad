/*
 * Serialises one row's text cells into an Octets buffer by visiting a type, reading cells from
 * data starting at colStart. Scalars push one parsed cell. Beans, enums, collections and maps
 * recurse with new MarshalField instances over their column ranges, which share the same buffer
 * and export mask.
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

import common.Octets;

import java.util.List;

class MarshalField implements Visitor {
	private List<String> data;
	private int colStart; // inclusive
	/**
	 * Number of entries for a collection or map field; scalar visits ignore it.
	 */
	private int size; // for coll
	/**
	 * Bit mask compared with each bean field's export type to decide which fields are written.
	 */
	private int exportType;
	private Octets oc;
	
	public MarshalField(List<String> data, int colStart, int size, int exportType, Octets oc) {
		this.data = data;
		this.colStart = colStart;
		this.size = size;
		this.exportType = exportType;
		this.oc = oc;
	}
	
	@Override
	public void visit(TypeInt type) {
		oc.push(Integer.valueOf(data.get(colStart)));		
	}

	@Override
	public void visit(TypeFloat type) {
		oc.push(Float.valueOf(data.get(colStart)));		
	}

	@Override
	public void visit(TypeBool type) {
		oc.push(Boolean.valueOf(data.get(colStart).toLowerCase()));		
	}

	@Override
	public void visit(TypeString type) {
		oc.push(data.get(colStart));		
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
		// The element count is known only after the loop. A 0 placeholder is therefore pushed at
		// varPos, and the span written since then is passed to push_rollback and push_count around
		// the push of realSize.
		int varPos = oc.size();
		oc.push(0); // rollback
		// ColCounter's column count for the type is used as the stride from one entry to the next.
		int offset = ColCounter.getColNum(type);
		int realSize = size;
		for (int i = 0; i < size; ++i) {
			int which = colStart + i * offset;
			String str = data.get(which);
			// Only the first cell of each entry is tested. An entry whose first cell reads null is
			// left out and lowers the count: size 3 with one null entry gives realSize 2.
			if (str.equalsIgnoreCase("null")) {
				--realSize;
			} else {
				type.getKeyType().accept(new MarshalField(data, which, 1, exportType, oc));
				type.getValueType().accept(new MarshalField(data, which + ColCounter.getColNum(type.getKeyType()), 1, exportType, oc));
			}
		}
		int posPair = oc.size();
		oc.push_rollback(posPair - varPos);		
		oc.push(realSize);
		oc.push_count(posPair-varPos-4);
	}

	@Override
	public void visit(Bean type) {
		int col = colStart;
		for (Variable v : type.getVariables().values()) {
			// Fields not exported for this mask are skipped, but col still advances by their width
			// so that later fields keep their columns.
			if ((exportType & v.getExportType()) != 0) {
				v.getType().accept(new MarshalField(data, col, v.getSize(), exportType, oc));
			}
			col += v.getColNum();
		}		
	}

	@Override
	public void visit(TypeEnum type) {
		type.getValueType().accept(new MarshalField(data, colStart, size, exportType, oc));
	}
	
	private void visitCollection(TypeCollection type) {
		int varPos = oc.size();
		oc.push(0); // 0 for rollback
		int offset = ColCounter.getColNum(type);	
		int realSize = size;
		for (int i = 0; i < size; ++i) {
			int which = colStart + i * offset;
			String str = data.get(which);
			if (str.equalsIgnoreCase("null")) {
				--realSize;
			} else {
				type.getValueType().accept(new MarshalField(data, which, size, exportType, oc));
			}
		}
		int posPair = oc.size();
		oc.push_rollback(posPair - varPos);		
		oc.push(realSize);
		oc.push_count(posPair-varPos-4);
	}
}
