/*
 * Loads the plugin bundle at the path in args[0] and, for each of its single-channel push plugins,
 * loads it, prints its parameters, sets "gain" to 2, and pushes a 1000-sample sine through it in
 * 256-sample chunks. The sink lambda collects the output, and the first four input and output
 * samples are printed.
 */
import ch.tachyon.tunnel.common.ProcessingInfo;
import ch.tachyon.tunnel.engine.Engine;
import ch.tachyon.tunnel.host.effect.IParameter;
import ch.tachyon.tunnel.host.effect.ISingleChanPushEffect;
import ch.tachyon.tunnel.host.engine.IPluginBundle;

import java.io.File;
import java.util.Arrays;

/** A small host: loads a plugin bundle and runs a short signal through each of its plugins. */
public class ExampleHost {
	public static void main(String[] args) throws Exception {
		IPluginBundle bundle = new Engine().loadPluginBundle(new File(args[0]), true);
		System.out.println("Bundle: " + bundle.getName());
		for (ISingleChanPushEffect effect : bundle.loadAllPlugins(ISingleChanPushEffect.class)) {
			System.out.println("Plugin: " + effect.getName());
			ProcessingInfo info = new ProcessingInfo(1, 44100, 16, 256);
			effect.load(info);
			for (IParameter parameter : effect.getParameters()) {
				System.out.println("  " + parameter.getDisplayName() + " = " + parameter.getValue(info) + " " + parameter.getUnit()
						+ " [" + parameter.getRange().minValue() + " - " + parameter.getRange().maxValue() + "]");
			}
			effect.setParameterValue("gain", 2.0);
			float[] signal = new float[1000];
			for (int i = 0; i < signal.length; i++) {
				// A 440 Hz sine of amplitude 1 at 44100 samples per second.
				signal[i] = (float) Math.sin(2 * Math.PI * 440 * i / 44100);
			}
			float[] output = new float[signal.length];
			// A one-element array, because the lambda cannot assign a local counter.
			int[] written = new int[1];
			effect.startProcessing(info);
			// Chunks start at 0, 256, 512 and 768 with lengths 256, 256, 256 and 232, so the loop
			// breaks on the fourth. Using <= means a length that is a multiple of 256 still ends
			// with an empty chunk.
			for (int pos = 0; pos <= signal.length; pos += 256) {
				// A chunk shorter than its array is the last one.
				int length = Math.min(256, signal.length - pos);
				// copyOfRange pads past the signal's end with zeros, so every chunk array is 256
				// long.
				effect.process(Arrays.copyOfRange(signal, pos, pos + 256), length, samples -> {
					System.arraycopy(samples, 0, output, written[0], samples.length);
					written[0] += samples.length;
				});
				if (length < 256) {
					break;
				}
			}
			effect.stopProcessing();
			effect.unload();
			System.out.println("  gain 2, " + written[0] + " samples out; first ones: in " + Arrays.toString(Arrays.copyOf(signal, 4))
					+ ", out " + Arrays.toString(Arrays.copyOf(output, 4)));
		}
	}
}
