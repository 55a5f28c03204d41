/*
 * Rewrites a compiled handler class with SimulateStack.main and writes the result into a temporary
 * directory. It then loads the rewritten class in a class loader of its own, runs its main and
 * checks the printed dump. The tests split each dump on "round: 0" lines and expect one round per
 * table entry. Inside a round, "regionId:" lines open blocks, and each "out:" line is followed by
 * a "nodeId:" line and then the value.
 */
package org.selvinex.magellan.asm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.selvinex.magellan.dataflow.DescriptorAnalyzer;
import org.selvinex.magellan.dataflow.Output;
import org.selvinex.magellan.dataflow.SimulateStack;

/**
 * Rewrites compiled classes with SimulateStack and runs what it writes in a class loader of its own.
 */
public class InstrumentTest {

	/** the entries and the packet source that SimpleTest.main uses */
	static final Map<String, String> MAC_TABLE = Map.of("00:00:00:00:00:01", "1", "00:00:00:00:00:02", "2",
			"00:00:00:00:00:03", "3");
	/**
	 * TaggedPort.main reads these constants too, so its dump can be checked against them directly.
	 */
	static final String SRC = "00:00:00:00:00:09";

	/**
	 * JUnit supplies a fresh directory for each test, and rewritten class files are placed there
	 * under their package path.
	 */
	@TempDir
	Path out;

	/**
	 * The directory or jar the class was loaded from; going through a URI turns escaped characters
	 * back into a usable path.
	 */
	private static Path location(Class<?> type) throws Exception {
		return Paths.get(type.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	/**
	 * Passes the table count to SimulateStack.main as its fourth argument and captures what it
	 * prints, so only the rewritten main's output is returned.
	 */
	private String instrumentAndRun(Class<?> type, int tables) throws Exception {
		String className = type.getName();
		Path classes = location(type);
		String file = className.replace('.', '/') + ".class";
		// The package directories must exist before the rewritten class file is written under
		// them.
		Files.createDirectories(out.resolve(file).getParent());
		Output.of(() -> SimulateStack.main(new String[] { "-", classes.resolve(file).toString(),
				out.resolve(file).toString(), String.valueOf(tables) }));
		// The rewritten copy is found first because out comes first. The other two URLs supply the
		// remaining classes, such as Packet and SimpleTest for TaggedPort. With a null parent only
		// the bootstrap loader is asked, so the original class from the test class path cannot
		// shadow the rewritten one.
		try (URLClassLoader loader = new URLClassLoader(
				new URL[] { out.toUri().toURL(), classes.toUri().toURL(), location(SimpleTest.class).toUri().toURL() },
				null)) {
			Method main = loader.loadClass(className).getMethod("main", String[].class);
			// The cast to Object passes the empty array as main's single argument rather than
			// spreading it as varargs.
			return Output.of(() -> main.invoke(null, (Object) new String[0]));
		}
	}

	@Test
	public void twoTablesPrintTheLookupAndTheCallForEachEntry() throws Exception {
		// The -1 limit keeps trailing empty pieces. rounds[0] is the text before the first round,
		// and it must be empty.
		String[] rounds = instrumentAndRun(SimpleTest.class, 2).split("round: 0\n", -1);
		assertEquals("", rounds[0]);
		assertEquals(MAC_TABLE.size(), rounds.length - 1);
		Set<String> keys = new HashSet<>();
		for (int r = 1; r < rounds.length; r++) {
			List<String> lines = Arrays.asList(rounds[r].split("\n"));
			// "regionId: 1" separates the lookup block from the call block. The lookup block
			// reads: regionId, key, out:, nodeId, port.
			int second = lines.indexOf("regionId: 1");
			List<String> lookup = lines.subList(0, second);
			List<String> call = lines.subList(second, lines.size());
			String key = lookup.get(1);
			keys.add(key);
			assertEquals("regionId: 0", lookup.get(0));
			assertEquals("out:", lookup.get(2));
			assertTrue(lookup.get(3).startsWith("nodeId: "), lookup.get(3));
			String port = lookup.get(4);
			assertEquals(MAC_TABLE.get(key), port);
			assertTrue(call.contains(SRC), call.toString());
			int output = call.indexOf("out:");
			assertTrue(call.get(output + 1).startsWith("nodeId: "), call.toString());
			// For example, key "00:00:00:00:00:02" gives port "2", and the call's output is then
			// "00:00:00:00:00:09>2".
			assertEquals(new SimpleTest().forward(SRC, port), call.get(output + 2));
		}
		// With three rounds and three distinct keys, every table entry appears in exactly one
		// round.
		assertEquals(MAC_TABLE.keySet(), keys);
	}

	@Test
	public void oneTablePutsEveryBlockInRegionZero() throws Exception {
		String dump = instrumentAndRun(SimpleTest.class, 1);
		assertEquals(MAC_TABLE.size(), dump.split("round: 0\n", -1).length - 1);
		assertTrue(dump.contains("regionId: 0\n"), dump);
		// Once every "regionId: 0" line is removed, no other region label may remain.
		assertFalse(dump.replace("regionId: 0\n", "").contains("regionId"), dump);
	}

	@Test
	public void valueUsedAgainAfterItsPrintAndStaticLastCall() throws Exception {
		for (int tables = 1; tables <= 2; tables++) {
			String dump = instrumentAndRun(TaggedPort.class, tables);
			assertEquals(MAC_TABLE.size(), dump.split("round: 0\n", -1).length - 1, dump);
			for (String port : MAC_TABLE.values()) {
				// Port "2" gives tagged "2" followed by SRC, and that value must stand alone on a
				// line of the dump.
				String tagged = port.concat(SRC);
				assertTrue(dump.contains("\n" + tagged + "\n"), dump);
				String output = "out:\nnodeId: \\d+\n" + Pattern.quote(TaggedPort.join(SRC, tagged)) + "\n";
				assertTrue(Pattern.compile(output).matcher(dump).find(), dump);
			}
		}
	}

	@Test
	public void classWithoutTheMethodIsWrittenBackAndRunsAsBefore() throws Exception {
		// The class rewritten from DescriptorAnalyzer must print exactly what the original prints.
		String before = Output.of(() -> DescriptorAnalyzer.main(new String[0]));
		assertEquals(before, instrumentAndRun(DescriptorAnalyzer.class, 2));
	}
}
