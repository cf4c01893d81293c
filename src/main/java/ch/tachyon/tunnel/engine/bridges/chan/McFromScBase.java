package ch.tachyon.tunnel.engine.bridges.chan;

import ch.tachyon.tunnel.common.ParameterDefinition;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IEffect;
import ch.tachyon.tunnel.host.effect.IGuiListener;
import ch.tachyon.tunnel.host.effect.IParameter;

import java.io.Reader;
import java.lang.annotation.Annotation;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Deque;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Base of the converters that run a single-channel effect once per channel of a multichannel
 * host. The main effect processes the first channel and answers for the whole effect (metadata,
 * parameters, GUI, processing figures); the factory makes the effects of the other channels when
 * the channel count is known. Each channel's effect gets a one-channel processing info that is
 * also an {@link IChanPartInfo}. Parameter values reach every channel: set by name, at once; set
 * through the main effect's parameters, when processing starts.
 * 
 * @param <M> The multichannel host interface
 * @param <S> The single-channel host interface of the channel effects
 */
public abstract class McFromScBase<M extends IEffect, S extends IEffect> implements IEffect {
	protected S mainEffect;
	private IScEffectFactory<S> factory;
	/**
	 * One effect per channel, the main effect first; some may be left over from a run with more
	 * channels.
	 */
	protected final List<S> effects = new ArrayList<S>();
	/**
	 * Channel count of the current run.
	 */
	protected int nbChans;
	/**
	 * Per channel, the samples that wait for the other channels, for converters that gather or
	 * share them.
	 */
	protected final List<Deque<float[]>> pending = new ArrayList<Deque<float[]>>();

	public void init(S mainEffect, IScEffectFactory<S> factory) {
		this.mainEffect = mainEffect;
		this.factory = factory;
	}

	/**
	 * Creates and loads the effects of the channels that have none yet.
	 * @return The processing info of each channel
	 */
	private IProcessingInfo[] prepareChannels(IProcessingInfo info) {
		IProcessingInfo[] chanInfos = new IProcessingInfo[info.getNumberOfChannels()];
		for (int chan = 0; chan < chanInfos.length; chan++) {
			chanInfos[chan] = new ChanPartInfo(info, chan);
			if (chan == effects.size()) {
				S effect = factory.create(mainEffect, chanInfos[chan]);
				effect.load(chanInfos[chan]);
				effects.add(effect);
			}
		}
		return chanInfos;
	}

	@Override
	public void load(IProcessingInfo info) {
		mainEffect.load(new ChanPartInfo(info, 0));
		effects.add(mainEffect);
		prepareChannels(info);
	}

	@Override
	public void startProcessing(IProcessingInfo info) {
		IProcessingInfo[] chanInfos = prepareChannels(info);
		nbChans = chanInfos.length;
		pending.clear();
		for (int chan = 0; chan < nbChans; chan++) {
			pending.add(new ArrayDeque<float[]>());
		}
		List<IParameter> mainParameters = mainEffect.getParameters();
		for (int chan = 1; chan < nbChans; chan++) {
			List<IParameter> parameters = effects.get(chan).getParameters();
			for (int i = 0; i < parameters.size(); i++) {
				parameters.get(i).setInternalValue(mainParameters.get(i).getInternalValue());
			}
		}
		for (int chan = 0; chan < nbChans; chan++) {
			effects.get(chan).startProcessing(chanInfos[chan]);
		}
	}

	@Override
	public void stopProcessing() {
		for (int chan = 0; chan < nbChans; chan++) {
			effects.get(chan).stopProcessing();
		}
	}

	@Override
	public void unload() {
		for (S effect : effects) {
			effect.unload();
		}
		effects.clear();
	}

	/**
	 * Moves up to target.length samples from the front of the queue into target.
	 * @return The number of samples moved
	 */
	protected static int pop(Deque<float[]> queue, float[] target) {
		int count = 0;
		while (count < target.length && !queue.isEmpty()) {
			float[] head = queue.poll();
			int amount = Math.min(head.length, target.length - count);
			System.arraycopy(head, 0, target, count, amount);
			if (amount < head.length) {
				queue.addFirst(Arrays.copyOfRange(head, amount, head.length));
			}
			count += amount;
		}
		return count;
	}

	/**
	 * @return The number of samples in the queue
	 */
	protected static int available(Deque<float[]> queue) {
		int count = 0;
		for (float[] samples : queue) {
			count += samples.length;
		}
		return count;
	}

	@Override
	public String getName() {
		return mainEffect.getName();
	}

	@Override
	public String getCategory() {
		return mainEffect.getCategory();
	}

	@Override
	public String getClassName() {
		return mainEffect.getClassName();
	}

	@Override
	public List<IParameter> getParameters() {
		return mainEffect.getParameters();
	}

	@Override
	public String getDescription() {
		return mainEffect.getDescription();
	}

	@Override
	public Reader getDocumentation() {
		return mainEffect.getDocumentation();
	}

	@Override
	public <E extends Annotation> E getAnnotation(Class<E> annoType) {
		return mainEffect.getAnnotation(annoType);
	}

	@Override
	public JPanel createControlPanel() {
		return mainEffect.createControlPanel();
	}

	@Override
	public void showGui(JFrame parent, IGuiListener listener) {
		mainEffect.showGui(parent, listener);
	}

	@Override
	public void hideGui() {
		mainEffect.hideGui();
	}

	@Override
	public <P, T> void setParameterValue(ParameterDefinition<P, T> parameter, T value) {
		setParameterValue(parameter.getName(), value);
	}

	@Override
	public <P, T> T getParameterValue(ParameterDefinition<P, T> parameter) {
		return mainEffect.getParameterValue(parameter);
	}

	@Override
	public void setParameterValue(String name, Object value) {
		for (S effect : effects) {
			effect.setParameterValue(name, value);
		}
	}

	@Override
	public Object getParameterValue(String name) {
		return mainEffect.getParameterValue(name);
	}

	@Override
	public int getPreferredChunkLength() {
		return mainEffect.getPreferredChunkLength();
	}

	@Override
	public long getAdditionalInputFrames() {
		return mainEffect.getAdditionalInputFrames();
	}

	@Override
	public boolean requiresSamplesBeforeOrAfter() {
		return mainEffect.requiresSamplesBeforeOrAfter();
	}

	@Override
	public long getRequiredSamplesBefore() {
		return mainEffect.getRequiredSamplesBefore();
	}

	@Override
	public long getRequiredSamplesAfter() {
		return mainEffect.getRequiredSamplesAfter();
	}

	@Override
	public float getTimeChange() {
		return mainEffect.getTimeChange();
	}

	/**
	 * Every channel processes the same frames, so the first channel's count is the whole's.
	 */
	@Override
	public long getProcessedFrames() {
		return mainEffect.getProcessedFrames();
	}

	/**
	 * One channel of a multichannel processing info; the chunk lengths are negotiated for the
	 * whole.
	 */
	private static class ChanPartInfo implements IProcessingInfo, IChanPartInfo {
		private final IProcessingInfo whole;
		private final int chanIndex;

		ChanPartInfo(IProcessingInfo whole, int chanIndex) {
			this.whole = whole;
			this.chanIndex = chanIndex;
		}

		@Override
		public int getNumberOfChannels() {
			return 1;
		}

		@Override
		public BitSet getChannels() {
			BitSet result = new BitSet();
			result.set(chanIndex);
			return result;
		}

		@Override
		public float getSampleRate() {
			return whole.getSampleRate();
		}

		@Override
		public int getQuantization() {
			return whole.getQuantization();
		}

		@Override
		public int getMaxChunkLength(int localLimit) {
			return whole.getMaxChunkLength(localLimit);
		}

		@Override
		public int getHostPreferredChunkLength() {
			return whole.getHostPreferredChunkLength();
		}

		@Override
		public int negociateFixedChunkLength(int optimalChunkLength) {
			return whole.negociateFixedChunkLength(optimalChunkLength);
		}

		@Override
		public long getLength() {
			return whole.getLength();
		}

		@Override
		public int getChanIndex() {
			return chanIndex;
		}

		@Override
		public int getTotalNbChannels() {
			return whole.getNumberOfChannels();
		}
	}
}
