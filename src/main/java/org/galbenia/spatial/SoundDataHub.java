/*
 * The one place that sound events go through: views report a selected or published sound, a play
 * mode change or a transport command here, and the hub passes it on to every registered listener
 * (the player, the scene tree, the brush toolbar, ...). The hub remembers the play mode so that a
 * key toggle can flip it, and the last selection.
 */
package org.galbenia.spatial;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes sound events on to its listeners. {@link #getCurrent()} is the hub the application uses.
 */
public class SoundDataHub implements SoundDataListener {
	private static final SoundDataHub current = new SoundDataHub();

	private final List<SoundDataListener> listeners = new CopyOnWriteArrayList<>();
	private PlayMode playMode = PlayMode.ALL;
	private SoundData selected;

	/** The hub the application uses. */
	public static SoundDataHub getCurrent() { return current; }

	/** Registers a listener; it gets every later event. */
	public void addListener(SoundDataListener listener) {
		listeners.add(listener);
	}

	/** Stops sending events to a listener. */
	public void removeListener(SoundDataListener listener) {
		listeners.remove(listener);
	}

	/** The sound most recently selected through this hub, or null. */
	public SoundData getSelected() { return selected; }

	/** The current play mode; {@link PlayMode#ALL} until changed. */
	public PlayMode getPlayMode() { return playMode; }

	@Override
	public void selected(SoundData d) {
		selected = d;
		listeners.forEach(l -> l.selected(d));
	}

	@Override
	public void published(int index, SoundData d) {
		listeners.forEach(l -> l.published(index, d));
	}

	/** Records the play mode and passes it on. */
	@Override
	public void setPlayMode(PlayMode mode) {
		playMode = mode;
		listeners.forEach(l -> l.setPlayMode(mode));
	}

	/** Passes the new channel names on to the listeners. */
	public void updateChannels(List<String> channels) {
		updatedChannels(channels);
	}

	@Override
	public void updatedChannels(List<String> channels) {
		listeners.forEach(l -> l.updatedChannels(channels));
	}

	@Override
	public void play() { listeners.forEach(SoundDataListener::play); }

	@Override
	public void pause() { listeners.forEach(SoundDataListener::pause); }

	@Override
	public void seek(double time) { listeners.forEach(l -> l.seek(time)); }

	@Override
	public void togglePlay() { listeners.forEach(SoundDataListener::togglePlay); }
}
