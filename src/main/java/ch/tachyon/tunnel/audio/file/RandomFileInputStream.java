/*
 * Wraps a read-only RandomAccessFile as an InputStream, so mark and reset work by seeking back to
 * a remembered file pointer. Before each read, skip and reset, and on the first close, the current
 * position as a fraction of the file length is passed to the optional progress monitor against a
 * total of 1.0.
 */
package ch.tachyon.tunnel.audio.file;

import ch.tachyon.tunnel.utils.IProgressMonitor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Simple implementation of a random file input stream. Provides progress feedback
 * and mark and reset operations.
 * 
 */
public class RandomFileInputStream extends InputStream {
	
	private final RandomAccessFile raFile;
	private final IProgressMonitor progress;
	/**
	 * Pointer saved by mark(); -1 means mark() was never called and -2 means reading the pointer
	 * failed, and reset() throws in both cases.
	 */
	private long markPos = -1;
	private boolean closed = false;
	
	public RandomFileInputStream(File file) throws IOException {
		this (file, null);
	}
	
	public RandomFileInputStream(File file, IProgressMonitor progress) throws IOException {
		this.raFile = new RandomAccessFile(file, "r");
		this.progress = progress;
	}
	
	@Override
	public int read() throws IOException {
		updateProgress();
		return raFile.read();
	}
	
	@Override
	public int available() throws IOException {
		// Bytes left between the pointer and the end of the file, capped at Integer.MAX_VALUE
		// because the difference is a long.
		return (int) Math.min(Integer.MAX_VALUE, raFile.length() - raFile.getFilePointer());
	}
	
	@Override
	public void close() throws IOException {
		// Repeated close calls return here, so progress is reported and the file is closed only
		// once.
		if (closed) return ;
		closed = true;
		updateProgress();
		raFile.close();
	}
	
	@Override
	public synchronized void mark(int readlimit) {
		try {
			markPos = raFile.getFilePointer();
		} catch (IOException ex) {
			markPos = -2;
		}
	}
	
	@Override
	public boolean markSupported() {
		return true;
	}
	
	@Override
	public int read (byte[] b, int off, int len) throws IOException {
		updateProgress();
		return raFile.read(b, off, len);
	}
	
	@Override
	public int read (byte[] b) throws IOException {
		updateProgress();
		return raFile.read(b);
	}
	
	@Override
	public synchronized void reset () throws IOException {
		if (markPos == -2)
			throw new IOException("mark() failed to get file pointer");
		if (markPos == -1)
			throw new IOException("No mark()");
		raFile.seek(markPos);
		updateProgress();
	}
	
	@Override
	public long skip (long n) throws IOException {
		updateProgress();
		return raFile.skipBytes((int) n);
	}
	
	private void updateProgress() throws IOException {
		if (progress == null) return;
		
		double pos = (double) raFile.getFilePointer() / raFile.length();
		progress.setProgress(pos, 1.0);
	}
}
