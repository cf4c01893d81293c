/*
 * Drives loaded effects the way a host would: startProcessing, then one call per chunk until the
 * input runs out, then stopProcessing. It covers in-place, push and pull effects, each on one
 * channel or several. All outputs are gathered through append, which grows each channel's array
 * and is synchronized so sinks called from other threads do not mix their writes. Multi-channel
 * helpers take their lengths from channel 0.
 */
package ch.tachyon.tunnel.testplugins;

import ch.tachyon.tunnel.common.IMultiChanAudioSink;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.common.ISingleChanAudioSource;
import ch.tachyon.tunnel.common.ProcessingInfo;
import ch.tachyon.tunnel.host.effect.IPullEffect;
import ch.tachyon.tunnel.host.effect.IPushEffect;
import ch.tachyon.tunnel.host.effect.ISimpleEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPullEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanPushEffect;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioFormat;

/** A test host: runs a whole stream through a loaded effect, chunk by chunk, between startProcessing and stopProcessing. */
public class Host {

	public static ProcessingInfo info(int nbChannels, int maxChunkLength) {
		// 44100 Hz, 16 bits, and the given channel count and maximum chunk length.
		return new ProcessingInfo(nbChannels, 44100, 16, maxChunkLength);
	}

	/**
	 * A sine plus a constant offset of seed; different seeds give different frequencies and
	 * levels, e.g. seed 0 starts at sin(0.05).
	 */
	public static float[] signal(int length, int seed) {
		float[] result = new float[length];
		for (int i = 0; i < length; i++) {
			result[i] = (float) Math.sin(0.05 * (i + 1) * (seed + 1)) + seed;
		}
		return result;
	}

	/**
	 * Works on a copy, so input is left unchanged; the last part may be shorter, e.g. 25 samples
	 * in chunks of 10 gives 10, 10 and 5.
	 */
	public static float[] inPlace(ISingleChanEffect effect, ProcessingInfo info, float[] input, int chunk) {
		float[] output = input.clone();
		effect.startProcessing(info);
		for (int pos = 0; pos < output.length; pos += chunk) {
			float[] part = Arrays.copyOfRange(output, pos, Math.min(output.length, pos + chunk));
			effect.process(part);
			System.arraycopy(part, 0, output, pos, part.length);
		}
		effect.stopProcessing();
		return output;
	}

	public static float[][] inPlace(ISimpleEffect effect, ProcessingInfo info, float[][] input, int chunk) {
		float[][] output = new float[input.length][];
		effect.startProcessing(info);
		// The stream length comes from channel 0; output starts with null channels that append
		// fills.
		for (int pos = 0; pos < input[0].length; pos += chunk) {
			float[][] part = part(input, pos, Math.min(chunk, input[0].length - pos));
			effect.process(part);
			append(output, part, part[0].length);
		}
		effect.stopProcessing();
		return output;
	}

	/** The arrays take the chunk lengths in turn; the last chunk is shorter than its array, which ends the stream. */
	public static float[] push(ISingleChanPushEffect effect, ProcessingInfo info, float[] input, int... chunks) {
		float[][] output = new float[1][];
		effect.startProcessing(info);
		// Each call gets an array of the current chunk length, zero-padded past the end of the
		// input, plus the count of real samples; chunk lengths cycle through chunks.
		for (int pos = 0, index = 0, chunk = chunks[0]; ; pos += chunk, chunk = chunks[++index % chunks.length]) {
			int length = Math.min(chunk, input.length - pos);
			// The sink appends whatever the effect emits, of any length and at any call.
			effect.process(Arrays.copyOfRange(input, pos, pos + chunk), length, samples -> append(output, new float[][] { samples }, samples.length));
			// A short count ends the stream; e.g. 25 samples in chunks of 10 give counts 10, 10
			// and 5, while 20 samples give 10, 10 and then a final 0.
			if (length < chunk) {
				break;
			}
		}
		effect.stopProcessing();
		return output[0];
	}

	public static float[][] push(IPushEffect effect, ProcessingInfo info, float[][] input, int chunk) {
		float[][] output = new float[input.length][];
		effect.startProcessing(info);
		for (int pos = 0; ; pos += chunk) {
			int length = Math.min(chunk, input[0].length - pos);
			// part pads with zeros past the input, so the array is always chunk long while length
			// gives the real count.
			float[][] part = part(input, pos, chunk);
			effect.process(part, length, new IMultiChanAudioSink() {
				@Override
				public void writeSamples(float[][] samples) {
					append(output, samples, samples[0].length);
				}

				@Override
				public void close() {
				}
			});
			if (length < chunk) {
				break;
			}
		}
		effect.stopProcessing();
		return output;
	}

	/** Pulls until the effect gives less than asked for. */
	public static float[] pull(ISingleChanPullEffect effect, ProcessingInfo info, float[] input, int chunk) {
		float[][] output = new float[1][];
		effect.startProcessing(info);
		ISingleChanAudioSource source = source(info, input);
		// Stops on the first short read, so an input that is an exact multiple of chunk takes one
		// more call, which returns 0.
		for (int count = chunk; count == chunk; ) {
			float[] buffer = new float[chunk];
			count = effect.process(source, buffer);
			append(output, new float[][] { buffer }, count);
		}
		effect.stopProcessing();
		return output[0];
	}

	/**
	 * Wraps the multi-channel source below as one channel, sharing its read position.
	 */
	public static ISingleChanAudioSource source(ProcessingInfo info, float[] input) {
		IMultiChanAudioSource source = source(info, new float[][] { input });
		return new ISingleChanAudioSource() {
			@Override
			public int readSamples(float[] samples) {
				return source.readSamples(new float[][] { samples });
			}

			@Override
			public AudioFormat getAudioFormat() {
				return source.getAudioFormat();
			}

			@Override
			public void close() {
			}
		};
	}

	public static float[][] pull(IPullEffect effect, ProcessingInfo info, float[][] input, int chunk) {
		float[][] output = new float[input.length][];
		effect.startProcessing(info);
		IMultiChanAudioSource source = source(info, input);
		for (int count = chunk; count == chunk; ) {
			float[][] buffer = new float[input.length][chunk];
			count = effect.process(source, buffer);
			append(output, buffer, count);
		}
		effect.stopProcessing();
		return output;
	}

	public static IMultiChanAudioSource source(ProcessingInfo info, float[][] input) {
		// A one-element array, so the anonymous source can advance its read position across calls.
		int[] pos = new int[1];
		return new IMultiChanAudioSource() {
			@Override
			public int readSamples(float[][] samples) {
				// Copies at most what is left; at the end of input it returns 0.
				int count = Math.min(samples[0].length, input[0].length - pos[0]);
				for (int chan = 0; chan < input.length; chan++) {
					System.arraycopy(input[chan], pos[0], samples[chan], 0, count);
				}
				pos[0] += count;
				return count;
			}

			@Override
			public AudioFormat getAudioFormat() {
				return ProcessingInfo.toAudioFormat(info);
			}

			@Override
			public void close() {
			}
		};
	}

	/** The names of the bridge threads that are alive. */
	public static List<String> bridgeThreads() {
		// Only threads whose names end in -Pusher or -Puller count as bridge threads.
		return Thread.getAllStackTraces().keySet().stream().map(Thread::getName)
				.filter(name -> name.endsWith("-Pusher") || name.endsWith("-Puller")).collect(Collectors.toList());
	}

	private static float[][] part(float[][] input, int pos, int length) {
		float[][] result = new float[input.length][];
		for (int chan = 0; chan < input.length; chan++) {
			// copyOfRange pads with zeros when pos + length goes past the input.
			result[chan] = Arrays.copyOfRange(input[chan], pos, pos + length);
		}
		return result;
	}

	/**
	 * Each call copies the whole channel into a longer array; samples needs at least as many
	 * channels as output.
	 */
	private static synchronized void append(float[][] output, float[][] samples, int length) {
		for (int chan = 0; chan < output.length; chan++) {
			// A channel not yet written starts as an empty array.
			float[] done = output[chan] == null ? new float[0] : output[chan];
			output[chan] = Arrays.copyOf(done, done.length + length);
			System.arraycopy(samples[chan], 0, output[chan], done.length, length);
		}
	}
}
