/*
 * Checks that a Rebufferizer regroups chunks of varying length into fixed chunks of 4 and returns
 * the processed samples into the caller's chunks one latency late. The test feeds 15 numbered
 * samples and passes every fixed chunk straight back unchanged.
 */
package ch.tachyon.tunnel.engine.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RebufferizerTest {

	@Test
	void regroupsVariableChunksIntoFixedOnesAndGivesThemBackOneLatencyLate() {
		// Here the latency equals the fixed chunk length, 4.
		Rebufferizer rebufferizer = new Rebufferizer(5, 4);
		assertEquals(4, rebufferizer.getLatency());
		List<Float> fixedSeen = new ArrayList<Float>();
		List<Float> output = new ArrayList<Float>();
		float next = 1;
		for (int size : new int[] { 3, 5, 1, 4, 2 }) {
			float[] chunk = new float[size];
			for (int i = 0; i < size; i++) {
				chunk[i] = next++;
			}
			rebufferizer.submitVariable(chunk);
			// Every full fixed chunk available after this submit is drained and handed back before
			// output is read.
			for (float[] fixed = rebufferizer.retrieveFixed(); fixed != null; fixed = rebufferizer.retrieveFixed()) {
				assertEquals(4, fixed.length);
				for (float value : fixed) {
					fixedSeen.add(value);
				}
				rebufferizer.submitFixed(fixed);
			}
			// retrieveVariable overwrites the chunk in place; for example, chunk 1 gets 0,0,0 and
			// chunk 2 gets 0,1,2,3,4, so each value comes out 4 samples later.
			rebufferizer.retrieveVariable(chunk);
			for (float value : chunk) {
				output.add(value);
			}
		}
		// 15 samples fill only three fixed chunks; 13, 14 and 15 remain buffered, which is why the
		// final assertion finds no fixed chunk.
		assertEquals(12, fixedSeen.size());
		assertEquals(List.of(1f, 2f, 3f, 4f, 5f, 6f, 7f, 8f, 9f, 10f, 11f, 12f), fixedSeen);
		float[] expected = { 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
		float[] actual = new float[output.size()];
		for (int i = 0; i < actual.length; i++) {
			actual[i] = output.get(i);
		}
		assertArrayEquals(expected, actual);
		assertNull(rebufferizer.retrieveFixed());
	}
}
