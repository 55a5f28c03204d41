/*
 * Splits the nodes of a data-flow graph into at most a given number of groups, choosing the split
 * with the lowest estimated cost. partition first builds a predecessor map (ing) and, through
 * calculate, an estimated data size for each node. It then lets enumerate search the candidate
 * groupings recursively, keeping the best one in partition while curPartition holds the grouping
 * being built. A group costs the product of the estimates of its inputs from outside the group,
 * and a grouping costs the sum over its groups.
 */
package org.selvinex.magellan.dataflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Partitioner {

	/**
	 * Maximum number of groups allowed in one grouping.
	 */
	public int table;
	public Map<DFNode, Double> estimate;
	public Map<DFNode, Set<DFNode>> ing;
	/**
	 * partition is the cheapest grouping found so far and stays null until the first candidate is
	 * scored. curPartition is the grouping being built, and enumerate restores it before it
	 * returns.
	 */
	public ArrayList<ArrayList<DFNode>> partition, curPartition;
	
	/**
	 * Example: groups whose outside inputs have estimates {500} and {2, 3} cost 500 + 6 = 506; a
	 * group with no outside input adds 1.
	 */
	double cost(ArrayList<ArrayList<DFNode>> partition) {
		if (partition == null)
			return Double.MAX_VALUE;
		double tot = 0;
		for (ArrayList<DFNode> S : partition) {
			ArrayList<DFNode> input = input(S);
			double size = 1;
			for (DFNode t : input) {
				size *= estimate.get(t);
			}
			tot += size;
		}
		return tot;
	}
	
	/**
	 * True when every predecessor of node is either among the chosen inputs or already taken into
	 * rm, so the node can be computed from them. A node with no predecessors always passes.
	 */
	boolean contain(ArrayList<DFNode> input, ArrayList<DFNode> rm, DFNode node) {
		for (DFNode t : ing.get(node)) {
			if (!input.contains(t) && !rm.contains(t))
				return false;
		}
		return true;
	}
	
	/**
	 * Returns the predecessors of the group's nodes that lie outside the group, each listed once,
	 * in the order first met.
	 */
	ArrayList<DFNode> input(ArrayList<DFNode> rest) {
		ArrayList<DFNode> input = new ArrayList<DFNode>();
		for (DFNode x : rest) {
			for (DFNode t : ing.get(x))
				if (!input.contains(t) && !rest.contains(t))
					input.add(t);
		}
		return input;
	}
	
	/**
	 * Equality as sets: order and repeats do not matter.
	 */
	boolean same(ArrayList<DFNode> x, ArrayList<DFNode> y) {
		for (DFNode t : x)
			if (!y.contains(t))
				return false;
		for (DFNode t : y)
			if (!x.contains(t))
				return false;
		return true;
	}
	
	void enumerate(ArrayList<DFNode> rest) {

		// First scores "rest as one last group" as a finished grouping and keeps it if it is
		// cheaper than the best so far.
		ArrayList<DFNode> tmp = (ArrayList<DFNode>) rest.clone();
		curPartition.add(tmp);
		if (cost(curPartition) < cost(partition))
			partition = (ArrayList<ArrayList<DFNode>>) curPartition.clone();
		
		curPartition.remove(tmp);
		// Splitting further would need at least one group more, so the search stops once that
		// would reach the limit.
		if (curPartition.size() + 1 >= table)
			return;
		
		ArrayList<DFNode> input = input(rest);
		// enumerate every subset $S$ of $input$ except $input$ itself
		for (int u = 0; u < (1 << input.size()) - 1; ++u) {
			int i = u;
			ArrayList<DFNode> S = new ArrayList<DFNode>();
			for (DFNode entry : input) {
				if ((i & 1) == 1)
					S.add(entry);
				i >>= 1;
			}
			
			boolean update = true;
			ArrayList<DFNode> rm = new ArrayList<DFNode>();
			// Grows rm until it stops changing, adding each node of rest whose predecessors all
			// lie in S or rm.
			while (update) {
				update = false;
				for (DFNode entry : rest) {
					if (!rm.contains(entry) && contain(S, rm, entry)) {
						rm.add(entry);
						update = true;
					}
				}
			}
			
			// check
			if (same(S, input(rm))) {
				ArrayList<DFNode> t = new ArrayList<DFNode>();
				for (DFNode x : rest)
					if (!rm.contains(x))
						t.add(x);
				ArrayList<DFNode> p;
				curPartition.add(p = (ArrayList<DFNode>) rm.clone());
				if (rm.size() > 0 && t.size() > 0)
					enumerate(t);
				curPartition.remove(p);
			}
		}
	}
	
	// data size
	void calculate(DFNode x) {
		// Memoized, so each node is computed once and its predecessors are estimated before it.
		if (estimate.containsKey(x))
			return;

		double size = 1;
		for (DFNode t : ing.get(x)) {
			calculate(t);
			size *= estimate.get(t);
		}
		
		// A node with no predecessors starts from Integer.MAX_VALUE. Every node is then divided by
		// 1.5, compact nodes by 4 more with a cap of 500, and guard nodes by 8 more with a cap of
		// 2.
		if (ing.get(x).size() == 0)
			size = Integer.MAX_VALUE;
		size /= 1.5;
		
		if (x.isCompactStat) {
			size /= 4;
			if (size > 500)
				size = 500;
		}
		if (x.isGuard) {
			size /= 8;
			if (size > 2)
				size = 2;
		}
		
		estimate.put(x, size);
	}
	
	public ArrayList<ArrayList<DFNode>> partition(Map<DFNode, Set<DFNode>> graph, int tableConstraint) {

		ing = new HashMap<DFNode, Set<DFNode>>();
		for (DFNode entry : graph.keySet()) {
			ing.put(entry, new HashSet<DFNode>());
		}
		// Every edge target must also be a key of graph, or ing has no set for it.
		for (DFNode entry : graph.keySet()) {
			for (DFNode t : graph.get(entry))
				ing.get(t).add(entry);
		}

		// calculate estimated data size
		estimate = new HashMap<DFNode, Double>();
		for (DFNode entry : graph.keySet()) {
			calculate(entry);
		}

		partition = null;
		table = tableConstraint;
		curPartition = new ArrayList<ArrayList<DFNode>>();

		ArrayList<DFNode> rest = new ArrayList<DFNode>();
		// Only nodes with predecessors are placed into groups; source nodes appear only as group
		// inputs.
		for (DFNode entry : ing.keySet()) {
			if (ing.get(entry).size() != 0)
				rest.add(entry);
		}
		enumerate(rest);
		return partition;
	}
	
	public static void main(String args[]) {
		
		Partitioner partitioner = new Partitioner();
		Map<DFNode, Set<DFNode>> graph = new HashMap<DFNode, Set<DFNode>>();
		ArrayList<DFNode> array = new ArrayList<DFNode>();
		for (int i = 0; i < 6; ++i) {
			DFNode node = new DFNode(false, false, false);
			array.add(node);
			node.id = i;
			node.isGuard = false;
			if (2 <= i && i <= 3)
				node.isCompactStat = true;
			else
				node.isCompactStat = false;
			graph.put(node, new HashSet<DFNode>());
		}
		
		graph.get(array.get(0)).add(array.get(2));
		graph.get(array.get(1)).add(array.get(3));
		graph.get(array.get(2)).add(array.get(3));
		graph.get(array.get(2)).add(array.get(4));
		graph.get(array.get(3)).add(array.get(5));
		graph.get(array.get(4)).add(array.get(5));
		
		// With a limit of 2, the result is either nodes 2 to 5 as one group or two groups that
		// split them.
		ArrayList<ArrayList<DFNode>> partition = partitioner.partition(graph, 2);
		for (ArrayList<DFNode> list : partition) {
			System.out.println("Get region:");
			for (DFNode node : list)
				System.out.println("node " + node.id);
		}
	}

}
