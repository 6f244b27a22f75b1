/*
 * Moves a model folder to and from one zip file and reads or writes its text files. The helpers
 * that throw MLException wrap each IOException with the INTERNAL_SERVER_ERROR status that the
 * two-argument constructor gives. convertFileToString and createParent pass IOException up for
 * their callers to wrap. zipFolder names entries by their path relative to the folder, so
 * unzipFolder into a folder rebuilds the same tree there. createParent is also used by
 * SerializationUtils, so each of these writes first makes the folders above its target.
 */
package com.norvatia.ml.wrapper.util;

import com.norvatia.ml.wrapper.exception.MLException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * File helpers of the model folder: zipping it for the store, and reading and writing its files.
 */
public class FileUtils {

	/**
	 * Names of fixed entries in a model folder: MLFiles appends MODEL_DIR's name to the model
	 * folder path, and the zip of that subfolder sits beside it as model.zip.
	 */
	public static enum Filename {
		MODEL_DIR("model");

		private final String name;

		Filename(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * Zips every file under folder, named by its path inside folder, into zipPath.
	 */
	public static void zipFolder(String folder, String zipPath) throws MLException {
		Path source = Paths.get(folder);
		// Files.walk keeps directory handles open until its stream is closed, hence the
		// try-with-resources; collecting the list before opening zipPath keeps a zip written
		// inside folder out of its own entries.
		try (Stream<Path> walk = Files.walk(source)) {
			List<Path> files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
			try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(Paths.get(zipPath)))) {
				for (Path file : files) {
					// Backslashes become slashes, the separator zip entries use, so on Windows the
					// file folder\a\b.ser is stored as a/b.ser.
					zip.putNextEntry(new ZipEntry(source.relativize(file).toString().replace('\\', '/')));
					Files.copy(file, zip);
					zip.closeEntry();
				}
			}
		} catch (IOException e) {
			throw new MLException("Could not zip " + folder, e);
		}
	}

	/**
	 * Extracts zipPath into folder, replacing files of the same name.
	 */
	public static void unzipFolder(String zipPath, String folder) throws MLException {
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Paths.get(zipPath)))) {
			// getNextEntry returns null after the last entry, which ends the loop; zipFolder
			// writes only regular files, so its zips hold no directory entries.
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				Path target = Paths.get(folder, entry.getName());
				// Folders are made per entry because none are stored; entry a/b.ser creates
				// folder/a before the file is opened.
				Files.createDirectories(target.getParent());
				try (OutputStream out = Files.newOutputStream(target)) {
					// ZipInputStream reads stop at the end of the current entry, so transferTo
					// copies only this entry's bytes.
					zip.transferTo(out);
				}
			}
		} catch (IOException e) {
			throw new MLException("Could not unzip " + zipPath, e);
		}
	}

	public static JSONObject convertFileToJson(String path) throws MLException {
		try {
			// Text that is not a JSON object makes the constructor throw an unchecked
			// JSONException, which passes through here without becoming an MLException.
			return new JSONObject(convertFileToString(path));
		} catch (IOException e) {
			throw new MLException("Could not read " + path, e);
		}
	}

	/**
	 * Throws IOException itself, so callers wrap it, as convertFileToJson does.
	 */
	public static String convertFileToString(String path) throws IOException {
		return Files.readString(Paths.get(path), StandardCharsets.UTF_8);
	}

	/**
	 * Writes text to path, creating the folders above it.
	 */
	public static void writeStringAsFile(String text, String path) throws MLException {
		try {
			Files.writeString(createParent(path), text, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new MLException("Could not write " + path, e);
		}
	}

	public static void deleteFile(String path) throws MLException {
		try {
			// A missing path is no error; a folder that still holds files makes deleteIfExists
			// throw, which becomes an MLException.
			Files.deleteIfExists(Paths.get(path));
		} catch (IOException e) {
			throw new MLException("Could not delete " + path, e);
		}
	}

	/**
	 * Creates the folders above path and returns it.
	 */
	public static Path createParent(String path) throws IOException {
		Path file = Paths.get(path);
		// The path is made absolute first because a bare name such as model.ser has a null parent;
		// any absolute path below the root has one.
		Files.createDirectories(file.toAbsolutePath().getParent());
		return file;
	}
}
