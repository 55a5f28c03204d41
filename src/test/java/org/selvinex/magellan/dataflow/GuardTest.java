/*
 * Checks that a guard reduces only with the counter guard of its own label, and that merging no
 * graphs gives null.
 */
package org.selvinex.magellan.dataflow;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

public class GuardTest {

	@Test
	public void onlyTheOppositeBranchOfTheSameLabelReduces() {
		Guard guard = new Guard("L1");
		assertTrue(guard.canReduce(guard.generateCounterGuard()));
		// Having the same label is not enough without the counter branch.
		assertFalse(guard.canReduce(new Guard("L1")));
		assertFalse(guard.canReduce(new Guard("L2").generateCounterGuard()));
	}

	@Test
	public void mergeOfNoGraphsIsNull() {
		assertNull(DFGraphUtil.merge(List.of()));
	}
}
