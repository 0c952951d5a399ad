/*
 * Tests Conf on files written into a temporary folder. It covers keys before any [group] and
 * inside groups, trimmed keys and values, skipped comment and blank lines, and the typed getters
 * with and without a default. It also checks that malformed lines and repeated keys stop loading.
 */
package common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ConfTest {
	@TempDir
	Path dir;

	/**
	 * Every call rewrites the same a.conf, and Files.writeString returns its path for Conf to
	 * read.
	 */
	Conf load(String text) throws Exception {
		return new Conf(Files.writeString(dir.resolve("a.conf"), text).toString());
	}

	@Test
	void readsGroupsAndSkipsComments() throws Exception {
		// The indented port and the spaces around '=' are trimmed, and the "# port = 1" line is
		// ignored, so db.port stays 3306; name comes before any group and is read with the
		// one-argument getter.
		Conf conf = load("# top\nname = server one\n\n[db]\n  port = 3306\n# port = 1\nrate=0.5\nbig = 12345678901\non = TRUE\n[cache]\nport = 6379\n");
		assertEquals("server one", conf.getProperty("name"));
		assertEquals(3306, conf.getIntProperty("db", "port"));
		assertEquals(6379, conf.getIntProperty("cache", "port"));
		assertEquals(0.5f, conf.getFloatProperty("db", "rate"));
		assertEquals(12345678901L, conf.getLongProperty("db", "big"));
		assertTrue(conf.getBooleanProperty("db", "on"));
		// A key from another group, or a group that does not exist, gives null, and the int getter
		// without a default throws NumberFormatException on a missing key.
		assertNull(conf.getProperty("db", "name"));
		assertNull(conf.getProperty("none", "port"));
		assertThrows(NumberFormatException.class, () -> conf.getIntProperty("db", "missing"));
	}

	@Test
	void givesTheDefaultForAMissingKey() throws Exception {
		Conf conf = load("[db]\nport = x\non = false\n");
		// port holds "x", yet the int getter returns the default 7, so text that does not parse
		// falls back like a missing key.
		assertEquals(7, conf.getIntProperty("db", "port", 7));
		assertEquals(8L, conf.getLongProperty("db", "missing", 8L));
		assertEquals(1.5f, conf.getFloatProperty("db", "missing", 1.5f));
		assertTrue(conf.getBooleanProperty("db", "missing", true));
		// on = false is present, so its false wins over the default true.
		assertFalse(conf.getBooleanProperty("db", "on", true));
	}

	@ParameterizedTest
	@ValueSource(strings = { "name\n", "name =\n", "= 1\n", "a = 1\na = 2\n", "[g]\na = 1\na = 2\n" })
	void rejectsMalformedAndDuplicatedLines(String text) {
		// The texts are a line with no '=', an empty value, an empty key, and a key repeated at
		// top level or within one group; loading any of them must throw.
		assertThrows(RuntimeException.class, () -> load(text));
	}
}
