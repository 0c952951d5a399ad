/*
 * Builds one project with an imported meta file, five sheets, and fixed file times, then runs the
 * program once in @BeforeAll with every output and -check. Each test then reads one result of that
 * run: the step messages, the generated Java compiled and loaded by reflection, the ActionScript
 * and C# text, the server and client XML rows, the octets popped in field order, and the output
 * file times. The static fixture and result are shared by all tests, which only read them.
 * printsUsageAndFails starts further runs in the same folder.
 */
package eldanix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import common.Octets;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Each job of the program on one project, run once with every output, as the README runs it.
 */
class ProgramTest {
	/**
	 * Fixed file times for the sheets; only Item2.xls gets NEW, so outputs built from it can be
	 * told apart from the rest.
	 */
	static final FileTime OLD = FileTime.fromMillis(1_500_000_000_000L);
	static final FileTime NEW = FileTime.fromMillis(1_600_000_000_000L);

	@TempDir
	static Path dir;
	static Fixture fixture;
	static Fixture.Result result;

	@BeforeAll
	static void runWholeProject() throws Exception {
		fixture = new Fixture(dir);
		// Item reads two files, price goes to the server only and icon to the client only; Monster
		// has a global key range, a list, a map and a set of fixed size, a bean, references to
		// Item and to the bean Skill, and a note exported to neither side; BossSkill has Skill as
		// its parent; the constants have defaults, and two of them are for one side only.
		fixture.write("meta.xml", """
				<meta manager="cfg.Cfg">
					<import file="sub/common.xml"/>
					<table name="cfg.Item" file="Item.xls, Item2.xls">
						<key name="id" type="int"/>
						<variable name="name" type="string"/>
						<variable name="quality" type="cfg.Quality"/>
						<variable name="price" type="float" export="server"/>
						<variable name="icon" type="string" export="client"/>
					</table>
					<table name="cfg.Monster" file="Monster.xls">
						<key name="id" type="int" range="1-1000" global="true"/>
						<variable name="drops" type="list" value="int" size="3" valueRef="cfg.Item"/>
						<variable name="attrs" type="map" key="int" value="int" size="2" keyRef="cfg.Item"/>
						<variable name="tags" type="set" value="string" size="2"/>
						<variable name="pos" type="cfg.Point"/>
						<variable name="alive" type="bool"/>
						<variable name="reward" type="int" ref="cfg.Item"/>
						<variable name="skill" type="int" ref="cfg.Skill"/>
						<variable name="note" type="string" export="none"/>
					</table>
					<table name="cfg.BossSkill" parent="cfg.Skill" file="BossSkill.xls">
						<variable name="rage" type="int"/>
					</table>
					<const_table name="cfg.Consts" file="Consts.xls">
						<const name="MaxLevel" type="int" default="60"/>
						<const name="Title" type="string" default="hi"/>
						<const name="Rate" type="float" default="0.5" export="server"/>
						<const name="Debug" type="bool" default="true" export="client"/>
					</const_table>
				</meta>""");
		// The imported file holds the enum, the beans, and Node, whose list holds Node itself.
		fixture.write("sub/common.xml", """
				<meta>
					<enum name="cfg.Quality" type="int">
						<case name="WHITE" value="1" str="white"/>
						<case name="BLUE" value="3" str="blue"/>
					</enum>
					<bean name="cfg.Point"><variable name="x" type="int"/><variable name="y" type="int"/></bean>
					<bean name="cfg.Skill"><key name="id" type="int"/><variable name="name" type="string"/></bean>
					<bean name="cfg.Node"><variable name="kids" type="list" value="cfg.Node" size="2"/></bean>
				</meta>""");
		// Quality is written by its str, white or blue, and the outputs later hold its value.
		fixture.xls("Item.xls", "id|name|quality|price|icon", "1|Sword|white|10.5|sword.png", "2|Shield|blue|=2*4|shield.png");
		fixture.xls("Item2.xls", "id|name|quality|price|icon", "3|Potion|white|1|potion.png");
		// List and set columns are named name-vN, map columns name-kN and name-vN, and bean fields
		// name.field, while "null" marks an empty slot; row 2 has reward -1 and still passes the
		// check.
		fixture.xls("Monster.xls", "id|drops-v0|drops-v1|drops-v2|attrs-k0|attrs-v0|attrs-k1|attrs-v1|tags-v0|tags-v1|pos.x|pos.y|alive|reward|skill|note",
				"1|1|2|null|1|100|2|5|big|small|10|20|TRUE|1|101|x",
				"2|3|null|null|null|null|null|null|null|null|50|60|false|-1|102|y");
		fixture.xls("BossSkill.xls", "id|name|rage", "101|Bite|10", "102|Fire|=5*6");
		// The sheet has no Title row, so Title keeps its default, and Debug's false replaces its
		// default true.
		fixture.xls("Consts.xls", "name|value", "MaxLevel|80", "Rate|0.25", "Debug|false");
		// The times are set after the sheets are written and before the run, so the outputs can be
		// compared with them.
		for (String xls : List.of("Item.xls", "Monster.xls", "BossSkill.xls", "Consts.xls"))
			Files.setLastModifiedTime(dir.resolve(xls), OLD);
		Files.setLastModifiedTime(dir.resolve("Item2.xls"), NEW);
		// One run with every output option, -check, and -preservelastmodified; the tests below
		// read only what it left.
		result = fixture.run("-excel", ".", "-java", "java", "-as", "as", "-cs", "cs", "-server", "server", "-client", "client",
				"-server_octets", "soc", "-client_octets", "coc", "-check", "-preservelastmodified", "meta.xml");
	}

	@Test
	void readsTheMetaAndRunsEveryStep() {
		assertEquals(0, result.status(), result.out());
		// Each search starts where the previous step was found, so the steps must appear in this
		// order and not merely somewhere in the output.
		int at = 0;
		for (String step : List.of("parse meta finished", "gen java code finished", "gen as code finished", "gen cs code finished",
				"load data finished", "check data finished", "gen server xml finished", "gen client xml finished",
				"gen server octets finished", "gen client octets finished", "all ok")) {
			at = result.out().indexOf(step, at);
			assertTrue(at >= 0, step + " missing in " + result.out());
		}
	}

	@Test
	void generatedJavaCompilesAndLoadsTheServerXml() throws Exception {
		// Every generated .java file under java/ is compiled into classes, and the compiler
		// returns 0 on success.
		Path classes = dir.resolve("classes");
		List<String> args = new ArrayList<>(List.of("-d", classes.toString()));
		try (Stream<Path> files = Files.walk(dir.resolve("java"))) {
			files.filter(p -> p.toString().endsWith(".java")).forEach(p -> args.add(p.toString()));
		}
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
		// A new class loader loads the compiled classes, and init is called on the manager's
		// getInstance() with the server XML folder.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes.toUri().toURL() })) {
			Class<?> manager = loader.loadClass("cfg.Cfg");
			manager.getMethod("init", String.class).invoke(manager.getMethod("getInstance").invoke(null), dir.resolve("server").toString());

			// drops-v2 is null in row 1, so drops holds two items, and row 2 holds only 3.
			Object monster = get(loader, "cfg.Monster", 1);
			assertEquals(List.of(1, 2), field(monster, "drops"));
			assertEquals(Map.of(1, 100, 2, 5), field(monster, "attrs"));
			assertEquals(Set.of("big", "small"), field(monster, "tags"));
			assertEquals(20, field(field(monster, "pos"), "y"));
			assertEquals(true, field(monster, "alive"));
			assertEquals(List.of(3), field(get(loader, "cfg.Monster", 2), "drops"));

			// Fire comes from BossSkill.xls, and its inherited name and its own rage are both
			// loaded.
			Object boss = get(loader, "cfg.BossSkill", 102);
			assertEquals("Fire", field(boss, "name"));
			assertEquals(30, field(boss, "rage"));
			assertEquals(8.0, field(get(loader, "cfg.Item", 2), "price"));

			Class<?> consts = loader.loadClass("cfg.Consts");
			// MaxLevel comes from the sheet as 80, replacing its default of 60.
			assertEquals(80, consts.getField("MaxLevel").get(null));
			assertEquals(0.25, consts.getField("Rate").get(null));
			// Title has no row in the sheet, so it keeps its default.
			assertEquals("hi", consts.getField("Title").get(null));
		}
	}

	@Test
	void actionScriptHoldsTheClientFieldsAndLoaders() throws Exception {
		// The client class holds icon and has no trace of price, which is for the server only.
		String item = fixture.read("as/cfg/Item.as");
		assertTrue(item.contains("public var icon : String;"));
		assertFalse(item.contains("price"));
		// Item gets a constructor from XML, its file name, and static loaders and lookups.
		assertHolds(item, "public function Item(xml : XML)", "return \"cfg.Item.xml\";",
				"public static function load(url : String, onProgress : Function, context : Object = null) : void",
				"public static function loadXML(xml : XML) : void", "public static function get(key : *) : Item",
				"public static function getAll() : Dictionary");
		String consts = fixture.read("as/cfg/Consts.as");
		// A Boolean would take the text "false" as true, so Debug compares its text.
		assertHolds(consts, "public static var MaxLevel : int = 60;", "public static function load(url : String",
				"Debug = (String(all[\"Debug\"]).toLowerCase() == \"true\");");
		// Node's list of itself becomes a Vector of cfg.Node, and BossSkill extends the bean
		// Skill.
		assertTrue(fixture.read("as/cfg/Node.as").contains("public var kids : Vector.<cfg.Node>"));
		assertTrue(fixture.read("as/cfg/BossSkill.as").contains("public class BossSkill extends cfg.Skill"));
	}

	@Test
	void csharpHoldsTheClientFieldsAndLoaders() throws Exception {
		// The C# Item is built from Octets and keeps only the client fields; the manager registers
		// each table's Load under its Path, Consts included.
		String item = fixture.read("cs/cfg/Item.cs");
		assertTrue(item.contains("public string icon;"));
		assertFalse(item.contains("price"));
		assertHolds(item, "public Item(Octets oc)", "public const string Path = \"cfg.Item.oc\";",
				"public static void Load(byte[] bytes)", "public static Item Get(int key)",
				"public static Dictionary<int, Item> GetAll()", "public static List<Item> GetAllList()");
		String manager = fixture.read("cs/cfg/Cfg.cs");
		for (String table : List.of("cfg.Item", "cfg.Monster", "cfg.BossSkill", "cfg.Consts"))
			assertTrue(manager.contains("allCfgs.Add(" + table + ".Path, " + table + ".Load);"), table);
		// BossSkill's constructor passes the same Octets on to Skill.
		assertTrue(fixture.read("cs/cfg/BossSkill.cs").contains("public BossSkill(Octets oc) : base(oc)"));
	}

	@Test
	void checksGoodDataWithFormulasNullSlotsAndParentReferences() throws Exception {
		// The check step must have finished, and the server XML holds the computed results 8 and
		// 30, not the formula text.
		assertTrue(result.out().contains("check data finished"), result.out());
		// Shield's price and Fire's rage are formulas.
		assertEquals("8", rows("server/cfg.Item.xml").get("2").get("price"));
		assertEquals("30", rows("server/cfg.BossSkill.xml").get("102").get("rage"));
	}

	@Test
	void writesXmlRowsWithTheFieldsOfEachSide() throws Exception {
		// In row 1 the empty third drop is written as the text null, map entries keep their
		// separate key and value columns, pos is flattened into pos.x and pos.y, and note is left
		// out.
		Map<String, String> monster = rows("server/cfg.Monster.xml").get("1");
		assertEquals("2", monster.get("drops-v1"));
		assertEquals("null", monster.get("drops-v2"));
		assertEquals("100", monster.get("attrs-v0"));
		assertEquals("2", monster.get("attrs-k1"));
		assertEquals("10", monster.get("pos.x"));
		assertFalse(monster.containsKey("note"));
		// Item 3 comes from Item2.xls: the server row has price and no icon, the client row has
		// icon and no price, and quality white is written as 1.
		assertEquals(Map.of("id", "3", "name", "Potion", "quality", "1", "price", "1"), rows("server/cfg.Item.xml").get("3"));
		assertEquals(Map.of("id", "3", "name", "Potion", "quality", "1", "icon", "potion.png"), rows("client/cfg.Item.xml").get("3"));
		// Const rows are keyed by name; the server file holds only MaxLevel and Rate, because
		// Title has no row and Debug is for the client only.
		Map<String, Map<String, String>> consts = rows("server/cfg.Consts.xml");
		assertEquals("80", consts.get("MaxLevel").get("value"));
		assertEquals(Set.of("MaxLevel", "Rate"), consts.keySet());
	}

	@Test
	void writesOctetsInTheOrderTheCSharpReads() throws Exception {
		// Each Monster row follows field order: key, the list as a count and values, the map as a
		// count and key-value pairs, the set as a count and strings, the bean's x and y, alive,
		// reward, and skill; note is not written.
		Octets oc = octets("soc/cfg.Monster.oc");
		assertEquals(1, oc.pop_int());
		assertEquals(List.of(1, 2), ints(oc, 1));
		assertEquals(List.of(1, 100, 2, 5), ints(oc, 2));
		assertEquals(2, oc.pop_int());
		assertEquals(List.of("big", "small"), List.of(oc.pop_string(), oc.pop_string()));
		assertEquals(List.of(10, 20), List.of(oc.pop_int(), oc.pop_int()));
		assertTrue(oc.pop_boolean());
		assertEquals(List.of(1, 101), List.of(oc.pop_int(), oc.pop_int()));
		assertEquals(2, oc.pop_int());
		assertEquals(List.of(3), ints(oc, 1));
		// Row 2's empty map and set are only a zero count, and ints pops nothing more for them.
		assertEquals(List.of(), ints(oc, 2));
		assertEquals(List.of(), ints(oc, 1));
		assertEquals(List.of(50, 60), List.of(oc.pop_int(), oc.pop_int()));
		assertFalse(oc.pop_boolean());
		assertEquals(List.of(-1, 102), List.of(oc.pop_int(), oc.pop_int()));
		assertTrue(oc.is_empty());

		// Each client Item row is id, name, quality as an int, and then icon, with no price; the
		// loop collects icons by id from both source files.
		Map<Integer, String> icons = new HashMap<>();
		for (oc = octets("coc/cfg.Item.oc"); !oc.is_empty();) {
			int id = oc.pop_int();
			oc.pop_string();
			oc.pop_int();
			icons.put(id, oc.pop_string());
		}
		assertEquals(Map.of(1, "sword.png", 2, "shield.png", 3, "potion.png"), icons);
		// A const missing from the sheet is written with its default, in the order of Consts.cs.
		Octets consts = octets("coc/cfg.Consts.oc");
		Map<String, Object> values = new HashMap<>();
		// The regex picks each constant's name and pop type from the generated C#, and then pops
		// an int, a boolean, or anything else as a string.
		Matcher read = Pattern.compile("(\\w+) = oc\\.pop_(\\w+)\\(\\);").matcher(fixture.read("cs/cfg/Consts.cs"));
		while (read.find())
			values.put(read.group(1), switch (read.group(2)) {
				case "int" -> consts.pop_int();
				case "boolean" -> consts.pop_boolean();
				default -> consts.pop_string();
			});
		// The client gets MaxLevel from the sheet, Title at its default, and Debug false; Rate is
		// for the server only and is absent.
		assertEquals(Map.of("MaxLevel", 80, "Title", "hi", "Debug", false), values);
		assertTrue(consts.is_empty());
	}

	@Test
	void outputsTakeTheNewestTimeOfTheirSources() throws Exception {
		// Item's outputs take NEW from Item2.xls, while Monster's and Consts' outputs take OLD,
		// the time of their own sheets.
		assertEquals(NEW, Files.getLastModifiedTime(dir.resolve("server/cfg.Item.xml")));
		assertEquals(NEW, Files.getLastModifiedTime(dir.resolve("coc/cfg.Item.oc")));
		assertEquals(OLD, Files.getLastModifiedTime(dir.resolve("soc/cfg.Monster.oc")));
		assertEquals(OLD, Files.getLastModifiedTime(dir.resolve("client/cfg.Consts.xml")));
	}

	/**
	 * The help flags, no arguments, and -server, -client or -check each given without -excel all
	 * exit with status 1 and print the usage text.
	 */
	@ParameterizedTest
	@ValueSource(strings = { "-h", "-help", "", "-server out meta.xml", "-client out meta.xml", "-check meta.xml" })
	void printsUsageAndFails(String args) throws Exception {
		// "".split(" ") would give one empty argument, so the empty case passes no arguments at
		// all.
		Fixture.Result usage = fixture.run(args.isEmpty() ? new String[0] : args.split(" "));
		assertEquals(1, usage.status());
		assertTrue(usage.out().startsWith("Usage: java -jar eldanix.jar [options] metaFile"), usage.out());
	}

	static void assertHolds(String text, String... parts) {
		for (String part : parts)
			assertTrue(text.contains(part), part);
	}

	/**
	 * Calls the generated static get(int) of a table class by reflection.
	 */
	static Object get(ClassLoader loader, String table, int key) throws Exception {
		return loader.loadClass(table).getMethod("get", int.class).invoke(null, key);
	}

	/**
	 * Reads a public field of a loaded row by reflection.
	 */
	static Object field(Object row, String name) throws Exception {
		return row.getClass().getField(name).get(row);
	}

	/** The rows of an XML output by their first attribute (id or name). */
	static Map<String, Map<String, String>> rows(String file) throws Exception {
		// getElementsByTagName finds row elements at any depth, and a later row with the same id
		// or name replaces an earlier one in the map.
		NodeList rows = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dir.resolve(file).toFile())
				.getElementsByTagName("row");
		Map<String, Map<String, String>> all = new HashMap<>();
		for (int i = 0; i < rows.getLength(); i++) {
			Element row = (Element) rows.item(i);
			Map<String, String> attrs = new HashMap<>();
			for (int a = 0; a < row.getAttributes().getLength(); a++)
				attrs.put(row.getAttributes().item(a).getNodeName(), row.getAttributes().item(a).getNodeValue());
			all.put(row.hasAttribute("id") ? row.getAttribute("id") : row.getAttribute("name"), attrs);
		}
		return all;
	}

	static Octets octets(String file) throws Exception {
		byte[] bytes = Files.readAllBytes(dir.resolve(file));
		// Builds an Octets over the file's bytes, with the whole length as content, ready to pop.
		return new Octets(bytes, bytes.length);
	}

	/** A collection as the C# reads it: a count, then that many entries of perEntry ints. */
	static List<Integer> ints(Octets oc, int perEntry) {
		int count = oc.pop_int();
		// perEntry is 1 for lists and sets and 2 for maps; the count is widened to long before the
		// multiply, so a map with count 2 pops 4 ints.
		return Stream.generate(oc::pop_int).limit((long) count * perEntry).collect(Collectors.toList());
	}
}
