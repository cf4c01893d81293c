/*
 * Host access to a clip by sample position: read, overwrite, insert and delete sample blocks,
 * report progress, and get the processing info.
 */
package ch.tachyon.tunnel.plugin.host;

import ch.tachyon.tunnel.plugin.IProcessingInfo;

public interface IRandomAccessor
{
	IProcessingInfo getProcessingInfo();
	void read( long inStartInClip, float[][] inSamples, int inSize );
	void write( long inStartInClip, float[][] inSamples, int inSize );
	void insert( long inStartInClip, float[][] inSamples, int inSize );
	void delete( long inStartInClip, int inSize );
	void setProgress( double inProgress );
}
