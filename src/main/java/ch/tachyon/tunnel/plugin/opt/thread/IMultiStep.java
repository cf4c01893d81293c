package ch.tachyon.tunnel.plugin.opt.thread;

import java.util.BitSet;
import java.util.Map;

/**
 * Interface that represents a multi-threaded algorithm. Such algorithm is
 * split in several independent steps, among which some "serial steps" may be
 * identified; these are the steps that must be executed in their causal order
 * but may be run on several threads in parallel with respect to the other steps
 * (assumed to be independent to the serial steps, but usually themselves
 * sub-dived in independent steps as well <em>for the other steps</em>). For
 * instance, a summing algorithm would have one single "result"
 * serial step and as many non-serial steps as there items to add. Whether the
 * (atomic) addition should go to the serial step is a matter of choice; two
 * distinct and equally efficient implementation would be possible.
 * <br/>
 * External threads will access the non-serial steps and tell the serial steps
 * when to access their data.
 */
public interface IMultiStep {
	/**
	 * Returns an array of steps to be run on a multi-threaded environment in
	 * parallel. The {@code i}-th step on array {@code a} interacts only with
	 * the steps that are serialized on array element {@code a[i]}.
	 */
	public Runnable[] getAdditionalSteps();
	
	/**
	 * Returns a bit set to know whether the given step should be serialized and
	 * therefore accumulated. The {@code i}-th bit of this bit set is set we the
	 * {@code i}-th additional step index is to be serialized; and vice-versa.
	 * It is mandatory for this method to return exactly the same bit set on
	 * every call.
	 */
	public BitSet getSerialSteps();
	
	/**
	 * Returns the minimum required work history size for this algorithm. For
	 * instance, if one particular calculation depends on the N preceding
	 * samples, the return value should be at least {@code N+1}. The return
	 * value is also used in the case of parallelism to know the length of a
	 * prefix of the input array to be prepared and given to the additional
	 * steps.
	 * @return The minimal history size required.
	 */
	public int getMinInputHistorySize();
    
	/**
	 * Sets up the data shared by the steps of the algorithm.
	 * @param info The shared data, by name.
	 */
    public void setupCommonData(Map<String, Object> info);
	
}
