package org.selvinex.magellan.populater;

import java.util.HashSet;
import java.util.Set;

/**
 * flow rule item
 * */
public class Rule {
	/**
	 * computeRuleAndAddToTables fills both with the matches of the regions of one id.
	 */
	Set<Match> inputs;
	Set<Match> outputs;
	
	public Rule() {
		super();
		inputs = new HashSet<>();
		outputs = new HashSet<>();
	}

	/**
	 * HashSet order is unspecified, so print order may vary.
	 */
	public void display() {
		System.out.println("inputs");
		for(Match m:inputs) {
			System.out.println("id: " + m.id);
			System.out.println("value: " + m.value);
		}
		System.out.println("outputs");
		for(Match m:outputs) {
			System.out.println("id: " + m.id);
			System.out.println("value: " + m.value);
		}
	}
}
