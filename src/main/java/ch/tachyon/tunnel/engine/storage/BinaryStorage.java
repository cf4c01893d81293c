package ch.tachyon.tunnel.engine.storage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * This class is responsible for serializing parameters to the dedicated
 * storage format.
 */
public class BinaryStorage {
	/**
	 * Save the given object to an XML definition held in a compressed stream.
	 * @param data The object to save
	 * @param correctInstanceClassName The class name passed to the XML writer
	 * for the object to be saved.
	 * @param outputStream A stream to which the data is written.
	 * @throws IOException If an I/O error occurs
	 * @throws InvocationTargetException If there is any error during the serialization process
	 * not caused by I/O.
	 */
	public static void save(Object data, String correctInstanceClassName, OutputStream outputStream) throws IOException, InvocationTargetException {
		// Layers are buffer, then gzip, then the writer; closing the writer closes them all, and
		// closing finishes the gzip trailer so the stream can be read back.
		BufferedOutputStream boutput = new BufferedOutputStream(outputStream);
		GZIPOutputStream goutput = new GZIPOutputStream(boutput);
		
		// The writer uses the platform default charset, as does the reader in load, so files read
		// back correctly only under the same default.
		OutputStreamWriter owriter = new OutputStreamWriter(goutput);
		try {
			XmlWriter writer = new XmlWriter();
			writer.saveXml(data, correctInstanceClassName, owriter);
		} finally {
			owriter.flush();
			owriter.close();
		}
	}
	
	/**
	 * Read an object from an XML definition held in a compressed stream.
	 * @param inputStream A stream to read from.
	 * @param correctClassName A class name you expect the object to have.
	 * @param classLoader The classloader that will be used to search for a class
	 * @return The object once it has been deserialized
	 * @throws IOException If an I/O error occurs
	 * @throws InvocationTargetException If there is any error during the deserialization process
	 * not caused by I/O.
	 * @throws IllegalAccessException If a required constructor is not accessible
	 * @throws InstantiationException If an object cannot be instantiated
	 * @throws ClassNotFoundException If a class by that name cannot be found.
	 */
	public static Object load(InputStream inputStream, String correctClassName, ClassLoader classLoader) throws IOException, InvocationTargetException, IllegalAccessException, InstantiationException, ClassNotFoundException {
		// Reading needs the same layering as save: a gzip stream carrying XML text.
		BufferedInputStream binput = new BufferedInputStream(inputStream);
		GZIPInputStream ginput = new GZIPInputStream(binput);
		
		InputStreamReader ireader = new InputStreamReader(ginput);
		try {
			XmlReader reader = new XmlReader(classLoader);
			return reader.loadXml(ireader, correctClassName);
		} finally {
			// Closing the reader also closes the caller's stream.
			ireader.close();
		}
	}
}
