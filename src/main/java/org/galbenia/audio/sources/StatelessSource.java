/*
 * A generative sound source that keeps no state between uses: what it produces depends only on
 * what it is asked for, so it can be shared by every note that uses it. The library hands one out
 * for a sound (AudioLibraryUI.getSynthesizer), and note sources keep the factory that makes them.
 * The first commit only passes these sources along; it calls none of their members.
 */
package org.galbenia.audio.sources;

/**
 * A sound source without state.
 */
public interface StatelessSource {
}
