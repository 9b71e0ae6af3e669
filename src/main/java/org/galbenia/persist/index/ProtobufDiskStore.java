/*
 * A store of protobuf messages by string key, kept in one append-only file in a folder. Each
 * record is the key and the message bytes (or a deletion mark), each length-prefixed. Opening the
 * store reads the file once to learn where the latest record of each key lies; a record cut short
 * by a crash is dropped. Writes wait in memory until flush (or until enough of them gather), and
 * reads see them at once. Closing rewrites the file without superseded records when they make up
 * more than half of it.
 */
package org.galbenia.persist.index;

import com.google.protobuf.Message;
import com.google.protobuf.Parser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Messages stored on disk by key.
 *
 * @param <T> the type of message
 */
public class ProtobufDiskStore<T extends Message> implements Closeable {
	/** The name of the file in the store's folder. */
	public static final String DATA_FILE = "records.pb";

	/** Writes held in memory before they are written out without a flush. */
	public static int maxPendingWrites = 256;

	private final File directory;
	private final File dataFile;
	private final Parser<T> parser;

	/** Where the bytes of each key's latest message lie in the file. */
	private final Map<String, long[]> index = new LinkedHashMap<>();
	/** Writes not yet in the file: a message, or null for a deletion. */
	private final Map<String, T> pending = new LinkedHashMap<>();
	private long fileLength;
	private long liveBytes;
	private RandomAccessFile reader;
	private boolean closed;

	/**
	 * Opens (creating when missing) the store in the given folder.
	 *
	 * @param directory the folder of the store
	 * @param parser    the parser of the stored messages
	 * @throws UncheckedIOException when the folder or its file cannot be used
	 */
	public ProtobufDiskStore(File directory, Parser<T> parser) {
		this.directory = directory;
		this.dataFile = new File(directory, DATA_FILE);
		this.parser = parser;

		try {
			Files.createDirectories(directory.toPath());
			if (!dataFile.exists()) Files.createFile(dataFile.toPath());
			readIndex();
			reader = new RandomAccessFile(dataFile, "r");
		} catch (IOException e) {
			throw new UncheckedIOException("Unable to open the store in " + directory, e);
		}
	}

	/** The folder of the store. */
	public File getDirectory() { return directory; }

	/** Stores a message under a key, replacing any other. */
	public synchronized void put(String key, T value) {
		checkOpen();
		if (key == null || value == null) throw new IllegalArgumentException("Key and value are required");
		pending.put(key, value);
		if (pending.size() >= maxPendingWrites) flush();
	}

	/** The message stored under a key, or null. */
	public synchronized T get(String key) {
		checkOpen();
		if (pending.containsKey(key)) return pending.get(key);

		long[] location = index.get(key);
		if (location == null) return null;

		try {
			byte[] bytes = new byte[(int) location[1]];
			reader.seek(location[0]);
			reader.readFully(bytes);
			return parser.parseFrom(bytes);
		} catch (IOException e) {
			throw new UncheckedIOException("Unable to read " + key + " from " + dataFile, e);
		}
	}

	/** Removes the message stored under a key. */
	public synchronized void delete(String key) {
		checkOpen();
		if (index.containsKey(key)) {
			pending.put(key, null);
		} else {
			pending.remove(key);
		}
	}

	/** Whether a message is stored under the key. */
	public synchronized boolean containsKey(String key) {
		if (pending.containsKey(key)) return pending.get(key) != null;
		return index.containsKey(key);
	}

	/** Every key with a stored message. */
	public synchronized Set<String> allIds() {
		Set<String> ids = new LinkedHashSet<>(index.keySet());
		pending.forEach((k, v) -> {
			if (v == null) ids.remove(k);
			else ids.add(k);
		});
		return ids;
	}

	/** The number of stored messages. */
	public synchronized int size() {
		return allIds().size();
	}

	/** Passes every stored message to the consumer. */
	public void scan(Consumer<T> consumer) {
		List<String> ids;
		synchronized (this) {
			ids = new ArrayList<>(allIds());
		}

		for (String id : ids) {
			T value = get(id);
			if (value != null) consumer.accept(value);
		}
	}

	/** Writes pending changes to the file and forces them to disk. */
	public synchronized void flush() {
		checkOpen();
		if (pending.isEmpty()) return;

		try (FileOutputStream fos = new FileOutputStream(dataFile, true);
			 DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fos, 65536))) {
			fos.getChannel().truncate(fileLength);
			long position = fileLength;
			Map<String, long[]> written = new LinkedHashMap<>();
			for (Map.Entry<String, T> e : pending.entrySet()) {
				byte[] key = e.getKey().getBytes(StandardCharsets.UTF_8);
				byte[] value = e.getValue() == null ? null : e.getValue().toByteArray();
				out.writeInt(key.length);
				out.write(key);
				out.writeInt(value == null ? -1 : value.length);
				position += 8 + key.length;

				if (value != null) {
					out.write(value);
					written.put(e.getKey(), new long[] { position, value.length });
					position += value.length;
				} else {
					written.put(e.getKey(), null);
				}
			}

			out.flush();
			fos.getFD().sync();
			for (Map.Entry<String, long[]> w : written.entrySet()) {
				long[] old = index.remove(w.getKey());
				if (old != null) liveBytes -= old[1];
				if (w.getValue() != null) {
					index.put(w.getKey(), w.getValue());
					liveBytes += w.getValue()[1];
				}
			}
			fileLength = position;
			pending.clear();
		} catch (IOException e) {
			throw new UncheckedIOException("Unable to write " + dataFile, e);
		}
	}

	/**
	 * Flushes, rewrites the file without superseded records when they are most of it, and closes
	 * the store. Closing again does nothing.
	 */
	@Override
	public synchronized void close() {
		if (closed) return;
		flush();

		try {
			if (fileLength > 0 && liveBytes * 2 < fileLength) compact();
			reader.close();
		} catch (IOException e) {
			throw new UncheckedIOException("Unable to close " + dataFile, e);
		} finally {
			closed = true;
		}
	}

	private void compact() throws IOException {
		File temp = new File(directory, DATA_FILE + ".tmp");
		Map<String, long[]> compacted = new HashMap<>();

		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp), 65536))) {
			long position = 0;
			for (Map.Entry<String, long[]> e : index.entrySet()) {
				byte[] key = e.getKey().getBytes(StandardCharsets.UTF_8);
				byte[] value = new byte[(int) e.getValue()[1]];
				reader.seek(e.getValue()[0]);
				reader.readFully(value);

				out.writeInt(key.length);
				out.write(key);
				out.writeInt(value.length);
				out.write(value);
				position += 8 + key.length;
				compacted.put(e.getKey(), new long[] { position, value.length });
				position += value.length;
			}
		}

		reader.close();
		Files.move(temp.toPath(), dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		index.clear();
		index.putAll(compacted);
		reader = new RandomAccessFile(dataFile, "r");
	}

	/** Reads the file to find the latest record of each key, dropping a torn last record. */
	private void readIndex() throws IOException {
		long position = 0;
		long valid = 0;

		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(dataFile), 65536))) {
			while (true) {
				int keyLength;
				try {
					keyLength = in.readInt();
				} catch (EOFException e) {
					break;
				}

				try {
					if (keyLength < 0) throw new EOFException();
					byte[] key = new byte[keyLength];
					in.readFully(key);
					int valueLength = in.readInt();
					position += 8 + keyLength;
					String k = new String(key, StandardCharsets.UTF_8);

					long[] old = index.remove(k);
					if (old != null) liveBytes -= old[1];

					if (valueLength >= 0) {
						in.readFully(new byte[valueLength]);
						index.put(k, new long[] { position, valueLength });
						liveBytes += valueLength;
						position += valueLength;
					}

					valid = position;
				} catch (EOFException e) {
					break;
				}
			}
		}

		if (valid < dataFile.length()) {
			try (RandomAccessFile raf = new RandomAccessFile(dataFile, "rw")) {
				raf.setLength(valid);
			}
		}

		fileLength = valid;
	}

	private void checkOpen() {
		if (closed) throw new IllegalStateException("The store in " + directory + " is closed");
	}

	@Override
	public synchronized String toString() {
		return "ProtobufDiskStore[" + directory + ", " + allIds().size() + " records]";
	}
}
