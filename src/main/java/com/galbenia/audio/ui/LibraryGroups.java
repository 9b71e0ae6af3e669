/*
 * Abstraction over the multi-channel audio groups on disk, used while building the library tree.
 * groupsIn lists the groups living in one directory so they can be shown together, and isClaimed
 * tells whether a file belongs to a group shown elsewhere so it is skipped where it sits.
 * membersOf lists a group's files. generation lets callers tell whether those answers may have
 * changed, and NONE supplies no groups and claims nothing.
 */
package com.galbenia.audio.ui;

import java.io.File;
import java.util.List;

import org.galbenia.audio.api.Audio;

/**
 * Read-only access to the multi-channel audio groups
 * ({@link Audio.AudioLayerGroup}) present on disk, so that they can be
 * rendered as a unit under a shared parent node instead of as flat files.
 *
 * <p>Consumers without grouping data pass {@link #NONE}, which renders
 * every file flat.</p>
 */
public interface LibraryGroups {

    /** No grouping data — every file renders flat. */
    LibraryGroups NONE = new LibraryGroups() {
        @Override
        public List<Audio.AudioLayerGroup> groupsIn(File directory) {
            return List.of();
        }

        @Override
        public boolean isClaimed(String canonicalPath) {
            return false;
        }
    };

    /**
     * Every group whose members currently live directly in the given directory.
     *
     * @param directory A directory
     * @return The groups present there, possibly empty
     */
    List<Audio.AudioLayerGroup> groupsIn(File directory);

    /**
     * The generation of the data that answers {@link #groupsIn} and
     * {@link #isClaimed} — a counter that must not change while that answer
     * does not.
     *
     * @return The generation, or {@code 0} when the source cannot report one
     */
    default long generation() {
        return 0;
    }

    /**
     * Whether a file is the member of a group shown elsewhere, and so must not
     * also be rendered where it currently sits.
     *
     * @param canonicalPath The canonical path of the file
     * @return Whether the file belongs to a group rendered elsewhere
     */
    boolean isClaimed(String canonicalPath);

    /**
     * The files that belong to a group, members and manifest alike.
     *
     * @param group The group
     * @return The group's files, empty by default
     */
    default List<File> membersOf(Audio.AudioLayerGroup group) {
        // By default a group reports no files; implementations that know group contents override
        // this.
        return List.of();
    }
}
