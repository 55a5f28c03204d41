package org.selvinex.magellan.dataflow;

/**
 * A method with a loop, for PreWork.deleteLoop: slots 1 s, 2 n, 3 r, 4 last, 5 i.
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
}
