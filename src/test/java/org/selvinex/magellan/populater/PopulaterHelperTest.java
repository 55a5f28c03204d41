/*
 * Writes a dump to the fixed result path, runs PopulaterHelper.main and parses its printout into a
 * map from table name to rules. Each rule is a set of "inputs id = value" and "outputs id = value"
 * strings. Tables are named by their "regionId:" line. The cases cover repeated rounds, a stray
 * line before any round, a nested round that repeats, and an outer round that repeats.
 */
package org.selvinex.magellan.populater;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.selvinex.magellan.dataflow.Output;

/**
 * Runs PopulaterHelper.main on dumps written to the path it reads; a dump already there is put
 * back after each case.
 */
public class PopulaterHelperTest {

	/**
	 * The path is relative, so it resolves against the working directory.
	 */
	static final Path RESULT = Paths.get("src/main/java/org/selvinex/magellan/asm/result");
	byte[] kept;

	@BeforeEach
	public void keep() throws Exception {
		// kept stays null when no dump existed before the test, and restore then deletes the file.
		kept = Files.exists(RESULT) ? Files.readAllBytes(RESULT) : null;
	}

	@AfterEach
	public void restore() throws Exception {
		if (kept == null) {
			Files.deleteIfExists(RESULT);
		} else {
			Files.write(RESULT, kept);
		}
	}

	/**
	 * Table name to its rules, each rule as its "inputs id = value" and "outputs id = value" lines.
	 */
	private Map<String, List<Set<String>>> populate(String... dump) throws Exception {
		// Writes each dump entry as a line ending in the line separator.
		Files.write(RESULT, Arrays.asList(dump));
		String[] lines = Output.of(() -> PopulaterHelper.main(new String[0])).split("\n");
		Map<String, List<Set<String>>> tables = new TreeMap<>();
		// The parser depends on the printed order: a table line comes before its rules, and a side
		// line comes before its ids. Each value line directly follows its id line and is consumed
		// with ++i.
		List<Set<String>> rules = null;
		String side = null;
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].startsWith("table: ")) {
				rules = new ArrayList<>();
				tables.put(lines[i].substring("table: ".length()), rules);
			} else if (lines[i].equals("rule: ")) {
				rules.add(new HashSet<>());
			} else if (lines[i].equals("inputs") || lines[i].equals("outputs")) {
				side = lines[i];
			} else if (lines[i].startsWith("id: ")) {
				String id = lines[i].substring("id: ".length());
				String value = lines[++i].substring("value: ".length());
				// For example, side "inputs", id "nodeId: 2" and value "src" give "inputs nodeId:
				// 2 = src".
				rules.get(rules.size() - 1).add(side + " " + id + " = " + value);
			}
		}
		return tables;
	}

	/**
	 * One round's dump: region 0 looks up the key into port under nodeId 5, and region 1 turns
	 * input nodeId 2 "src" into output nodeId 6 "src>port".
	 */
	private static String[] round(String round, String key, String port) {
		return new String[] { round, "regionId: 0", key, "out:", "nodeId: 5", port, "regionId: 1", "nodeId: 2",
				"src", "out:", "nodeId: 6", "src>" + port };
	}

	private static Set<String> rule(String... lines) {
		return new HashSet<>(Arrays.asList(lines));
	}

	@Test
	public void everyRoundBecomesOneRulePerRegion() throws Exception {
		List<String> dump = new ArrayList<>();
		for (String k : new String[] { "1", "2", "3" }) {
			dump.addAll(Arrays.asList(round("round: 0", "mac" + k, k)));
		}
		Map<String, List<Set<String>>> tables = populate(dump.toArray(new String[0]));
		assertEquals(Set.of("regionId: 0", "regionId: 1"), tables.keySet());
		Set<Set<String>> lookups = new HashSet<>();
		Set<Set<String>> calls = new HashSet<>();
		for (String k : new String[] { "1", "2", "3" }) {
			// The region's first line after its label becomes a "packet attribute" input.
			lookups.add(rule("inputs packet attribute = mac" + k, "outputs nodeId: 5 = " + k));
			calls.add(rule("inputs nodeId: 2 = src", "outputs nodeId: 6 = src>" + k));
		}
		// Three rounds give three rules in each region.
		assertEquals(3, tables.get("regionId: 0").size());
		assertEquals(lookups, new HashSet<>(tables.get("regionId: 0")));
		assertEquals(3, tables.get("regionId: 1").size());
		assertEquals(calls, new HashSet<>(tables.get("regionId: 1")));
	}

	@Test
	public void lineOutsideAnyRoundOrRegionIsSkipped() throws Exception {
		// "started" comes before any round or region and produces no rule.
		Map<String, List<Set<String>>> tables = populate("started", "round: 0", "regionId: 0", "mac1", "out:",
				"nodeId: 5", "1");
		assertEquals(Map.of("regionId: 0", List.of(rule("inputs packet attribute = mac1", "outputs nodeId: 5 = 1"))),
				tables);
	}

	@Test
	public void repeatOfNestedRoundExtractsItsRulesOnly() throws Exception {
		// Trace: "regionId: 9" before any round yields pre → p. Round 0 holds region 0, and round
		// 1 appears twice inside it. Each repeat of round 1 gives its own rule in region 1, a and
		// then b.
		Map<String, List<Set<String>>> tables = populate("regionId: 9", "pre", "out:", "nodeId: 1", "p", "round: 0",
				"regionId: 0", "mac1", "out:", "nodeId: 5", "1", "round: 1", "regionId: 1", "nodeId: 5", "1", "out:",
				"nodeId: 6", "a", "round: 1", "regionId: 1", "nodeId: 5", "1", "out:", "nodeId: 6", "b");
		assertEquals(List.of(rule("inputs nodeId: 5 = 1", "outputs nodeId: 6 = a"),
				rule("inputs nodeId: 5 = 1", "outputs nodeId: 6 = b")), tables.get("regionId: 1"));
		// the outer round and the regions before any round close once, at the end
		assertEquals(List.of(rule("inputs packet attribute = mac1", "outputs nodeId: 5 = 1")), tables.get("regionId: 0"));
		assertEquals(List.of(rule("inputs packet attribute = pre", "outputs nodeId: 1 = p")), tables.get("regionId: 9"));
	}

	@Test
	public void repeatOfOuterRoundClosesEveryRoundAboveIt() throws Exception {
		List<String> dump = new ArrayList<>();
		for (String k : new String[] { "a", "b" }) {
			for (int r = 0; r < 3; r++) {
				// For k "a" and then "b", rounds 0–2 each hold region r. The second "round: 0"
				// closes all three rounds of a, so each region lists a's rule before b's.
				dump.addAll(List.of("round: " + r, "regionId: " + r, k + r, "out:", "nodeId: " + r, k));
			}
		}
		Map<String, List<Set<String>>> tables = populate(dump.toArray(new String[0]));
		for (int r = 0; r < 3; r++) {
			assertEquals(List.of(rule("inputs packet attribute = a" + r, "outputs nodeId: " + r + " = a"),
					rule("inputs packet attribute = b" + r, "outputs nodeId: " + r + " = b")), tables.get("regionId: " + r));
		}
	}
}
