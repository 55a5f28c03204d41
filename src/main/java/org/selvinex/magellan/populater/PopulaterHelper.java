package org.selvinex.magellan.populater;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;

/**
 * Parses a line-based dump into rounds and regions, then merges regions by id into rule tables
 * keyed by region id.
 */
public class PopulaterHelper {

	  /**
	   * first current region-relational information
	   * */
	  Map<String, List<RegionInfoItem>> roundId2regions;
	  /**
	   * second round stack
	   * a tiny struct help to track the region-relational information
	   * */
	  Stack<String> roundStack;
	  /**
	   * rule tables
	   * */
	  Map<String, List<Rule>> tables;
	  String currentRoundId;

	  public PopulaterHelper() {
		roundId2regions = new HashMap<>();
		roundStack = new Stack<>();
		tables = new HashMap<>();
	}

	public void display() {
		for (Entry<String, List<Rule>> entry : tables.entrySet()) {
		  System.out.println("table: " + entry.getKey());
		  for(Rule rule: entry.getValue()) {
			  System.out.println("rule: ");
			  rule.display();
		  }
		}
	}

	/**
	   * compute the table item(rule) and add the item(rule) to tables
	   * */
	  public void computeRuleAndAddToTables() {
		  // One merged Rule per region id across the rounds that close: currentRoundId and those
		  // opened after it, or every stored round when it is null; each call appends another Rule
		  // per id to tables, even for ids seen before.
		  Map<String, Rule> region2Rule = new HashMap<>();
		  for (Entry<String, List<RegionInfoItem>> entry: roundId2regions.entrySet()) {
			  if (roundStack.indexOf(entry.getKey()) < roundStack.indexOf(currentRoundId)) {
				  continue;
			  }
			  for(RegionInfoItem regionII: entry.getValue()) {
				  String regionId = regionII.regionId;
				  Set<Match> inputs = regionII.inputs;
				  Set<Match> outputs = regionII.outputs;
				  if(!region2Rule.containsKey(regionId)) {
					  region2Rule.put(regionId, new Rule());
				  }
				  Rule rule = region2Rule.get(regionId);
				  // Copies, so that merging more regions of this id leaves this region's sets as
				  // they are.
				  rule.inputs.addAll(inputs);
				  rule.outputs.addAll(outputs);
			  }
		  }
		  //add to tables
		  for(Entry<String, Rule> entry: region2Rule.entrySet()) {
			  String regionId = entry.getKey();
			  Rule rule = entry.getValue();
			  if(tables.containsKey(regionId)) {
				  List<Rule> rules = tables.get(regionId);
				  rules.add(rule);
				  tables.put(regionId, rules);
			  }
			  else {
				  List<Rule> rules = new ArrayList<>();
				  rules.add(rule);
				  tables.put(regionId, rules);
			  }
		  }
		
	}

	public static void main(String[] args) throws IOException { 
		FileInputStream input = new FileInputStream("src/main/java/org/selvinex/magellan/asm/result");
		BufferedReader br = new BufferedReader(new InputStreamReader(input));  
		PopulaterHelper ph = new PopulaterHelper();
		String txtline = null;
		List<String> tempList = new ArrayList<>();
		while((txtline = br.readLine()) != null) {
			tempList.add(txtline);
		}
		br.close();
		for(int i = 0; i < tempList.size() ;) {
			String line = tempList.get(i);
			// Checked before "region", so a line containing both words is treated as a round
			// marker.
			if(line.contains("round")) {
				// First sighting of a round id opens it; following regions are filed under it.
				if(ph.roundStack.empty() || ! ph.roundStack.contains(line)) {
					ph.roundStack.push(line);
					ph.currentRoundId = line;
				}
				else {
					// Repeat of the innermost round: rules are extracted, but the round stays on
					// the stack.
					if(ph.roundStack.peek().equals(line)) {
						ph.computeRuleAndAddToTables();
						//rules are extracted, clear the roundId2regions
						ph.roundId2regions.remove(line);
					}
					else if(ph.roundStack.contains(line)) {
						//drop the rounds
						//the rule-pair are collected completely, extract and add to tables
						ph.currentRoundId = line;
						ph.computeRuleAndAddToTables();
						//rules are extracted, clear the roundId2regions
						ph.roundId2regions.remove(line);
						//pop the garbage rounds, every one above the repeated round
						while (!ph.roundStack.peek().equals(line)) {
							String popRound = ph.roundStack.pop();
							ph.roundId2regions.remove(popRound);
						}
					}
				}
				i++;
				continue;
			}
			if(line.contains("region")) {
				//parse region. fixme what about the region with same id from different round.
				RegionInfoItem regionII = new RegionInfoItem();
				regionII.regionId = line;
				int k = i+1;
				while(k < tempList.size()) {
					// A "nodeId" line wins over the checks below, and its value must be on the
					// very next line.
					if(tempList.get(k).contains("nodeId")) {
						Match m = new Match();
						m.id = tempList.get(k);
						m.value = tempList.get(k+1);
						regionII.inputs.add(m);
						k = k + 2;
					}
					else if(tempList.get(k).contains("out")) {
						Match m = new Match();
						m.id = tempList.get(k + 1);
						m.value = tempList.get(k + 2);
						regionII.outputs.add(m);
						k = k + 3 ;
					}
					else if(tempList.get(k).contains("region") || tempList.get(k).contains("round")) {
						break;
					}
					else {
						//added source packet-attribute information
						Match m = new Match();
						m.id = "packet attribute";
						m.value = tempList.get(k);
						regionII.inputs.add(m);
						k++;
					}
				}
				// currentRoundId is null until the first round line; HashMap accepts a null key,
				// so such regions are grouped under null.
				if(ph.roundId2regions.containsKey(ph.currentRoundId)) {
					 List<RegionInfoItem> tempRegionIIList = ph.roundId2regions.get(ph.currentRoundId);
					 tempRegionIIList.add(regionII);
					 ph.roundId2regions.put(ph.currentRoundId, tempRegionIIList);
				}
				else {
					List<RegionInfoItem> tempRegionIIList = new ArrayList<>();
					tempRegionIIList.add(regionII);
					ph.roundId2regions.put(ph.currentRoundId, tempRegionIIList);
				}
				// Resumes at the line that ended the block, so that round or region line is parsed
				// next.
				i = k;
				continue;
			}
			//skip lines outside any round or region
			i++;
		}
		// the rounds still open and the regions before any round are never repeated: extract them too
		ph.currentRoundId = null;
		ph.computeRuleAndAddToTables();
		ph.display();
		
	}

}
