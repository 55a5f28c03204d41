package org.selvinex.magellan.asm;

/**
 * A packet as SimpleTest sees it: the source and destination addresses.
 */
public class Packet {
	public String src;
	public String dst;

	public Packet(String src, String dst) {
		this.src = src;
		this.dst = dst;
	}
}
