/*
 * Holds a data-flow graph as a map from each node to that node's own outNodes set, plus a root and
 * a set of guards. Graphs grow through extendRoot, which puts a new node above the current root,
 * and through addDFGraph, which links another graph's root to this root and merges that graph's
 * map in. Because map values are the nodes' own sets, adding an edge in either place changes both.
 */
package org.selvinex.magellan.dataflow;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DFGraph {
	private DFNode root;
	public Map<DFNode, Set<DFNode>> outNodes;
	private Set<Guard> guards;
	
	public DFGraph() {
		outNodes = new HashMap<DFNode, Set<DFNode>>();
		guards = new HashSet<Guard>();
	}
	
	public void addGuards(Set<Guard> guards) {
		this.guards = guards;
	}
	
	/**
	 * Only the first node added becomes root and enters the map; later calls do nothing.
	 */
	public void addDFNode(DFNode node) {
		if(root == null) {
			root = node;
			outNodes.put(node, node.outNodes);
			return;
		}

	}
	
	public void addDFGraph(DFGraph graph) {
		DFNode inRoot = graph.getRoot();
		inRoot.outNodes.add(root);
		mergeMaps(graph.outNodes);
	}
	
	private void mergeMaps(Map<DFNode, Set<DFNode>> nodes) {
		Map<DFNode, Set<DFNode>> targetMap = this.outNodes;
		for(Map.Entry<DFNode, Set<DFNode>> entry : nodes.entrySet()) {
			DFNode keyNode = entry.getKey();
			Set<DFNode> valueNodes = entry.getValue();
			if(targetMap.containsKey(keyNode)) {
				// Adds into the existing set, which is the key node's own outNodes set.
				targetMap.get(keyNode).addAll(valueNodes);
			}
			else {
				targetMap.put(keyNode, valueNodes);
			}
		}
	}
	
	public void extendRoot(DFNode root) {
		this.root.outNodes.add(root);
		this.root = root;
		this.outNodes.put(root, root.outNodes);
	}
	
	public DFNode getRoot() {
		return root;
	}
	
	public void display() {
		System.out.println("outNodes:");
		for(Map.Entry<DFNode, Set<DFNode>> entry : outNodes.entrySet()) {
			System.out.println("key: " + entry.getKey().id + ", type: " + entry.getKey().getType());
			for (DFNode node : entry.getValue()) {
				System.out.println("value: " + node.id + ", type: " + node.getType() +
						", lineNum: " + node.generateInsNum 
						+ ", isCompact: " +node.isCompactStat);
			}
		}

	}
	
	/**
	 * Shares the source's map and guard set rather than copying them.
	 */
	public void clone(DFGraph graph) {
		this.root = graph.getRoot();
		this.outNodes = graph.outNodes;
		this.guards = graph.guards;
	}
}
