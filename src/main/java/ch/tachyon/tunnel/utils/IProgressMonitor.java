package ch.tachyon.tunnel.utils;

/**
 * Told how far a long operation has got.
 */
public interface IProgressMonitor {
	/**
	 * The operation is done when value reaches max.
	 */
	void setProgress(double value, double max);
}
