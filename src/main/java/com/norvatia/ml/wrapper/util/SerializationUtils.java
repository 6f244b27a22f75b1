/*
 * Converts objects to and from Java serialization bytes, kept as a file or as Base64 text, with
 * toBytes and fromBytes doing the work for both forms. Each public method wraps IOException in an
 * MLException; fromBytes folds ClassNotFoundException into IOException so one catch covers both.
 */
package com.norvatia.ml.wrapper.util;

import com.norvatia.ml.wrapper.exception.MLException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * Java serialization of model objects, to a file or to Base64 text.
 */
public class SerializationUtils {

	public static void serialize(Object object, String path) throws MLException {
		try {
			// createParent makes the model folder first, so writing into a folder that does not
			// exist yet needs no earlier step.
			Files.write(FileUtils.createParent(path), toBytes(object));
		} catch (IOException e) {
			throw new MLException("Could not serialize to " + path, e);
		}
	}

	public static Object deserialize(String path) throws MLException {
		try {
			return fromBytes(Files.readAllBytes(Paths.get(path)));
		} catch (IOException e) {
			throw new MLException("Could not deserialize " + path, e);
		}
	}

	public static String serializeToString(Object object) throws MLException {
		try {
			return Base64.getEncoder().encodeToString(toBytes(object));
		} catch (IOException e) {
			throw new MLException("Could not serialize the model", e);
		}
	}

	public static <T> T deserializeToObject(String text, Class<T> type) throws MLException {
		try {
			// When the text holds an object of another class, type.cast throws an unchecked
			// ClassCastException, not an MLException.
			return type.cast(fromBytes(Base64.getDecoder().decode(text)));
		} catch (IOException e) {
			throw new MLException("Could not deserialize the model", e);
		}
	}

	private static byte[] toBytes(Object object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The stream is closed before toByteArray because closing flushes its buffered block data;
		// reading the bytes inside the try could return them cut short.
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		return bytes.toByteArray();
	}

	private static Object fromBytes(byte[] bytes) throws IOException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}
}
