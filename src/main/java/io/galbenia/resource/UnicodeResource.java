/*
 * A resource of text. The text is read from a file, from bytes in UTF-8, from a stream or from its
 * URI, and is served as a UTF-8 stream; text file formats build on it.
 */
package io.galbenia.resource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Text held in memory, in UTF-8 when serialized. On a stream it is sent as its byte length
 * followed by its bytes.
 */
public class UnicodeResource implements Resource<String> {
	private final Permissions permissions = new Permissions();
	private String text;
	private String uri;

	/**
	 * A resource that holds no text until one of the load methods is called.
	 */
	public UnicodeResource() { }

	/**
	 * A resource of the text of the given file, whose URI it takes.
	 *
	 * @throws IOException if the file cannot be read
	 */
	public UnicodeResource(File file) throws IOException {
		this.text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
		this.uri = file.toURI().toString();
	}

	/**
	 * A resource of the given text.
	 */
	public UnicodeResource(String text) {
		this.text = text;
	}

	@Override
	public void load(IOStreams io) throws IOException {
		byte[] data = new byte[io.in.readInt()];
		io.in.readFully(data);
		text = new String(data, StandardCharsets.UTF_8);
	}

	@Override
	public void load(byte[] data, long offset, int len) {
		if (offset < 0 || len < 0 || offset + len > data.length) {
			throw new IndexOutOfBoundsException(len + " bytes at " + offset + " of " + data.length);
		}

		text = new String(data, (int) offset, len, StandardCharsets.UTF_8);
	}

	@Override
	public void loadFromURI() throws IOException {
		if (uri == null) throw new IOException("The resource has no URI to load from");

		try (InputStream in = URI.create(uri).toURL().openStream()) {
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Override
	public void send(IOStreams io) throws IOException {
		byte[] data = bytes();
		io.out.writeInt(data.length);
		io.out.write(data);
		io.out.flush();
	}

	@Override
	public void saveLocal(String file) throws IOException {
		Files.write(Path.of(file), bytes());
	}

	@Override
	public String getURI() { return uri; }

	@Override
	public void setURI(String uri) { this.uri = uri; }

	/**
	 * The text, or {@code null} if none has been loaded.
	 */
	@Override
	public String getData() { return text; }

	/**
	 * The text as a UTF-8 stream.
	 *
	 * @throws IllegalStateException if no text has been loaded
	 */
	@Override
	public InputStream getInputStream() {
		return new ByteArrayInputStream(bytes());
	}

	@Override
	public Permissions getPermissions() { return permissions; }

	private byte[] bytes() {
		if (text == null) throw new IllegalStateException("The resource holds no text; load it first");
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
