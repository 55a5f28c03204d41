package org.selvinex.magellan.dataflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Marks the boundary nodes of each partition region and exports per-instruction maps keyed by
 * generateInsNum.
 */
public class RegionUtil {

	/**
	 * Region type codes, used as the values of getLineNum2RegionType.
	 */
	public static final int isOnlyInput = 0;
	public static final int isOnlyOutput = 1;
	public static final int isInputAndOutput = 2;
	public static final int notInputNotOutput = 3;

	// use the RegionId and information in the DFGraph to identify each region is
	// input region or output region
	private static boolean isInputOfRegion(DFNode currentNode, ArrayList<DFNode> region, DFGraph graph) {
		// Step 1: reverse the graph and find the in nodes of current nodes
		Set<DFNode> inNodes = new HashSet<DFNode>();
		// Predecessors are found by scanning every edge and comparing ids; a node with no
		// predecessors is never an input.
		for (Map.Entry<DFNode, Set<DFNode>> entry : graph.outNodes.entrySet()) {
			for (DFNode node : entry.getValue()) {
				if (node.id == currentNode.id) {
					inNodes.add(entry.getKey());
				}
			}
		}
		// Step 2: if any of the in nodes is not the current region, return true
		for (DFNode inNode : inNodes) {
			if (!region.contains(inNode)) {
				return true;
			}
		}

		// Step 3: if the in nodes of current nodes are all in the current region,
		// return false
		return false;
	}

	/**
	 * Every node passed here must be a key of graph.outNodes, otherwise get returns null and
	 * isEmpty throws.
	 */
	private static boolean isOutputOfRegion(DFNode currentNode, ArrayList<DFNode> region, DFGraph graph) {
		// Step 1: find the out Nodes
		Set<DFNode> outNodes = graph.outNodes.get(currentNode);
		// Step 2: if out nodes is empty, return true
		if (outNodes.isEmpty()) {
			// A sink node with no successors is always an output of its region.
			return true;
		}
		// Step 3: if any of the out nodes is not the current region, return true
		for (DFNode outNode : outNodes) {
			if (!region.contains(outNode)) {
				return true;
			}
		}
		// Step 4: if the out nodes are all in the current region, return false
		return false;
	}

	/**
	 * A region's id is its position in the list, and every node of the region gets it. Must run
	 * before the getLineNum2* methods, which read these flags.
	 */
	public static void setRegionId(ArrayList<ArrayList<DFNode>> regions, DFGraph graph) {
		int regionId = 0;
		for (ArrayList<DFNode> region : regions) {
			for (DFNode node : region) {
				node.region = regionId;
				if (isInputOfRegion(node, region, graph)) {
					node.isInputNode = true;
				}
				if (isOutputOfRegion(node, region, graph)) {
					node.isOutputNode = true;
				}
			}
			regionId++;
		}
	}

	/**
	 * Nodes sharing a generateInsNum overwrite each other here and in the other maps; which one
	 * wins follows HashMap iteration order.
	 */
	public static Map<Integer, Integer> getLineNum2RegionType(DFGraph graph) {
		Map<Integer, Integer> lineNum2RegionType = new HashMap<Integer, Integer>();
		for (Map.Entry<DFNode, Set<DFNode>> entry : graph.outNodes.entrySet()) {
			if (entry.getKey().isInputNode) {
				if (entry.getKey().isOutputNode) {
					lineNum2RegionType.put(entry.getKey().generateInsNum, isInputAndOutput);
				} else {
					lineNum2RegionType.put(entry.getKey().generateInsNum, isOnlyInput);
				}
			} else {
				if (entry.getKey().isOutputNode) {
					lineNum2RegionType.put(entry.getKey().generateInsNum, isOnlyOutput);
				} else {
					lineNum2RegionType.put(entry.getKey().generateInsNum, notInputNotOutput);
				}
			}
		}
		return lineNum2RegionType;
	}

	public static Map<Integer, Integer> getLineNum2RegionId(DFGraph graph) {
		Map<Integer, Integer> lineNum2RegionId = new HashMap<Integer, Integer>();
		for (Map.Entry<DFNode, Set<DFNode>> entry : graph.outNodes.entrySet()) {
			// Only the input and output nodes of a region, the ones MapExplorer prints, are kept.
			if (entry.getKey().isInputNode || entry.getKey().isOutputNode) {
				lineNum2RegionId.put(entry.getKey().generateInsNum, entry.getKey().region);
			}
		}
		return lineNum2RegionId;
	}

	public static Map<Integer, Set<Integer>> getLineNum2ExternalLocalVariables(DFGraph graph) {
		// For each entry in lineNum and its value, the value is the set of the external
		// local variables not belonging to its own region
		// external local variables denotes the constant, Map, or field which might be
		// overwritten by the region
		// We only calculate the ELV for the region which is input and output at the
		// same time
		Map<Integer, Set<Integer>> lineNum2ELVs = new HashMap<Integer, Set<Integer>>();

		// Maps each node to its predecessors, the reverse of outNodes.
		Map<DFNode, Set<DFNode>> invertedGraph = new HashMap<DFNode, Set<DFNode>>();
		// Step 1: find the In Nodes of each node
		for (Map.Entry<DFNode, Set<DFNode>> entry : graph.outNodes.entrySet()) {
			DFNode srcNode = entry.getKey();
			Set<DFNode> dstNodes = entry.getValue();
			for (DFNode node : dstNodes) {
				if (!invertedGraph.containsKey(node)) {
					Set<DFNode> valueNodes = new HashSet<DFNode>();
					valueNodes.add(srcNode);
					invertedGraph.put(node, valueNodes);
				} else {
					Set<DFNode> valueNodes = invertedGraph.get(node);
					valueNodes.add(srcNode);
				}
			}
		}

		// add nodes which doesnot have In Nodes to the invertedGraph
		for (Map.Entry<DFNode, Set<DFNode>> entry : graph.outNodes.entrySet()) {
			DFNode node = entry.getKey();
			// Source nodes get an empty set so the lookup in step 2 never returns null.
			if (!invertedGraph.containsKey(node)) {
				invertedGraph.put(node, new HashSet<>());
			}
		}

		// Step 2: find the InNodes which belong to other regions
		for (Map.Entry<DFNode, Set<DFNode>> entry : graph.outNodes.entrySet()) {
			// Only nodes that are both input and output get an entry; all others are absent, not
			// mapped to an empty set.
			if (!entry.getKey().isInputNode || !entry.getKey().isOutputNode) {
				continue;
			}
			for (DFNode node : invertedGraph.get(entry.getKey())) {
				// Same-region predecessors are skipped; each predecessor from another region
				// contributes its localVariableIndex.
				if (node.region == entry.getKey().region) {
					continue;
				} else {
					if (lineNum2ELVs.containsKey(entry.getKey().generateInsNum)) {
						System.out.println("may be null: " + entry.getKey().id);
						Set<Integer> temp = lineNum2ELVs.get(entry.getKey().generateInsNum);
						temp.add(node.localVariableIndex);
						lineNum2ELVs.put(entry.getKey().generateInsNum, temp);
					} else {
						Set<Integer> temp = new HashSet<Integer>();
						temp.add(node.localVariableIndex);
						lineNum2ELVs.put(entry.getKey().generateInsNum, temp);
					}

				}
			}
		}
		return lineNum2ELVs;
	}

	public static Map<Integer, Integer> getLineNum2NodeId(DFGraph graph) {
		Map<Integer, Integer> lineNum2NodeId = new HashMap<>();
		for (Map.Entry<DFNode, Set<DFNode>> entry : graph.outNodes.entrySet()) {
			DFNode node = entry.getKey();
			lineNum2NodeId.put(node.generateInsNum, node.id);
		}
		return lineNum2NodeId;
	}

	public static Map<Integer, Integer> getVarLoc2NodeId(DFGraph graph) {
		Map<Integer, Integer> varLoc2NodeId = new HashMap<>();
		for (Map.Entry<DFNode, Set<DFNode>> entry : graph.outNodes.entrySet()) {
			DFNode node = entry.getKey();
			// Keyed by local slot; nodes tagged with the same slot overwrite each other.
			varLoc2NodeId.put(node.localVariableIndex, node.id);
		}
		return varLoc2NodeId;
	}

}
