/*
 * Wraps an already built Mesh as a Resource so it can be handed to code that expects resources. It
 * holds the mesh, a URI and its own Permissions. Every load, send, save or stream method throws
 * the shared exception built by unserializable.
 */
package org.galbenia.space.format;

import io.galbenia.resource.IOStreams;
import io.galbenia.resource.Permissions;
import io.galbenia.resource.Resource;

import java.io.InputStream;

import org.galbenia.space.Mesh;

public class MeshResource implements Resource<Mesh> {
	private final Mesh mesh;
	private final Permissions permissions;

	/**
	 * Not final: it stays null until setURI is called, and it is only stored, never used to load.
	 */
	private String uri;

	public MeshResource(Mesh mesh) {
		this.mesh = mesh;
		this.permissions = new Permissions();
	}

	@Override
	public void load(IOStreams io) { throw unserializable(); }

	@Override
	public void load(byte[] data, long offset, int len) { throw unserializable(); }

	@Override
	public void loadFromURI() { throw unserializable(); }

	@Override
	public void send(IOStreams io) { throw unserializable(); }

	@Override
	public void saveLocal(String file) { throw unserializable(); }

	@Override
	public String getURI() { return uri; }

	@Override
	public void setURI(String uri) { this.uri = uri; }

	@Override
	public Mesh getData() { return getMesh(); }

	public Mesh getMesh() { return mesh; }

	@Override
	public InputStream getInputStream() { throw unserializable(); }

	@Override
	public Permissions getPermissions() { return permissions; }

	/**
	 * Package-private so SceneResource throws the same message. It returns the exception rather
	 * than throwing it, so callers write throw unserializable().
	 */
	static UnsupportedOperationException unserializable() {
		return new UnsupportedOperationException("An in-memory resource has no serialized form; convert it to a file format first");
	}
}
