/*
 * Runs a multi-step push effect across a thread pool by keeping one copy of the plugin, with its
 * own step tasks, for each chunk that can be in flight. Each process call copies the input into a
 * ring of buffers, picks the next copy round-robin and submits a SourceTask. That task runs the
 * copy's process, then chains the copy's additional steps, with serial steps stamped by a
 * per-chunk clock, ending in a SinkTask. The SinkTask forwards the collected outputs to the real
 * sink through one shared serial section. startProcessing must come before process, and
 * stopProcessing stops every copy and unloads all copies except the target.
 */
package ch.tachyon.tunnel.engine.bridges.mthread.old;

import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.engine.utils.PluginDuplicator;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.IPushEffect;
import ch.tachyon.tunnel.plugin.opt.callback.ILoadUnload;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.thread.IMultiStep;
import ch.tachyon.tunnel.utils.Debug;
import ch.tachyon.tunnel.utils.numa.SerialTask;
import ch.tachyon.tunnel.utils.numa.Task0;
import ch.tachyon.tunnel.utils.numa.ThreadPool0;
import ch.tachyon.tunnel.utils.old.ConcurrentSerialSection;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class NumaScPush<E extends IPushEffect>
    implements IPushEffect, IStartStop {
	/**
	 * The target becomes pool copy 0, and flushPool never unloads it.
	 */
	private final E target;

	private ConcurrentSerialSection writeSection;
	private List<E> poolPlugins;
	private List<Task0[]> poolTasks;
	private int poolIndex;

	private float[][] buffers;
	private int bufferIndex;

	/**
	 * Counted in buffers and added to the ring size, so an input array is reused only after that
	 * many more chunks.
	 */
	private int minInputHistorySize = 0;

	private long clock = 0;

	/**
	 * Counts chunks submitted but not yet written by their SinkTask, shared by all instances.
	 */
	public static AtomicInteger nbQueued = new AtomicInteger(0);
	public static AtomicInteger maxQueued = new AtomicInteger(0);

	public NumaScPush(E target) {
		super();
		// Checked here so the later casts to IMultiStep in startProcessing and setupPool cannot
		// fail.
		if(!(target instanceof IMultiStep))
			throw new ClassCastException("Target does not implement IMultiStep");
		this.target = target;
	}

	@Override
	public boolean canWriteFasterThanRead() {
		return this.target.canWriteFasterThanRead();
	}

	@Override
	public void startProcessing(IProcessingInfo info) {
		this.setupPool(this.target, info);
		this.minInputHistorySize = ((IMultiStep) this.target).getMinInputHistorySize();
		// Ring size is max skew plus history; skew 4 and history 2 give 6 buffers, so each array
		// is reused every sixth call.
		this.buffers = new float[this.getInputPoolSize()][];
		this.bufferIndex = 0;
		this.clock = 0;
	}

	private int getInputPoolSize() {
		return ThreadPool0.getMaxSkew() + this.minInputHistorySize;
	}

	/**
	 * Creates the pool of plugin copies and the tasks running their steps.
	 */
	private void setupPool(E plugin, IProcessingInfo info) {
		BitSet serialSteps = ((IMultiStep)plugin).getSerialSteps();
		// One section per serial step, built once and handed to that step in every copy, so all
		// copies' runs of that step go through the same section.
		ConcurrentSerialSection[] serialSections = new ConcurrentSerialSection[serialSteps.cardinality()];
		for (int i = 0; i < serialSections.length; i++) {
			serialSections[i] = new ConcurrentSerialSection("Section " + i);
		}

		// Every copy's setupCommonData receives this single map.
		Map<String, Object> sharedMap = new HashMap<String, Object>();

		int maxQueue = Math.max(ThreadPool0.getIncommingQueueCapacity(),
				Math.max(ThreadPool0.getFrontQueueCapacity(),
				ThreadPool0.getSerialQueueCapacity()));
		// Max skew plus the largest of the three queue capacities; skew 4 and capacities 8, 16 and
		// 2 give 20 copies.
		int poolSize = ThreadPool0.getMaxSkew() + maxQueue;
		Debug.info("poolSize: {0}", poolSize);
		this.poolPlugins = new CopyOnWriteArrayList<E>();
		this.poolTasks = new CopyOnWriteArrayList<Task0[]>();
		// One plugin copy, with its step tasks, for each chunk that can be in flight at once.
		for (int index = 0 ; index < poolSize ; index++) {
			{
				final E poolPlugin;
				// Copy 0 is the target itself, started here.
				if(index == 0) {
					poolPlugin = plugin;
					if(poolPlugin instanceof IStartStop) {
						((IStartStop)poolPlugin).startProcessing(info);
					}
				}
				else {
					poolPlugin = PluginDuplicator.prepareCopy(plugin, info);
					// Copies that implement Cloneable are not started here; only non-Cloneable
					// IStartStop copies are.
					if(poolPlugin instanceof IStartStop
							&& !(poolPlugin instanceof Cloneable)) {
						((IStartStop)poolPlugin).startProcessing(info);
					}
				}
				((IMultiStep)poolPlugin).setupCommonData(sharedMap);

				this.poolPlugins.add(poolPlugin);
				Runnable[] steps = ((IMultiStep)poolPlugin).getAdditionalSteps();
				Task0[] tasks = new Task0[steps.length];
				// set steps as tasks
				for (int ssIndex=0, step=0; step<steps.length; step++) {
					final Runnable runnable = steps[step];
					final Task0 task;
					if(serialSteps.get(step)) {
						ConcurrentSerialSection ss = serialSections[ssIndex++];
						task = new SerialTask("Step[" + step + "] " + index, ss) {
							@Override
							public void run() {
								runnable.run();
							}};
					}
					else {
						task = new Task0("Step[" + step + "] " + index) {
							@Override
							public void run() {
								runnable.run();
							}};
					}
					tasks[step] = task;
				}
				this.poolTasks.add(tasks);
			}
		}

		// Round-robin over the copies restarts at 0 on each startProcessing.
		this.poolIndex = 0;

		this.writeSection = new ConcurrentSerialSection("Sink section");
	}

	@Override
	public void process(float[] samples, int length, ISingleChanAudioSink sink) {
		// Reuses the ring slot's array unless it is missing or a different size.
		float[] input = buffers[bufferIndex];
		if(input == null || input.length != samples.length) {
			input = new float[samples.length];
			buffers[bufferIndex] = input;
		}
		bufferIndex = (bufferIndex + 1) % buffers.length;
		// The copy lets the asynchronous task read the chunk after this call returns, even if the
		// caller changes samples.
		System.arraycopy(samples, 0, input, 0, samples.length);

		int myIndex = poolIndex;
		// Each chunk goes to the next copy; with 20 copies, chunk 21 returns to copy 0.
		poolIndex = (poolIndex + 1) % poolPlugins.size();

		CountDownLatch completion = null;
		// A partial chunk, shorter than the buffer, makes this call wait until its SinkTask has
		// written it.
		if(length < input.length) {
			completion = new CountDownLatch(1);
		}
		SinkTask sinkTask = new SinkTask(this.writeSection, sink, completion);
		// Each chunk takes the next clock value, counting from 0 after startProcessing.
		sinkTask.setClock(clock++);
		SourceTask sourceTask = new SourceTask(myIndex, input, length, sinkTask);
		int newValue = nbQueued.incrementAndGet();
		maxQueued.compareAndSet(newValue-1, newValue);

		ThreadPool0.submitFirst(sourceTask);

		if(completion != null) {
			try {
				// An interruption is printed and the call returns without waiting further.
				completion.await();
			} catch(InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void stopProcessing() {
		this.flushPool(this.target);
	}

	/**
	 * Stops every copy first, then unloads each copy except main, then empties both lists so the
	 * next startProcessing rebuilds them.
	 */
	private void flushPool(E main) {
		for (E plugin : this.poolPlugins) {
			if (plugin instanceof IStartStop) {
				((IStartStop) plugin).stopProcessing();
			}

		}
		for (E plugin : this.poolPlugins) {
			if (plugin != main && plugin instanceof ILoadUnload) {
				((ILoadUnload) plugin).unload();
			}
		}
		this.poolPlugins.clear();
		this.poolTasks.clear();
	}

	class SourceTask extends Task0 {
		private final int poolIndex;
		private final float[] input;
		private final int length;
		private final SinkTask sink;

		public SourceTask(int poolIndex, float[] input, int length, SinkTask sink) {
			super("Source "+poolIndex);
			this.poolIndex = poolIndex;
			this.input = input;
			this.length = length;
			this.sink = sink;
		}

		@Override
		public void run() {
			E plugin = NumaScPush.this.poolPlugins.get(this.poolIndex);
			// The copy writes its outputs into the SinkTask, which holds them until it runs.
			plugin.process(this.input, this.length, this.sink);
			Task0[] tasks = NumaScPush.this.poolTasks.get(this.poolIndex);
			// Links the source to the first step, each step to the next and the last to the sink,
			// and stamps serial steps with this chunk's clock.
			this.setNextTask(tasks[0]);

			long clock = sink.getClock();
			for(int i=0; i<tasks.length; i++) {
				if(i<tasks.length-1) {
					tasks[i].setNextTask(tasks[i+1]);
				}
				else {
					tasks[i].setNextTask(this.sink);
				}
				if(tasks[i] instanceof SerialTask) {
					((SerialTask) tasks[i]).setClock(clock);
				}
			}
		}
	}

	static class SinkTask extends SerialTask
	implements ISingleChanAudioSink {
		/**
		 * Holds the plugin's outputs until run forwards them in the order they were written.
		 */
		private final List<float[]> outputs =
			new ArrayList<float[]>();
		private final ISingleChanAudioSink sink;
		private final CountDownLatch completion;

		public SinkTask(ConcurrentSerialSection serialSection,
				ISingleChanAudioSink sink,
				CountDownLatch completion) {
			super("Sink", serialSection);
			this.sink = sink;
			this.completion = completion;
		}

		@Override
		public void run() {
			for(float[] output : this.outputs) {
				this.sink.writeSamples(output);
			}
			if(this.completion != null) {
				// Releases a process call that is waiting on a partial chunk.
				this.completion.countDown();
			}
			// Balances the increment made in process once the chunk has been written.
			nbQueued.decrementAndGet();
		}

		@Override
		public void writeSamples(float[] output) {
			this.outputs.add(output);
		}

	}
}
