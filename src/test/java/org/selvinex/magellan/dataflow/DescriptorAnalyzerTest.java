/*
 * Checks DescriptorAnalyzer's demo output and the argument counts it reads from method
 * descriptors.
 */
package org.selvinex.magellan.dataflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class DescriptorAnalyzerTest {

	@Test
	public void demoCountsTwoStringArguments() throws Exception {
		String out = Output.of(() -> DescriptorAnalyzer.main(new String[0]));
		assertTrue(out.contains("result: 2\n"), out);
	}

	@Test
	public void countsObjectAndPrimitiveArguments() {
		assertEquals(4, DescriptorAnalyzer.getInputNum("(Ljava/lang/String;IJLjava/util/Map;)V"));
		// Each array counts as one argument, however many dimensions it has, and J counts once.
		assertEquals(3, DescriptorAnalyzer.getInputNum("([I[[Ljava/lang/String;J)V"));
		assertEquals(0, DescriptorAnalyzer.getInputNum("()Ljava/lang/String;"));
		// A descriptor without parentheses gives 0.
		assertEquals(0, DescriptorAnalyzer.getInputNum("Ljava/lang/String;"));
	}
}
