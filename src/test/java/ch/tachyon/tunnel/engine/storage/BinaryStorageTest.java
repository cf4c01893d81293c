/*
 * Checks BinaryStorage round trips through an in-memory stream: shared references and cycles come
 * back as one object, and a load that names an expected class refuses data of another class.
 */
package ch.tachyon.tunnel.engine.storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * Node is a bean whose getter and setter pairs give name, values and next, so one Node can refer
 * to itself.
 */
class BinaryStorageTest {

	/** A bean that refers to another. */
	public static class Node {
		private String name;
		private double[] values;
		private Node next;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public double[] getValues() {
			return values;
		}

		public void setValues(double[] values) {
			this.values = values;
		}

		public Node getNext() {
			return next;
		}

		public void setNext(Node next) {
			this.next = next;
		}
	}

	@Test
	void anObjectReferencedTwiceOrInACycleIsReadBackAsOne() throws Exception {
		Node node = new Node();
		node.setName("näive <&>");
		node.setValues(new double[] { 1.5, Double.NaN });
		node.setNext(node);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The array holds the same node twice, a null and a boxed char; node.next points back to
		// node, a cycle.
		BinaryStorage.save(new Object[] { node, node, null, 'x' }, null, output);

		// A null second argument loads without an expected class.
		Object[] loaded = (Object[]) BinaryStorage.load(new ByteArrayInputStream(output.toByteArray()), null, getClass().getClassLoader());
		Node first = (Node) loaded[0];
		// Identity, not equality: both slots and the cycle must resolve to the single loaded
		// object.
		assertSame(first, loaded[1]);
		assertSame(first, first.getNext());
		assertEquals("näive <&>", first.getName());
		// JUnit compares doubles bit for bit here, so NaN must come back as NaN for this to pass.
		assertArrayEquals(new double[] { 1.5, Double.NaN }, first.getValues());
		assertEquals(null, loaded[2]);
		assertEquals('x', loaded[3]);
	}

	@Test
	void dataOfAnotherClassIsRefused() throws Exception {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		BinaryStorage.save("text", null, output);
		// A String is stored, but Object[][] is asked for, so load must fail with IOException
		// instead of returning the String.
		assertThrows(IOException.class, () -> BinaryStorage.load(new ByteArrayInputStream(output.toByteArray()), Object[][].class.getName(), getClass().getClassLoader()));
	}
}
