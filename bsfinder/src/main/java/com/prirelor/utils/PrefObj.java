/*
 * putObject serializes the object with Java serialization and empties the child node named key. It
 * then writes the bytes as consecutive pieces under the keys "0", "1" and so on. getObject reads
 * those keys in order until the first one is missing, joins the pieces and deserializes the
 * result. Both methods address the same child node, so a later put fully replaces an earlier one.
 */
package com.prirelor.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Stores a Serializable object in a Preferences node. The serialized object
 * is split into pieces below the value length limit, kept as the keys
 * "0", "1", ... of the child node named key.
 */
public class PrefObj {

	/**
	 * putByteArray stores Base64 text, four characters for every three bytes, so pieces of three
	 * quarters of the limit stay within it once encoded. With the limit of 8192 that is 6144
	 * bytes, and 13000 bytes become the keys "0", "1" and "2".
	 */
	private static final int PIECE_LENGTH = Preferences.MAX_VALUE_LENGTH * 3 / 4;

	public static void putObject(Preferences prefs, String key, Object o) throws IOException, BackingStoreException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(o);
		}
		byte[] data = bytes.toByteArray();

		Preferences node = prefs.node(key);
		// Clearing drops the pieces of a longer earlier object; without it, getObject would append
		// those old pieces and fail to deserialize.
		node.clear();
		for (int i = 0; i * PIECE_LENGTH < data.length; i++) {
			node.putByteArray(String.valueOf(i),
					Arrays.copyOfRange(data, i * PIECE_LENGTH, Math.min((i + 1) * PIECE_LENGTH, data.length)));
		}
	}

	public static Object getObject(Preferences prefs, String key) throws IOException, BackingStoreException,
			ClassNotFoundException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Preferences node = prefs.node(key);
		byte[] piece;
		// Stops at the first missing index, so the pieces must be numbered from 0 without gaps.
		for (int i = 0; (piece = node.getByteArray(String.valueOf(i), null)) != null; i++) {
			bytes.write(piece);
		}
		// A node with no pieces yields null instead of an exception from ObjectInputStream; node()
		// has just created that node if it was absent.
		if (bytes.size() == 0) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			return in.readObject();
		}
	}
}
