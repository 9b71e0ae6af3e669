package com.galbenia.audio.ui;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Carry-out for a rename request decided by {@link SampleRenameDialog}.
 *
 * <p>The operation owns no UI; it returns a {@link Result} describing what
 * happened or why it did not happen, so the caller can translate the
 * outcome into the appropriate user-facing feedback.</p>
 *
 * <p>Renames are attempted with {@link StandardCopyOption#ATOMIC_MOVE} and
 * fall back to a non-atomic move if that fails. Collisions with existing
 * files are reported as {@link Status#COLLISION} rather than silently
 * overwriting.</p>
 */
public final class SampleRenameOperation {

	private final File source;

	/**
	 * @param source the file to rename; existence and permissions are the
	 *               caller's responsibility and this class only attempts a move
	 */
	public SampleRenameOperation(File source) {
		this.source = source;
	}

	/**
	 * Possible outcomes from {@link #rename(String)}.
	 */
	public enum Status {
		/** Move succeeded; {@link Result#renamedFile} holds the new path. */
		SUCCESS,
		/** User supplied no name (blank string). */
		EMPTY_NAME,
		/** User supplied a path with directory separators. */
		INVALID_NAME,
		/** Requested name equals the source's current name (no-op). */
		UNCHANGED,
		/** A different file already exists at the target path. */
		COLLISION,
		/** The source file is missing or is a directory. */
		SOURCE_NOT_FOUND,
		/**
		 * Move failed at the file-system level after the request passed
		 * validation (e.g. destination permission denied).
		 */
		IO_ERROR
	}

	/**
	 * Outcome of a rename attempt.
	 *
	 * @param status      one of {@link Status}
	 * @param renamedFile the destination file on {@link Status#SUCCESS},
	 *                    the source file on {@link Status#UNCHANGED},
	 *                    {@code null} otherwise
	 * @param message     user-facing message for failure outcomes;
	 *                    {@code null} on success or no-op
	 */
	public record Result(Status status, File renamedFile, String message) {
		/** @return true only for {@link Status#SUCCESS} */
		public boolean isSuccess() {
			return status == Status.SUCCESS;
		}
	}

	/**
	 * Attempt to move the source file to {@code requestedName}, after
	 * normalisation by {@link SampleFileName#normalized()}. The normaliser
	 * is invoked here so callers can pass through the value they received
	 * from {@link SampleRenameDialog}.
	 *
	 * @param requestedName the leaf name the user typed (no path prefix)
	 * @return a {@link Result} describing the outcome
	 */
	public Result rename(String requestedName) {
		// The source is checked before the name, so a missing file is reported even when the name
		// is also blank.
		if (source == null || !source.exists() || source.isDirectory()) {
			return new Result(Status.SOURCE_NOT_FOUND, null,
					"The selected sample could not be found on disk.");
		}

		SampleFileName normaliser = new SampleFileName(requestedName);
		String newName = normaliser.normalized();

		if (newName == null) {
			return new Result(Status.EMPTY_NAME, null,
					"Please enter a name for the sample.");
		}

		// Reject any path-bearing input. SampleFileName.leaf() would
		// silently fold slashes into underscores, which is the right
		// behaviour for the Save flow but wrong here — a rename that
		// quietly moved the file into a different directory would be
		// surprising. Inspect the normalised name via isLeaf().
		if (!new SampleFileName(newName).isLeaf()) {
			return new Result(Status.INVALID_NAME, null,
					"\"" + requestedName + "\" is not a valid filename. "
							+ "Path separators are not allowed.");
		}

		// The comparison is case-sensitive, so a case-only change is not UNCHANGED and goes on to
		// the move.
		if (newName.equals(source.getName())) {
			return new Result(Status.UNCHANGED, source, null);
		}

		File parent = source.getParentFile();
		// source.getParentFile() may be null if the source was referenced by
		// a bare relative path; the name then resolves against the current
		// working directory.
		File target = parent == null ? new File(newName) : new File(parent, newName);

		// On a case-insensitive filesystem a case-only rename (e.g.
		// Foo.wav -> foo.wav) makes the target appear to exist; when it
		// is the same file as the source, allow the move to proceed.
		boolean exists = target.exists();
		// isSource depends on Files.isSameFile, which on a case-insensitive filesystem resolves
		// both names to the same file.
		boolean isCaseOnlyEcho = exists && isSource(target);
		// There is a window between this check and the move in which another file can appear; the
		// atomic move will then fail or, in the fallback, the move is refused because
		// REPLACE_EXISTING is not passed.
		if (exists && !isCaseOnlyEcho) {
			return new Result(Status.COLLISION, null,
					"A file named \"" + newName + "\" already exists in this directory. "
							+ "Choose a different name.");
		}

		try {
			// ATOMIC_MOVE may replace an existing target on some platforms, so the collision check
			// above is what keeps it from overwriting.
			Path moved = Files.move(source.toPath(), target.toPath(),
					StandardCopyOption.ATOMIC_MOVE);
			return new Result(Status.SUCCESS, moved.toFile(), null);
		} catch (UnsupportedOperationException | IOException atomicFailed) {
			// Some filesystems reject ATOMIC_MOVE. Fall back to the
			// non-atomic move; collisions with a different existing
			// file were already excluded above.
			if (isCaseOnlyEcho) {
				// Case-only rename failed; surface the failure rather than
				// attempting the non-atomic fallback.
				return new Result(Status.IO_ERROR, null,
						"Could not rename the sample: " + atomicFailed.getMessage());
			}
			try {
				// Without REPLACE_EXISTING this throws FileAlreadyExistsException if the target
				// appeared after the collision check, so a different file is not overwritten.
				Path moved = Files.move(source.toPath(), target.toPath());
				return new Result(Status.SUCCESS, moved.toFile(), null);
			} catch (IOException e) {
				return new Result(Status.IO_ERROR, null,
						"Could not rename the sample: " + e.getMessage());
			}
		}
	}

	/**
	 * @return true when {@code target} and the source identify the same
	 * on-disk file (e.g. case-only rename on a case-insensitive filesystem)
	 */
	private boolean isSource(File target) {
		try {
			return Files.isSameFile(source.toPath(), target.toPath());
		} catch (IOException e) {
			// A failure to compare is treated as different files, so the existing target is
			// reported as a collision.
			return false;
		}
	}
}
