/*
 * A branch condition keyed by a label; canReduce is true for two guards with the same label and
 * opposite branch.
 */
package org.selvinex.magellan.dataflow;

public class Guard {
	boolean branch;
	String label;
	
	public Guard(String label) {
		this.label = label;
	}
	
	public Guard generateCounterGuard() {
		Guard g = new Guard(this.label);
		g.branch = !this.branch;
		return g;
	}
	
	public boolean canReduce(Guard g) {
		if(g.label.equals(this.label) && g.branch ^ this.branch)
			return true;
		else
			return false;
	}
	
	
}
