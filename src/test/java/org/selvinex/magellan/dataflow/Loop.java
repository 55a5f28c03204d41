package org.selvinex.magellan.dataflow;

/**
 * Methods with a loop, for PreWork.deleteLoop. repeat: slots 1 s, 2 n, 3 r, 4 last, 5 i; skip,
 * whose continue jumps back to the loop head too: slots 1 s, 2 n, 3 r, 4 i.
 */
public class Loop {

	public String repeat(String s, int n) {
		String r = s;
		String last = s;
		for (int i = 0; i < n; i++) {
			last = r;
			r = r.concat(s);
		}
		return r.concat(last);
	}

	public String skip(String s, int n) {
		String r = s;
		int i = 0;
		while (i < n) {
			i++;
			if (i == 2) {
				continue;
			}
			r = r.concat(s);
		}
		return r;
	}
}
