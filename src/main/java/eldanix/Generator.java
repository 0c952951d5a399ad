/*
 * Base for output writers: subclasses implement gen() and write to ps, prefixing lines with a tab
 * indent that addIndent and reduceIndent grow and shrink.
 */
package eldanix;

import java.io.PrintStream;

public abstract class Generator {
	private StringBuilder indent = new StringBuilder();
	protected PrintStream ps;
	
	public Generator(PrintStream ps){
		this.ps = ps;
	}
	
	public String indent() {
		return indent.toString();
	}
	
	public void addIndent() {
		indent.append('\t');
	}
	
	public void reduceIndent() {
		// Must be paired with an earlier addIndent; on an empty indent, deleteCharAt(-1) throws.
		indent.deleteCharAt(indent.length() - 1);
	}
	
	public void resetIndent() {
		indent = new StringBuilder();
	}
	
	public void print(char x) {
		ps.print(x);
	}
	
	/**
	 * The print variants add no indent, while println(char), println(String), printf and printfln
	 * prefix the current indent.
	 */
	public void print(String str) {
		ps.print(str);
	}
	
	public void println() {
		ps.println();
	}
	
	public void println(char x) {
		ps.print(indent());
		ps.println(x);
	}
	
	public void println(String str) {
		ps.println(indent() + str);
	}
	
	public void printf(String format, Object... args) {
		ps.printf(indent()+format, args);
	}
	
	public void printfln(String format, Object... args) {
		ps.printf(indent()+format, args);
		ps.println();
	}
	
	public abstract void gen();
}
