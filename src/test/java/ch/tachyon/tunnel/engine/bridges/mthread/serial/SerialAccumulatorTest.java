/*
 * Checks that a thread waiting in enterNext for slot 1 of an accumulator initialised with one slot
 * keeps waiting through an interrupt, gets its own value back once slot 0 has been entered and
 * left, and still has its interrupt flag set when it returns.
 */
package ch.tachyon.tunnel.engine.bridges.mthread.serial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The serial accumulator: a work waiting for room in the ring. */
class SerialAccumulatorTest {

	@Test
	void aWorkWhoseThreadIsInterruptedWhileWaitingForRoomIsStillQueued() throws Exception {
		SerialAccumulatorImpl<String> accu = new SerialAccumulatorImpl<String>("test", null);
		accu.init(1);
		String[] result = new String[1];
		boolean[] stillInterrupted = new boolean[1];
		Thread late = new Thread(() -> {
			result[0] = accu.enterNext(1, "second");
			stillInterrupted[0] = Thread.interrupted();
		});
		late.start();
		// Polling until the late thread is parked makes sure the interrupt lands while it is
		// already waiting, not before it enters.
		while (late.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		late.interrupt();
		// The pause gives an interrupt-driven early return time to show up in result[0] before
		// slot 0 lets it through.
		Thread.sleep(100);
		assertEquals("first", accu.enterNext(0, "first"));
		accu.leaveNext();
		late.join(5000);
		assertEquals("second", result[0]);
		assertTrue(stillInterrupted[0]);
	}
}
