package org.selvinex.magellan.asm;

/**
 * A handler for InstrumentTest: the looked-up port is used by a call before the last one, and the
 * last call is static.
 */
public class TaggedPort extends SimpleTest {

	@Override
	public String onPacketWithTable(Packet pkt) {
		String src = pkt.src;
		String dst = pkt.dst;
		String port = macTable.get(dst);
		String tagged = port.concat(src);
		return join(src, tagged);
	}

	static String join(String src, String port) {
		return src + ">" + port;
	}

	public static void main(String[] args) {
		TaggedPort handler = new TaggedPort();
		handler.macTable.putAll(InstrumentTest.MAC_TABLE);
		handler.onPacketWithTable(new Packet(InstrumentTest.SRC, "00:00:00:00:00:02"));
	}
}
