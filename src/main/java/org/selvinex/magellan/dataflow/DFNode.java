/*
 * A data-flow graph node with kind flags, an id and a set of out-edges.
 */
package org.selvinex.magellan.dataflow;

import java.util.HashSet;
import java.util.Set;

public class DFNode {
	Set<DFNode> outNodes;
	boolean isConst;
	boolean isThis;
	boolean isParameter;
	int id;
	int region=-1;
	boolean isInputNode;
	boolean isOutputNode;
	static int count = 0;
	boolean isCompactStat;
	int generateInsNum; /* the index of instruction that generate the node*/
	boolean isPacketAttribute;
	String packetAttribute;
	boolean isGuard;
	int localVariableIndex=-1;

	public DFNode(boolean isConst, boolean isThis, boolean isParameter) {
		this.isConst = isConst;
		this.isThis = isThis;
		this.isParameter = isParameter;
		// Ids come from a static counter, so they are unique across all nodes made in the run.
		this.id = count ++;
		this.outNodes = new HashSet<DFNode>();
	}
	
	public void addOutNode(DFNode node) {
		this.outNodes.add(node);
	}
	
	public int getGenerateInsNum() {
		return generateInsNum;
	}

	public void setGenerateInsNum(int generateInsNum) {
		this.generateInsNum = generateInsNum;
	}

	
	
	/**
	 * Flags are checked in the order this, parameter, const; for example, a node with both isThis
	 * and isParameter set reports "this".
	 */
	public String getType() {
		if(isThis)
			return "this";
		else if (isParameter)
			return "para";
		else if(isConst)
			return "const";
		else 
			return "other";
	}
}
