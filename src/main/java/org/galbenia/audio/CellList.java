/*
 * A list of audio cells that play together. Each cell holds the frames it plays and a cursor; the
 * list's line operation sums the next block of every cell into one mono block, with silence once
 * a cell has run out, and reports itself done when every cell has.
 */
package org.galbenia.audio;

import java.util.ArrayList;

import org.galbenia.audio.line.AudioLineOperation;
import org.galbenia.collect.PackedCollection;

/**
 * Cells mixed into one signal.
 */
public class CellList extends ArrayList<CellList.Cell> {
	/** An empty list. */
	public CellList() { }

	/**
	 * The operation that mixes the cells block by block. It advances the cells' cursors, so the
	 * list is played once.
	 */
	public AudioLineOperation toLineOperation() {
		return new AudioLineOperation() {
			@Override
			public PackedCollection next(int frames) {
				double[] block = new double[frames];
				for (Cell cell : CellList.this) cell.addNext(block);
				PackedCollection out = new PackedCollection(frames);
				out.setMem(0, block);
				return out;
			}

			@Override
			public boolean isComplete() {
				return CellList.this.stream().allMatch(Cell::isComplete);
			}
		};
	}

	/**
	 * One cell: frames played from the first, then silence.
	 */
	public static class Cell {
		private final double[] frames;
		private int position;

		/** @param frames the frames played */
		public Cell(double[] frames) {
			this.frames = frames;
		}

		/** Adds the next frames into the block and moves past them. */
		void addNext(double[] block) {
			int n = Math.max(0, Math.min(block.length, frames.length - position));
			for (int i = 0; i < n; i++) block[i] += frames[position + i];
			position += block.length;
		}

		/** Whether every frame has been played. */
		public boolean isComplete() { return position >= frames.length; }
	}
}
