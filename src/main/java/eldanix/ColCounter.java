/*
 * Counts how many flat columns a type takes by visiting it. Each int, float, bool, string or enum
 * adds one. Lists and sets count their element type once, maps count key plus value, and beans add
 * up their variables.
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

import java.util.Map;

public class ColCounter implements Visitor
{
	private int colNum = 0;
	
	public static int calColNum(Variable variable)
	{
		ColCounter counter = new ColCounter();
		variable.getType().accept(counter);
		// Multiplies by the variable's size. An int variable of size 3 gives 3, and a map of int
		// to string with size 2 gives (1 + 1) * 2 = 4.
		counter.colNum *= variable.getSize();
		return counter.getColNum();
	}
	
	public static int getColNum(Type type)
	{
		ColCounter colCounter = new ColCounter();
		type.accept(colCounter);
		return colCounter.getColNum();
	}
	
	public int getColNum()
	{
		return colNum;
	}
	
	public void visit(TypeInt type) {++colNum;}
	public void visit(TypeFloat type) {++colNum;}
	public void visit(TypeBool type) {++colNum;}
	public void visit(TypeString type) {++colNum;}
	public void visit(TypeList type) {type.getValueType().accept(this);}
	public void visit(TypeSet type) {type.getValueType().accept(this);}
	public void visit(TypeMap type) {type.getKeyType().accept(this);type.getValueType().accept(this);}
	
	public void visit(Bean type)
	{
		Map<String, Variable> variables = type.getVariables();
		for(Map.Entry<String, Variable> entry : variables.entrySet())
		{
			// Each member gets its own counter, so its size multiplies only that member's columns
			// and not the bean's running total.
			colNum += calColNum(entry.getValue());
		}
	}
	public void visit(TypeEnum type) { ++colNum; }	
}
