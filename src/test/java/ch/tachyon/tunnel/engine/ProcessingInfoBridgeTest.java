/*
 * Checks chunk-length negotiation, first on ProcessingInfo directly and then through
 * ProcessingInfoBridge, which sits between the host's info and a plugin that keeps a history of
 * past samples.
 */
package ch.tachyon.tunnel.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.tachyon.tunnel.common.ProcessingInfo;

import org.junit.jupiter.api.Test;

class ProcessingInfoBridgeTest {

	@Test
	void firstNegotiationSettlesTheChunkLengthWithinTheMaximum() {
		ProcessingInfo info = new ProcessingInfo(2, 44100, 16, 1024);
		assertEquals(ProcessingInfo.LENGTH_UNKNOWN, info.getHostPreferredChunkLength());
		// The first offer, 4096, is capped at the maximum 1024. The later offer of 256 does not
		// change the settled length, and 1024 becomes the host's preferred length.
		assertEquals(1024, info.negociateFixedChunkLength(4096));
		assertEquals(1024, info.negociateFixedChunkLength(256));
		assertEquals(1024, info.getHostPreferredChunkLength());
	}

	@Test
	void roundTripThroughTheHostKeepsThePluginLengthWithAHistory() {
		ProcessingInfo info = new ProcessingInfo(1, 44100, 16, 8192);
		ProcessingInfoBridge bridge = new ProcessingInfoBridge(info);
		bridge.setTimeLocal(1500);
		// The host is offered 1024 + 1024 - 1500 = 548 new samples a chunk; the plugin sees them
		// with its 1500 samples of history, cut to 1024.
		assertEquals(1024, bridge.negociateFixedChunkLength(1024));
		assertEquals(548, info.getFixedChunkLength());
		assertEquals(1024, bridge.getHostPreferredChunkLength());
		// The bridge reports a single channel at index 0, matching the one channel of the info.
		assertEquals(0, bridge.getChanIndex());
		assertEquals(1, bridge.getTotalNbChannels());
	}

	@Test
	void noPreferenceStaysUnknownThroughTheBridge() {
		ProcessingInfo info = new ProcessingInfo(1, 44100, 16, 8192);
		ProcessingInfoBridge bridge = new ProcessingInfoBridge(info);
		bridge.setTimeLocal(100);
		// With no length negotiated, the history set by setTimeLocal does not create a preference.
		assertEquals(ProcessingInfo.LENGTH_UNKNOWN, bridge.getHostPreferredChunkLength());
	}
}
