/*
 * Prunes a data-flow graph in three passes over its outNodes map. It first drops entries keyed by
 * a this node. It then keeps only entries whose key is the first parameter node met in map order,
 * or a node reachable from it. Finally it removes parameter-keyed entries after tagging each node
 * they point to as a packet attribute, named by the field instruction that produced it.
 * setInsnList must be called before simplifyGraph, since the last pass indexes the list by each
 * node's generateInsNum.
 */
package org.selvinex.magellan.dataflow;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.FieldInsnNode;

public class AfterWork {

	List<AbstractInsnNode> insnList;
	
	private void removeThis(DFGraph graph) {
		Map<DFNode, Set<DFNode>> temp = new HashMap<DFNode, Set<DFNode>>();
		
		for(Map.Entry<DFNode, Set<DFNode>> entry : graph.outNodes.entrySet()) {
			if(entry.getKey().isThis == true)
				continue;
			temp.put(entry.getKey(), entry.getValue());
		}
		
		// Each pass builds a new map and swaps it in, so nothing is removed from the map being
		// iterated.
		graph.outNodes = temp;
	}
	
	private String getAttributeName(AbstractInsnNode insnNode) {
		FieldInsnNode fieldInsn = (FieldInsnNode)insnNode;
		System.out.println("show get field");
		System.out.println("desc" + fieldInsn.desc);
		System.out.println("name" + fieldInsn.name);
		System.out.println("owner" + fieldInsn.owner);
		System.out.println("toString" + fieldInsn.toString());
		

		return fieldInsn.name;
	}
	
	private void removeParameter(DFGraph graph) {
		Map<DFNode, Set<DFNode>> temp = new HashMap<DFNode, Set<DFNode>>();
		Set<Integer> paraSet = new HashSet<Integer>();
		for(Map.Entry<DFNode, Set<DFNode>> entry : graph.outNodes.entrySet()) {
			if (entry.getKey().isParameter) {
				for(DFNode attriNode : entry.getValue()) {
					int id = attriNode.id;
					paraSet.add(id);
					int lineNum = attriNode.generateInsNum;
					// The instruction at generateInsNum must be a FieldInsnNode, since
					// getAttributeName casts it.
					AbstractInsnNode insnNode = insnList.get(lineNum);
					attriNode.isPacketAttribute = true;
					attriNode.packetAttribute = getAttributeName(insnNode);
				}

			} else {
				temp.put(entry.getKey(), entry.getValue());
			}
		}

		graph.outNodes = temp;
	}
	
	/**
	 * The result includes the node itself; for example, node 3 with childless children 4 and 5
	 * yields {3, 4, 5}.
	 */
	private Set<Integer> getAllChildNodeId(DFNode currentNode) {
		Set<Integer> result = new HashSet<Integer>();
		for (DFNode nn : currentNode.outNodes) {
			result.addAll(getAllChildNodeId(nn));
		}
		result.add(currentNode.id);
		return result;
	}
	
	/*get the ids of the first parameter node and of all nodes reachable from it*/
	private Set<Integer> getAllChildNodeIdOfPktAttribute(DFGraph graph) {

		
		for (Map.Entry<DFNode, Set<DFNode>> entry : graph.outNodes.entrySet()) {
			if (entry.getKey().isParameter) {
				return getAllChildNodeId(entry.getKey());

			}
			
		}
		// Null when no key is a parameter node.
		return null;
	}
	
	private void removeMethodVariables(DFGraph graph) {
		Map<DFNode, Set<DFNode>> temp = new HashMap<DFNode, Set<DFNode>>();
		Set<Integer> idSet = getAllChildNodeIdOfPktAttribute(graph);
		for (Map.Entry<DFNode, Set<DFNode>> entry : graph.outNodes.entrySet()) {
			if (idSet.contains(entry.getKey().id)) {
				temp.put(entry.getKey(), entry.getValue());
			}
		}
		
		graph.outNodes = temp;
		
	}
	
	public void simplifyGraph(DFGraph graph) {
		removeThis(graph);
		// Must run before removeParameter, which deletes the parameter key this pass searches for.
		removeMethodVariables(graph);
		removeParameter(graph);		
	}
	
	public void setInsnList(List<AbstractInsnNode> insnList) {
		this.insnList = insnList;
	}
}
