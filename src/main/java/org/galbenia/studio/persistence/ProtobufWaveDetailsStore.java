/*
 * The library's store of wave details, on a ProtobufDiskStore of Audio.WaveDetailData keyed by
 * identifier. Details are stored without their audio (the library's files hold it). The library's
 * prototype index is kept beside it, in its own file.
 */
package org.galbenia.studio.persistence;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.function.Consumer;

import org.galbenia.audio.api.Audio;
import org.galbenia.audio.data.WaveDetails;
import org.galbenia.audio.similarity.PrototypeIndexData;
import org.galbenia.persist.index.ProtobufDiskStore;

/**
 * Wave details on disk, by identifier.
 */
public class ProtobufWaveDetailsStore implements Closeable {
	/** The file of the prototype index, in the store's folder. */
	public static final String PROTOTYPE_FILE = "prototypes.pb";

	private final File directory;
	private final ProtobufDiskStore<Audio.WaveDetailData> diskStore;

	/** Opens (creating when missing) the store in the given folder. */
	public ProtobufWaveDetailsStore(File directory) {
		this.directory = directory;
		this.diskStore = new ProtobufDiskStore<>(directory, Audio.WaveDetailData.parser());
	}

	/** Stores details, without their audio, under their identifier. */
	public void put(WaveDetails details) {
		diskStore.put(details.getIdentifier(), AudioLibraryPersistence.encode(details, false));
	}

	/** The stored details of the identifier, or null. */
	public WaveDetails get(String identifier) {
		Audio.WaveDetailData data = diskStore.get(identifier);
		return data == null ? null : AudioLibraryPersistence.decode(data);
	}

	/** Removes the stored details of the identifier. */
	public void delete(String identifier) { diskStore.delete(identifier); }

	/** Whether details of the identifier are stored. */
	public boolean containsKey(String identifier) { return diskStore.containsKey(identifier); }

	/** The identifiers of all stored details. */
	public Set<String> allIdentifiers() { return diskStore.allIds(); }

	/** The number of stored details. */
	public int size() { return diskStore.size(); }

	/** Passes all stored details to the consumer. */
	public void scan(Consumer<WaveDetails> consumer) {
		diskStore.scan(d -> consumer.accept(AudioLibraryPersistence.decode(d)));
	}

	/** The stored prototype index, or null when none is stored. */
	public PrototypeIndexData getPrototypeIndex() {
		File f = new File(directory, PROTOTYPE_FILE);
		if (!f.isFile()) return null;

		try (InputStream in = new FileInputStream(f)) {
			Audio.PrototypeIndex index = Audio.PrototypeIndex.parseFrom(in);
			return new PrototypeIndexData(index.getModelIdentifier().isEmpty() ? null : index.getModelIdentifier(),
					index.getLibrarySize(),
					index.getComputedAt(), index.getCommunitiesList().stream()
					.map(c -> new PrototypeIndexData.Community(c.getPrototypeIdentifier(),
							c.getCentrality(), c.getMemberIdentifiersList()))
					.toList());
		} catch (IOException e) {
			throw new UncheckedIOException("Unable to read " + f, e);
		}
	}

	/** Stores the prototype index, replacing any other; null removes it. */
	public void setPrototypeIndex(PrototypeIndexData index) {
		File f = new File(directory, PROTOTYPE_FILE);
		if (index == null) {
			f.delete();
			return;
		}

		Audio.PrototypeIndex.Builder data = Audio.PrototypeIndex.newBuilder()
				.setLibrarySize(index.librarySize())
				.setComputedAt(index.computedAt());
		if (index.modelIdentifier() != null) data.setModelIdentifier(index.modelIdentifier());
		index.communities().forEach(c -> data.addCommunities(Audio.PrototypeCommunity.newBuilder()
				.setPrototypeIdentifier(c.prototypeIdentifier())
				.setCentrality(c.centrality())
				.addAllMemberIdentifiers(c.memberIdentifiers())));

		File tmp = new File(directory, PROTOTYPE_FILE + ".tmp");
		try (OutputStream out = new FileOutputStream(tmp)) {
			data.build().writeTo(out);
		} catch (IOException e) {
			throw new UncheckedIOException("Unable to write " + tmp, e);
		}

		try {
			Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException("Unable to write " + f, e);
		}
	}

	/** Writes pending changes to disk. */
	public void flush() { diskStore.flush(); }

	/** Flushes and closes the store. */
	@Override
	public void close() { diskStore.close(); }
}
