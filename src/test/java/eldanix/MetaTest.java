/*
 * Runs the program on meta files that break a rule and asserts exit status 1 together with the
 * matching message. It also generates ActionScript and Java for names without a package and
 * compiles the Java. Finally it checks the constructors generated for a table whose parent is
 * another table.
 */
package eldanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The faults of a meta file that stop a run, and names without a package.
 */
class MetaTest {
	/**
	 * TABLE is a format string, and its %s takes the fields placed after the key.
	 */
	static final String TABLE = "<table name='A' file='A.xls'><key name='id' type='int'/>%s</table>";

	@TempDir
	Path dir;

	/**
	 * Each case gives a meta text, the fields put into TABLE (empty means none), and the expected
	 * message; sub/other.xml declares its own manager, so importing it adds a second one.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = ';', value = {
		"<meta manager='M'>" + TABLE + "<const_table name='A' file=''/></meta>; ; duplicate const table name : A",
		"<meta>" + TABLE + "</meta>; ; must have a manager",
		"<meta manager='M'><import file='sub/other.xml'/></meta>; ; only can have one manager",
		"<meta manager='M'><tabel name='A'/></meta>; ; unkown element : tabel",
		"<meta manager='M'>" + TABLE + "</meta>; <variable name='x' type='int' export='both'/>; wrong export type: both",
		"<meta manager='M'>" + TABLE + "</meta>; <variable name='x' type='list' value='int' size='0'/>; wrong size: 0",
		"<meta manager='M'>" + TABLE + "</meta>; <variable name='_x_' type='int'/>; variable name : _x_ is reserverd",
		"<meta manager='M'>" + TABLE + "</meta>; <key name='k' type='int'/>; key variable MUST be the first variable",
		"<meta manager='M'><enum name='E' type='int'><case name='A' value='1'/></enum></meta>; ; case MUST have a str",
	})
	void rejectsTheMetaFile(String meta, String fields, String message) throws Exception {
		Fixture fixture = new Fixture(dir);
		// String.format ignores the unused argument when the meta text has no %s, so cases without
		// TABLE use their text as it stands.
		fixture.write("meta.xml", String.format(meta, fields == null ? "" : fields));
		fixture.write("sub/other.xml", "<meta manager='N'/>");
		Fixture.Result result = fixture.run("meta.xml");
		assertEquals(1, result.status(), result.out());
		assertTrue(result.out().contains(message), result.out());
	}

	@Test
	void reportsACollectionKey() throws Exception {
		Fixture fixture = new Fixture(dir);
		// replace turns the key's int into a list of int, so the key is a collection; the output
		// must name both the key rule and the table that failed.
		fixture.write("meta.xml", "<meta manager='M'>" + String.format(TABLE, "").replace("type='int'", "type='list' value='int'") + "</meta>");
		Fixture.Result result = fixture.run("meta.xml");
		assertTrue(result.out().contains("key MUST be basic type"), result.out());
		assertTrue(result.out().contains("parse table A failed"), result.out());
	}

	@Test
	void generatesNamesWithoutAPackage() throws Exception {
		Fixture fixture = new Fixture(dir);
		fixture.write("meta.xml", "<meta manager='Cfg'>" + String.format(TABLE, "<variable name='x' type='int'/>")
				+ "<const_table name='Consts' file=''><const name='Title' type='string' default='hi'/></const_table></meta>");
		// Cfg, A and Consts have no package; the ActionScript opens with a bare package block, and
		// the system compiler must build the three Java files together, where 0 means success.
		Fixture.Result result = fixture.run("-as", "as", "-java", "java", "meta.xml");
		assertEquals(0, result.status(), result.out());
		assertTrue(fixture.read("as/A.as").startsWith("package\n{\n"));
		assertTrue(fixture.read("as/Consts.as").startsWith("package\n{\n"));
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.resolve("classes").toString(),
				dir.resolve("java/Cfg.java").toString(), dir.resolve("java/A.java").toString(), dir.resolve("java/Consts.java").toString()));
	}

	@Test
	void generatesATableWhoseParentIsATable() throws Exception {
		Fixture fixture = new Fixture(dir);
		// B names A as its parent and declares no key of its own.
		fixture.write("meta.xml", "<meta manager='M'>" + String.format(TABLE, "<variable name='n' type='int'/>")
				+ "<table name='B' parent='A' file='B.xls'><variable name='x' type='int'/></table></meta>");
		Fixture.Result result = fixture.run("-java", "java", "-as", "as", "meta.xml");
		assertEquals(0, result.status(), result.out());
		// The generated parent table's constructor takes the row alone.
		assertTrue(fixture.read("java/B.java").contains("super(element);"));
		// The ActionScript constructor likewise hands only the xml to super.
		assertTrue(fixture.read("as/B.as").contains("super(xml);"));
	}
}
