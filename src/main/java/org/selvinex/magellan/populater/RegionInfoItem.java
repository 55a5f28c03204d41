/*
 * Holds one parsed region's id and its input and output matches, merged per id into a Rule.
 */
package org.selvinex.magellan.populater;

import java.util.HashSet;
import java.util.Set;

/**
 * region information
 * */
public class RegionInfoItem {
	String regionId;
	Set<Match> inputs;
	Set<Match> outputs;
	
	public RegionInfoItem() {
		super();
		inputs = new HashSet<>();
		outputs = new HashSet<>();
	}
}
