package ch.tachyon.tunnel.engine.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * Re-encodes a stream from one charset into another. A character that the target charset cannot
 * hold is written as a <code>\\uXXXX</code> escape, which is how a properties file carries it in
 * ISO-8859-1.
 */
public class CodecInputStream extends InputStream {
	private final Reader reader;
	private final Charset toCharset;
	private final CharsetEncoder encoder;
	private byte[] pending = new byte[0];
	private int pendingIndex;

	public CodecInputStream(InputStream input, String fromCharset, String toCharset) throws UnsupportedEncodingException {
		this.reader = new InputStreamReader(input, fromCharset);
		this.toCharset = Charset.forName(toCharset);
		this.encoder = this.toCharset.newEncoder();
	}

	@Override
	public int read() throws IOException {
		if (pendingIndex >= pending.length) {
			int ch = reader.read();
			if (ch < 0) {
				return -1;
			}
			String text = String.valueOf((char) ch);
			if (!encoder.canEncode((char) ch)) {
				text = String.format("\\u%04x", ch);
			}
			pending = text.getBytes(toCharset);
			pendingIndex = 0;
		}
		return pending[pendingIndex++] & 0xff;
	}
}
