/*
 * Tests RandomFileInputStream on files in a JUnit temporary directory: reading with a progress
 * callback, rewinding to a mark, and reset without a mark.
 */
package ch.tachyon.tunnel.audio.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RandomFileInputStreamTest {
	@TempDir
	Path dir;

	@Test
	void readsWithProgressAndRewindsToTheMark() throws IOException {
		File file = dir.resolve("data.bin").toFile();
		Files.write(file.toPath(), new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		List<Double> progress = new ArrayList<Double>();
		// The callback records each progress report as the fraction value / max.
		try (RandomFileInputStream in = new RandomFileInputStream(file, (value, max) -> progress.add(value / max))) {
			byte[] head = new byte[2];
			assertEquals(2, in.read(head));
			// Marks position 2, after the two head bytes, so reset returns there.
			in.mark(0);
			byte[] first = new byte[4];
			assertEquals(4, in.read(first));
			in.reset();
			byte[] again = new byte[4];
			assertEquals(4, in.read(again));
			assertArrayEquals(new byte[] { 3, 4, 5, 6 }, first);
			assertArrayEquals(first, again);
			// After rereading bytes 3 to 6 the position is 6 of 8, so 2 bytes remain.
			assertEquals(2, in.available());
		}
		// Reads report the position before them, reset the one after it: 0, 2/8, 2/8 (reset),
		// 2/8, and 6/8 at close.
		assertEquals(List.of(0.0, 0.25, 0.25, 0.25, 0.75), progress);
	}

	@Test
	void resetWithoutMarkFails() throws IOException {
		File file = dir.resolve("empty.bin").toFile();
		Files.write(file.toPath(), new byte[] { 1 });
		try (RandomFileInputStream in = new RandomFileInputStream(file)) {
			// Without an earlier mark, reset fails with the message No mark().
			IOException ex = assertThrows(IOException.class, in::reset);
			assertEquals("No mark()", ex.getMessage());
		}
	}
}
