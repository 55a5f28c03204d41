package org.selvinex.magellan.populater;

/**
 * one input or output of a region: where the value comes from and the value
 * */
public class Match {
	String id;
	String value;
}
