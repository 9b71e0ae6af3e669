package org.galbenia.studio.persistence;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.galbenia.audio.api.Audio;
import org.galbenia.persist.index.ProtobufDiskStore;

/**
 * A {@link ProtobufDiskStore}-backed store of {@link Audio.AudioLayerGroup} entries,
 * keyed by group key.
 */
public class ProtobufLayerGroupStore implements Closeable {
	/**
	 * All reads and writes go through this one disk store; the class adds no caching of its own.
	 */
	private final ProtobufDiskStore<Audio.AudioLayerGroup> diskStore;

	/**
	 * Opens a layer group store under the given root directory.
	 *
	 * @param rootDir the root storage directory
	 */
	public ProtobufLayerGroupStore(File rootDir) {
		this.diskStore = new ProtobufDiskStore<>(rootDir, Audio.AudioLayerGroup.parser());
	}

	/** Returns the underlying disk store. */
	public ProtobufDiskStore<Audio.AudioLayerGroup> getDiskStore() { return diskStore; }

	/**
	 * Stores a layer group, keyed by its {@link Audio.AudioLayerGroup#getKey()}.
	 *
	 * @param group the layer group proto
	 */
	public void put(Audio.AudioLayerGroup group) { diskStore.put(group.getKey(), group); }

	/**
	 * Retrieves a layer group by key.
	 *
	 * @param key the group key
	 * @return the layer group
	 */
	public Audio.AudioLayerGroup get(String key) { return diskStore.get(key); }

	/**
	 * Removes a layer group by key.
	 *
	 * @param key the group key
	 */
	public void delete(String key) { diskStore.delete(key); }

	/** Returns true if a group with the given key is present. */
	public boolean containsKey(String key) { return diskStore.containsKey(key); }

	/** Returns all stored layer group keys. */
	public Set<String> allKeys() { return diskStore.allIds(); }

	/** Returns every stored layer group. */
	public List<Audio.AudioLayerGroup> allGroups() {
		// Every stored group is collected into memory in a single list, so the cost grows with the
		// size of the store.
		List<Audio.AudioLayerGroup> result = new ArrayList<>();
		diskStore.scan(result::add);
		return result;
	}

	/** Returns the number of stored layer groups. */
	public int size() { return diskStore.size(); }

	/** Flushes the underlying disk store. */
	public void flush() { diskStore.flush(); }

	/**
	 * Closing closes the shared disk store, which is also reachable through getDiskStore.
	 */
	@Override
	public void close() { diskStore.close(); }
}
