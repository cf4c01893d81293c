/*
 * Checks that a one-channel plugin, asked for as a multichannel effect, is wrapped by the
 * converter matching its shape. The plugin must then run on each channel of a two-channel host as
 * if that channel were alone. Each channel's output is compared with Smoother.expected on that
 * channel's input only, at the amount set on the effect, so any state shared between channels
 * would show.
 */
package ch.tachyon.tunnel.engine.bridges.chan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import ch.tachyon.tunnel.common.ProcessingInfo;
import ch.tachyon.tunnel.engine.Engine;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.IPullEffect;
import ch.tachyon.tunnel.host.effect.IPushEffect;
import ch.tachyon.tunnel.host.effect.ISimpleEffect;
import ch.tachyon.tunnel.testplugins.Host;
import ch.tachyon.tunnel.testplugins.PullSmoother;
import ch.tachyon.tunnel.testplugins.PushSmoother;
import ch.tachyon.tunnel.testplugins.Smoother;

import org.junit.jupiter.api.Test;

/** A one-channel plugin run once per channel of a stereo host. */
class ChannelSplitTest {
	private final Engine engine = new Engine();
	private final float[][] input = { Host.signal(1037, 0), Host.signal(1037, 1) };

	private ProcessingInfo load(IEffect effect, Class<?> converter) {
		// The wrapper class is checked before loading, so a wrong converter fails here rather than
		// in the output check.
		assertInstanceOf(converter, effect);
		ProcessingInfo info = Host.info(2, 100);
		effect.load(info);
		return info;
	}

	private void assertEachChannelAlone(float[][] output, double amount) {
		for (int chan = 0; chan < input.length; chan++) {
			// A channel's output depends only on its own input, so one channel leaking into the
			// other breaks the match.
			assertArrayEquals(Smoother.expected(input[chan], amount), output[chan], 1e-5f);
		}
	}

	@Test
	void inPlace() {
		ISimpleEffect effect = engine.getStaticPlugin(ISimpleEffect.class, Smoother.class);
		ProcessingInfo info = load(effect, McEffectFromScEffect.class);
		assertEachChannelAlone(Host.inPlace(effect, info, input, 100), 0.5);
		// A value set through the multichannel effect reaches every channel on the next run.
		effect.setParameterValue("amount", 0.25);
		assertEachChannelAlone(Host.inPlace(effect, info, input, 100), 0.25);
	}

	@Test
	void push() {
		IPushEffect effect = engine.getStaticPlugin(IPushEffect.class, PushSmoother.class);
		ProcessingInfo info = load(effect, McPushFromScPush.class);
		assertEachChannelAlone(Host.push(effect, info, input, 100), 0.5);
		// Set on the main channel's parameter, it reaches the other channel as processing starts.
		effect.getParameters().get(0).setInternalValue(0.25);
		assertEachChannelAlone(Host.push(effect, info, input, 100), 0.25);
		// Frames are counted per channel, so the count is one channel's 1037 samples, not the 2074
		// of both.
		assertEquals(input[0].length, effect.getProcessedFrames());
	}

	@Test
	void pull() {
		IPullEffect effect = engine.getStaticPlugin(IPullEffect.class, PullSmoother.class);
		ProcessingInfo info = load(effect, McPullFromScPull.class);
		// Set before the run, 0.25 must apply to both channels from the first sample.
		effect.setParameterValue("amount", 0.25);
		assertEachChannelAlone(Host.pull(effect, info, input, 100), 0.25);
	}
}
