/*
 * Checks Partitioner's demo split, then the estimates and the single region for a five-node graph
 * built here.
 */
package org.selvinex.magellan.dataflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class PartitionerTest {

	@Test
	public void demoSplitsSixNodeGraphForTwoTables() throws Exception {
		// The demo output is cut at each "Get region:", and every block becomes a set of trimmed,
		// non-empty lines.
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

	/*
	 * sources a and b; a -> compact c -> d <- b, and a -> guard e
	 */
	Partitioner partitioner = new Partitioner();
	DFNode a = new DFNode(false, false, false), b = new DFNode(false, false, false),
			c = new DFNode(false, false, false), d = new DFNode(false, false, false),
			e = new DFNode(false, false, false);

	/**
	 * Sets the node flags and edges, then maps each node to its own out set before partitioning.
	 */
	private ArrayList<ArrayList<DFNode>> partition(int tables) {
		c.isCompactStat = true;
		e.isGuard = true;
		a.addOutNode(c);
		c.addOutNode(d);
		b.addOutNode(d);
		a.addOutNode(e);
		Map<DFNode, Set<DFNode>> graph = new HashMap<>();
		for (DFNode node : new DFNode[] { a, b, c, d, e }) {
			graph.put(node, node.outNodes);
		}
		return partitioner.partition(graph, tables);
	}

	@Test
	public void compactAndGuardEstimatesAreCapped() {
		partition(2);
		// With two tables the compact node's estimate is 500 and the guard's is 2.
		assertEquals(500, partitioner.estimate.get(c));
		assertEquals(2, partitioner.estimate.get(e));
	}

	@Test
	public void oneTableGivesOneRegionWithoutTheSources() {
		ArrayList<ArrayList<DFNode>> regions = partition(1);
		assertEquals(1, regions.size());
		// With one table, the region holds c, d and e, and the sources a and b are left out.
		assertEquals(Set.of(c, d, e), new HashSet<>(regions.get(0)));
	}
}
