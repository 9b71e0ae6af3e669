/*
 * Reads and writes RIFF WAVE files: integer PCM of 8 to 32 bits, 32- and 64-bit IEEE float, and
 * the extensible format that wraps either. Opening a file reads its header (format, sample rate,
 * channel and frame counts, and the MIDI unity note of a "smpl" chunk when there is one) and
 * leaves the stream at the first frame, so frames can then be read in blocks. A new file is
 * written with its frame count given up front; closing it patches the header if fewer frames were
 * written. Samples are doubles in [-1, 1].
 */
package org.galbenia.audio;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * A WAV file opened for reading or created for writing.
 */
public class WavFile implements AutoCloseable {
	/** The format tag of integer PCM data. */
	public static final int FORMAT_PCM = 1;
	/** The format tag of IEEE float data. */
	public static final int FORMAT_FLOAT = 3;
	/** The format tag of the extensible format, whose sub-format names PCM or float. */
	public static final int FORMAT_EXTENSIBLE = 0xFFFE;

	private final File file;
	private final boolean writing;
	private int format;
	private int numChannels;
	private long numFrames;
	private long sampleRate;
	private int validBits;
	private int bytesPerSample;
	private int rootNote = -1;

	private InputStream in;
	private OutputStream out;
	/** The position of the RIFF size field, and of the data chunk's size field, when writing. */
	private long dataSizeOffset;
	private long framesDone;

	private WavFile(File file, boolean writing) {
		this.file = file;
		this.writing = writing;
	}

	/**
	 * Opens a WAV file and reads its header, leaving it ready to read frames.
	 *
	 * @throws IOException if the file cannot be read or is not a WAV file this class reads
	 */
	public static WavFile openWavFile(File file) throws IOException {
		WavFile wav = new WavFile(file, false);
		InputStream in = new BufferedInputStream(new FileInputStream(file), 65536);

		try {
			wav.readHeader(in);
		} catch (IOException | RuntimeException e) {
			in.close();
			throw e;
		}

		wav.in = in;
		return wav;
	}

	/**
	 * Creates a WAV file of integer PCM samples, with no unity note.
	 *
	 * @param numChannels the channel count
	 * @param numFrames   the number of frames that will be written
	 * @param validBits   the bits per sample, from 8 to 32
	 * @param sampleRate  the sample rate in Hz
	 */
	public static WavFile newWavFile(File file, int numChannels, long numFrames,
									 int validBits, long sampleRate) throws IOException {
		return newWavFile(file, numChannels, numFrames, validBits, sampleRate, -1);
	}

	/**
	 * Creates a WAV file of integer PCM samples. A {@code rootNote} from 0 to 127 is written
	 * as the MIDI unity note of a "smpl" chunk; a negative one writes no such chunk.
	 */
	public static WavFile newWavFile(File file, int numChannels, long numFrames,
									 int validBits, long sampleRate, int rootNote) throws IOException {
		if (numChannels < 1) throw new IllegalArgumentException("A WAV file needs at least one channel");
		if (numFrames < 0) throw new IllegalArgumentException("Negative frame count " + numFrames);
		if (validBits < 8 || validBits > 32) throw new IllegalArgumentException("Unsupported bit depth " + validBits);
		if (sampleRate <= 0) throw new IllegalArgumentException("Sample rate must be positive");
		if (rootNote > 127) throw new IllegalArgumentException("MIDI note out of range: " + rootNote);

		WavFile wav = new WavFile(file, true);
		wav.format = FORMAT_PCM;
		wav.numChannels = numChannels;
		wav.numFrames = numFrames;
		wav.validBits = validBits;
		wav.bytesPerSample = (validBits + 7) / 8;
		wav.sampleRate = sampleRate;
		wav.rootNote = rootNote;
		wav.out = new BufferedOutputStream(new FileOutputStream(file), 65536);

		try {
			wav.writeHeader();
		} catch (IOException e) {
			wav.out.close();
			throw e;
		}

		return wav;
	}

	/** The file this was opened on. */
	public File getFile() { return file; }

	/** The number of channels. */
	public int getNumChannels() { return numChannels; }

	/** The number of frames (one sample per channel) in the file. */
	public long getNumFrames() { return numFrames; }

	/** The sample rate in Hz. */
	public long getSampleRate() { return sampleRate; }

	/** The bits per sample. */
	public int getValidBits() { return validBits; }

	/** True when the samples are IEEE floats rather than integers. */
	public boolean isFloat() { return format == FORMAT_FLOAT; }

	/** The MIDI unity note from the file's "smpl" chunk, or -1 when it has none. */
	public int getRootNote() { return rootNote; }

	/** The number of frames not yet read or written. */
	public long getFramesRemaining() { return numFrames - framesDone; }

	/**
	 * Reads up to {@code count} frames into {@code buffer[channel][offset ...]}.
	 *
	 * @return the number of frames read; 0 at the end of the data
	 */
	public int readFrames(double[][] buffer, int offset, int count) throws IOException {
		if (writing) throw new IOException("Cannot read from a WAV file opened for writing");

		int frames = (int) Math.min(count, numFrames - framesDone);
		byte[] bytes = new byte[bytesPerSample];

		for (int f = 0; f < frames; f++) {
			for (int c = 0; c < numChannels; c++) {
				readFully(in, bytes);
				buffer[c][offset + f] = decode(bytes);
			}
		}

		framesDone += frames;
		return frames;
	}

	/**
	 * Writes {@code count} frames from {@code buffer[channel][offset ...]}. Values outside
	 * [-1, 1] are clipped.
	 *
	 * @return the number of frames written
	 */
	public int writeFrames(double[][] buffer, int offset, int count) throws IOException {
		if (!writing) throw new IOException("Cannot write to a WAV file opened for reading");
		if (framesDone + count > numFrames) {
			throw new IOException("Writing " + count + " frames would pass the " + numFrames + " declared");
		}

		byte[] bytes = new byte[bytesPerSample];
		for (int f = 0; f < count; f++) {
			for (int c = 0; c < numChannels; c++) {
				encode(buffer[c][offset + f], bytes);
				out.write(bytes);
			}
		}

		framesDone += count;
		return count;
	}

	/** Closes the file; a written file whose frames fell short has its header sizes corrected. */
	@Override
	public void close() throws IOException {
		if (in != null) {
			in.close();
			in = null;
		}

		if (out != null) {
			out.close();
			out = null;

			if (framesDone < numFrames) {
				long dataBytes = framesDone * numChannels * bytesPerSample;
				try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
					long pad = dataBytes % 2;
					raf.setLength(dataSizeOffset + 4 + dataBytes + pad);
					raf.seek(dataSizeOffset);
					raf.write(le32(dataBytes));
					raf.seek(4);
					raf.write(le32(raf.length() - 8));
				}
				numFrames = framesDone;
			} else if (numFrames * numChannels * bytesPerSample % 2 == 1) {
				// A chunk of odd length is followed by a pad byte.
				try (OutputStream o = new FileOutputStream(file, true)) {
					o.write(0);
				}
			}
		}
	}

	private void readHeader(InputStream in) throws IOException {
		byte[] four = new byte[4];
		readFully(in, four);
		if (!"RIFF".equals(new String(four, "US-ASCII"))) throw new IOException(file + " is not a RIFF file");
		readInt(in);
		readFully(in, four);
		if (!"WAVE".equals(new String(four, "US-ASCII"))) throw new IOException(file + " is not a WAVE file");

		boolean fmt = false;
		while (true) {
			try {
				readFully(in, four);
			} catch (EOFException e) {
				throw new IOException(file + " has no data chunk");
			}

			String id = new String(four, "US-ASCII");
			long size = readInt(in) & 0xFFFFFFFFL;

			if ("fmt ".equals(id)) {
				if (size < 16) throw new IOException(file + " has a short format chunk");
				format = readShort(in);
				numChannels = readShort(in);
				sampleRate = readInt(in) & 0xFFFFFFFFL;
				readInt(in);
				int blockAlign = readShort(in);
				validBits = readShort(in);
				long rest = size - 16;

				if (format == FORMAT_EXTENSIBLE && rest >= 10) {
					readShort(in);
					int valid = readShort(in);
					readInt(in);
					format = readShort(in);
					rest -= 10;
					if (valid > 0) validBits = valid;
				}

				skip(in, rest + (size % 2));
				if (numChannels < 1) throw new IOException(file + " has no channels");
				bytesPerSample = blockAlign / numChannels;
				if (format != FORMAT_PCM && format != FORMAT_FLOAT) {
					throw new IOException(file + " uses unsupported WAV format " + format);
				}
				if (format == FORMAT_FLOAT && bytesPerSample != 4 && bytesPerSample != 8) {
					throw new IOException(file + " has float samples of " + bytesPerSample + " bytes");
				}
				if (format == FORMAT_PCM && (bytesPerSample < 1 || bytesPerSample > 4)) {
					throw new IOException(file + " has samples of " + bytesPerSample + " bytes");
				}
				fmt = true;
			} else if ("smpl".equals(id) && size >= 16) {
				readInt(in);
				readInt(in);
				readInt(in);
				rootNote = (int) (readInt(in) & 0xFFFFFFFFL);
				if (rootNote > 127) rootNote = -1;
				skip(in, size - 16 + (size % 2));
			} else if ("data".equals(id)) {
				if (!fmt) throw new IOException(file + " has data before its format");
				numFrames = size / ((long) bytesPerSample * numChannels);
				return;
			} else {
				skip(in, size + (size % 2));
			}
		}
	}

	private void writeHeader() throws IOException {
		long dataBytes = numFrames * numChannels * bytesPerSample;
		int smplBytes = rootNote >= 0 ? 8 + 36 : 0;
		long riffSize = 4 + (8 + 16) + smplBytes + 8 + dataBytes + (dataBytes % 2);

		out.write("RIFF".getBytes("US-ASCII"));
		out.write(le32(riffSize));
		out.write("WAVE".getBytes("US-ASCII"));

		out.write("fmt ".getBytes("US-ASCII"));
		out.write(le32(16));
		out.write(le16(FORMAT_PCM));
		out.write(le16(numChannels));
		out.write(le32(sampleRate));
		out.write(le32(sampleRate * numChannels * bytesPerSample));
		out.write(le16(numChannels * bytesPerSample));
		out.write(le16(validBits));

		if (rootNote >= 0) {
			out.write("smpl".getBytes("US-ASCII"));
			out.write(le32(36));
			out.write(le32(0));
			out.write(le32(0));
			out.write(le32(Math.round(1e9 / sampleRate)));
			out.write(le32(rootNote));
			for (int i = 0; i < 5; i++) out.write(le32(0));
		}

		out.write("data".getBytes("US-ASCII"));
		dataSizeOffset = 12 + 8 + 16 + smplBytes + 4;
		out.write(le32(dataBytes));
	}

	private double decode(byte[] b) {
		if (format == FORMAT_FLOAT) {
			if (bytesPerSample == 4) {
				return Float.intBitsToFloat((int) littleEndian(b, 4));
			} else {
				return Double.longBitsToDouble(littleEndian(b, 8));
			}
		}

		if (bytesPerSample == 1) {
			// 8-bit WAV samples are unsigned, centred on 128.
			return ((b[0] & 0xFF) - 128) / 128.0;
		}

		long v = littleEndian(b, bytesPerSample);
		int bits = bytesPerSample * 8;
		// Sign-extend from the top bit of the stored sample.
		v = (v << (64 - bits)) >> (64 - bits);
		return v / (double) (1L << (bits - 1));
	}

	private void encode(double value, byte[] b) {
		double v = Math.max(-1.0, Math.min(1.0, value));

		if (bytesPerSample == 1) {
			b[0] = (byte) (Math.round(v * 127) + 128);
			return;
		}

		long max = (1L << (bytesPerSample * 8 - 1)) - 1;
		long s = Math.round(v * max);
		for (int i = 0; i < bytesPerSample; i++) {
			b[i] = (byte) (s >> (8 * i));
		}
	}

	private static long littleEndian(byte[] b, int n) {
		long v = 0;
		for (int i = n - 1; i >= 0; i--) {
			v = (v << 8) | (b[i] & 0xFF);
		}
		return v;
	}

	private static void readFully(InputStream in, byte[] b) throws IOException {
		int read = 0;
		while (read < b.length) {
			int n = in.read(b, read, b.length - read);
			if (n < 0) throw new EOFException();
			read += n;
		}
	}

	private static int readShort(InputStream in) throws IOException {
		byte[] b = new byte[2];
		readFully(in, b);
		return (int) littleEndian(b, 2);
	}

	private static int readInt(InputStream in) throws IOException {
		byte[] b = new byte[4];
		readFully(in, b);
		return (int) littleEndian(b, 4);
	}

	private static void skip(InputStream in, long n) throws IOException {
		while (n > 0) {
			long s = in.skip(n);
			if (s <= 0) {
				if (in.read() < 0) throw new EOFException();
				s = 1;
			}
			n -= s;
		}
	}

	private static byte[] le16(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8) };
	}

	private static byte[] le32(long v) {
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}
}
