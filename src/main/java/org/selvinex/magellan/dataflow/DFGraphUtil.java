/*
 * Builds one-node graphs for a this reference or a parameter, and merges a list of graphs under a
 * fresh root.
 */
package org.selvinex.magellan.dataflow;

import java.util.List;

public class DFGraphUtil {
	public static DFGraph generateThisDFGraph() {
		DFGraph thisGraph = new DFGraph();
		DFNode thisNode = new DFNode(false, true, false);
		thisGraph.addDFNode(thisNode);
		
		return thisGraph;
	}
	
	public static DFGraph generateParaDFGraph() {
		DFGraph paraGraph = new DFGraph();
		DFNode paraNode = new DFNode(false, false, true);
		paraGraph.addDFNode(paraNode);
		return paraGraph;
	}
	
	public static DFGraph merge(List<DFGraph> graphs) {
		if(graphs.size() == 0) {
			return null;
		}
		DFNode newRoot = new DFNode(false, false, false);
		DFGraph newGraph = new DFGraph();
		DFGraph firstGraph = graphs.get(0);
		// The merged graph shares the first graph's map, so that graph is changed too; an empty
		// list gives null.
		newGraph.clone(firstGraph);
		newGraph.extendRoot(newRoot);
		for(int i = 1; i < graphs.size(); i++) {
			DFGraph graph = graphs.get(i);
			newGraph.addDFGraph(graph);
		}

		return newGraph;
	}
}
