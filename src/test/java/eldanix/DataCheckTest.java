/*
 * Runs the program with -check in a child JVM on small meta files and sheets. It asserts which
 * faults make the run exit with status 1 and which message they print. The faults are a bad int,
 * an unknown enum text, references to missing rows, a key out of range, a duplicate key, and a
 * missing file. It also checks that map columns holding enums pass, that overlapping global key
 * ranges fail, and that references are checked for each map entry.
 */
package eldanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * -check on data that breaks a rule: one message naming table, file, key and variable, status 1.
 */
class DataCheckTest {
	@TempDir
	Path dir;

	/**
	 * Each case gives the rows of A.xls below the header, with rows split on '/' and cells on '|'
	 * in the order id|x|e|r|p, followed by the expected message; an empty first column arrives as
	 * null, so no A.xls is written.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = ';', value = {
		"1|abc|a|7|7; [cfg.A][A.xls][key=1]变量x格式错误: [variable (x) wrong int (abc)]",
		"1|1|zz|7|7; [cfg.A][A.xls][key=1]变量e格式错误: [wrong enum value : zz]",
		"1|1|a|8|7; [cfg.A][A.xls][key=1]变量r引用错误.",
		"1|1|a|7|8; [cfg.A][A.xls][key=1]变量p引用错误.",
		"101|1|a|7|7; [cfg.A][A.xls]键值101不在区间[1, 100]",
		"1|1|a|7|7/1|2|a|7|7; [cfg.A][A.xls]键值1重复",
		"; [cfg.A]文件A.xls不存在.",
	})
	void reportsTheFault(String rows, String message) throws Exception {
		Fixture fixture = new Fixture(dir);
		// r refers to table cfg.B, p to the tables whose parent is the bean cfg.P.
		fixture.write("meta.xml", """
				<meta manager="cfg.M">
					<enum name="cfg.E" type="int"><case name="A" value="1" str="a"/></enum>
					<bean name="cfg.P"><key name="id" type="int"/></bean>
					<table name="cfg.B" file="B.xls" parent="cfg.P"><variable name="y" type="int"/></table>
					<table name="cfg.A" file="A.xls">
						<key name="id" type="int" range="1-100" global="true"/>
						<variable name="x" type="int"/>
						<variable name="e" type="cfg.E"/>
						<variable name="r" type="int" ref="cfg.B"/>
						<variable name="p" type="int" ref="cfg.P"/>
					</table>
				</meta>""");
		// B.xls has a single row, keyed 7, which is the only valid target for both r and p.
		fixture.xls("B.xls", "id|y", "7|1");
		if (rows != null)
			fixture.xls("A.xls", ("id|x|e|r|p/" + rows).split("/"));
		assertFault(fixture.run("-excel", ".", "-check", "meta.xml"), message);
	}

	@Test
	void countsTwoColumnsForEachEntryOfAMapToAnEnum() throws Exception {
		Fixture fixture = new Fixture(dir);
		fixture.write("meta.xml", """
				<meta manager="cfg.M">
					<enum name="cfg.Quality" type="int"><case name="A" value="1" str="a"/><case name="B" value="2" str="b"/></enum>
					<table name="cfg.Q" file="Q.xls">
						<key name="id" type="int"/>
						<variable name="qm" type="map" key="int" value="cfg.Quality" size="2"/>
						<variable name="n" type="int"/>
					</table>
				</meta>""");
		// Each map entry has two columns, qm-kN and qm-vN, and the enum values are given by their
		// str, a or b.
		fixture.xls("Q.xls", "id|qm-k0|qm-v0|qm-k1|qm-v1|n", "1|5|a|6|b|9");
		Fixture.Result result = fixture.run("-excel", ".", "-check", "-server", "server", "meta.xml");
		assertEquals(0, result.status(), result.out());
		// The row passes check, and the server XML writes b as its value 2, with n read as 9 from
		// the column after both entries.
		assertTrue(fixture.read("server/cfg.Q.xml").contains("qm-k1=\"6\" qm-v1=\"2\" n=\"9\""));
	}

	@Test
	void globalRangesMayOverlapOnlyUnderOneParent() throws Exception {
		Fixture fixture = new Fixture(dir);
		String meta = """
				<meta manager="cfg.M">
					<bean name="cfg.P"><key name="id" type="int" range="1-100" global="true"/></bean>
					<table name="cfg.A" file="A.xls" parent="cfg.P"><variable name="x" type="int"/></table>
					<table name="cfg.B" file="A.xls" parent="cfg.P"><variable name="x" type="int"/></table>
				</meta>""";
		fixture.write("meta.xml", meta);
		// Both tables are under cfg.P and share the global range 1-100, so key 60 in both still
		// passes.
		fixture.xls("A.xls", "id|x", "60|1");
		assertEquals(0, fixture.run("-excel", ".", "-check", "meta.xml").status());

		// Without a common parent, the ranges 1-100 and 50-150 overlap on 50-100 and the run
		// fails; the regex accepts either table being named first.
		fixture.write("meta.xml", """
				<meta manager="cfg.M">
					<table name="cfg.A" file="A.xls"><key name="id" type="int" range="1-100" global="true"/><variable name="x" type="int"/></table>
					<table name="cfg.B" file="A.xls"><key name="id" type="int" range="50-150" global="true"/><variable name="x" type="int"/></table>
				</meta>""");
		Fixture.Result result = fixture.run("-excel", ".", "-check", "meta.xml");
		assertEquals(1, result.status(), result.out());
		assertTrue(result.out().matches("(?s).*\\[cfg\\.[AB]]键值范围与表cfg\\.[AB]冲突.*"), result.out());
	}

	@Test
	void checksTheReferenceOfEveryMapEntry() throws Exception {
		Fixture fixture = new Fixture(dir);
		fixture.write("meta.xml", """
				<meta manager="cfg.M">
					<table name="cfg.A" file="A.xls"><key name="id" type="int"/><variable name="x" type="int"/></table>
					<table name="cfg.B" file="B.xls">
						<key name="id" type="int"/>
						<variable name="m" type="map" key="int" value="int" size="2" keyRef="cfg.A" valueRef="cfg.A"/>
					</table>
				</meta>""");
		fixture.xls("A.xls", "id|x", "60|1");
		// Row 1 maps 60 to 60 and has one null entry, which passes; row 2 has key -1 and value 77,
		// neither of which is a row of cfg.A, so the fault names key=2.
		fixture.xls("B.xls", "id|m-k0|m-v0|m-k1|m-v1", "1|60|60|null|null", "2|-1|60|60|77");
		assertFault(fixture.run("-excel", ".", "-check", "meta.xml"), "[cfg.B][B.xls][key=2]变量m引用错误.");
	}

	/**
	 * The output is passed as the assertion message, so a failure shows what the program printed.
	 */
	static void assertFault(Fixture.Result result, String message) {
		assertEquals(1, result.status(), result.out());
		assertTrue(result.out().contains(message), result.out());
	}
}
