/*
 * Holds a pair of ASM labels and an int, roundToShow, with no behaviour.
 */
package org.selvinex.magellan.dataflow;

import org.objectweb.asm.tree.LabelNode;

public class ExplorerBlock {
	
	int roundToShow;
	LabelNode startNode;
	LabelNode endNode;
	

}
