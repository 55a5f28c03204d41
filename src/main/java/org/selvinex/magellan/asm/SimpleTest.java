package org.selvinex.magellan.asm;

import java.util.HashMap;
import java.util.Map;

/**
 * The packet handler that the tool analyses. onPacketWithTable keeps to what SimulateStack models:
 * local loads and stores, field reads, calls and casts, with no branch in it.
 */
public class SimpleTest {

	/**
	 * destination address to output port
	 */
	Map<String, String> macTable = new HashMap<String, String>();

	public String onPacketWithTable(Packet pkt) {
		String src = pkt.src;
		String dst = pkt.dst;
		String port = macTable.get(dst);
		// The rewritten method drops this return, so the value must come from a call on locals.
		return forward(src, port);
	}

	String forward(String src, String port) {
		return src + ">" + port;
	}

	/**
	 * Prints nothing itself, so that the rewritten class prints exactly the dump.
	 */
	public static void main(String[] args) {
		SimpleTest st = new SimpleTest();
		st.macTable.put("00:00:00:00:00:01", "1");
		st.macTable.put("00:00:00:00:00:02", "2");
		st.macTable.put("00:00:00:00:00:03", "3");
		st.onPacketWithTable(new Packet("00:00:00:00:00:09", "00:00:00:00:00:02"));
	}
}
