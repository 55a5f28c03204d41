package org.selvinex.magellan.dataflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class PartitionerTest {

	@Test
	public void demoSplitsSixNodeGraphForTwoTables() throws Exception {
		String out = Output.of(() -> Partitioner.main(new String[0]));
		Set<Set<String>> regions = new HashSet<>();
		for (String block : out.split("Get region:")) {
			Set<String> region = new HashSet<>();
			for (String line : block.trim().split("\n")) {
				if (!line.isEmpty()) {
					region.add(line.trim());
				}
			}
			if (!region.isEmpty()) {
				regions.add(region);
			}
		}
		assertEquals(Set.of(Set.of("node 2", "node 4"), Set.of("node 3", "node 5")), regions);
	}
}
