/*
 * Swaps System.out for an in-memory stream while a body runs and returns what it printed.
 */
package org.selvinex.magellan.dataflow;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Captures what a body prints to System.out.
 */
public class Output {

	public interface Body {
		void run() throws Exception;
	}

	public static String of(Body body) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			body.run();
		} finally {
			// Restoring in finally keeps a throwing body from leaving output redirected.
			System.setOut(old);
		}
		return bytes.toString();
	}
}
