/*
 * Shows a two-dimensional frequency collection, loaded from a wave file in main, as a grayscale
 * image in a Swing panel. The constructor reads the collection into a flat array, takes its first
 * dimension as slices and its second as bins, and fills the image once. paint only draws that
 * prebuilt image at the panel's top-left corner, unscaled.
 */
package com.galbenia.audio.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JPanel;

import org.galbenia.audio.data.FileWaveDataProvider;
import org.galbenia.audio.data.WaveDetails;
import org.galbenia.audio.data.WaveDetailsFactory;
import org.galbenia.collect.PackedCollection;
import org.galbenia.io.Console;
import org.galbenia.io.ConsoleFeatures;
import org.galbenia.spatial.TemporalSpatialContext;
import org.galbenia.studio.AudioScene;

public class TemporalSpatialContextDemo extends JPanel implements ConsoleFeatures {
	public static final int width = 800;
	public static final int height = 300;

	public static double timeUnit = 0.5;
	public static double freqUnit = 0.5;

	public static final int length = 800;
	public static final int rows = 300;

	private double fftData[];
	private int slices;
	private int fftBins;

	private BufferedImage fftImage;

	private TemporalSpatialContext context;

	public TemporalSpatialContextDemo(PackedCollection data, TemporalSpatialContext context) {
		fftData = data.toArray();
		slices = data.getShape().length(0);
		fftBins = data.getShape().length(1);
		this.context = context;

		setBackground(Color.white);
		// Each slice is one pixel column and each bin one pixel row.
		fftImage = new BufferedImage(slices, fftBins, BufferedImage.TYPE_BYTE_GRAY);
		generateFFTImage();
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		g.drawImage(fftImage, 0, 0, null);
	}

	private void generateFFTImage() {
		int count = fftBins;

		for (int slice = 0; slice < slices; slice++) {
			for (int bin = 0; bin < count; bin++) {
				// The data is read row-major by slice: with 64 bins, slice 2 bin 5 is index 133.
				double amplitude = fftData[slice * fftBins + bin];
				// Amplitude is scaled by 8 and clamped to 0..255, so 10 gives 80 and 40 saturates
				// at 255.
				int intensity = (int) (8 * amplitude);
				intensity = Math.min(255, Math.max(0, intensity));
				// The row is flipped so that bin 0 lands on the bottom row of the image.
				fftImage.setRGB(slice, count - bin - 1, new Color(intensity, intensity, intensity).getRGB());
			}
		}

		log("Printed " + slices + " slices of FFT data");
	}

	public static void main(String[] args) {
		FileWaveDataProvider provider = new FileWaveDataProvider("/home/demo/audio/sample.wav");
		WaveDetailsFactory factory = new WaveDetailsFactory(32, 0.5, provider.getSampleRate());
		WaveDetails details = factory.forProvider(provider);
		PackedCollection fft = details.getFreqData();

		JFrame frame = new JFrame("TemporalSpatialContextDemo");
		frame.getContentPane().add(new TemporalSpatialContextDemo(fft, new TemporalSpatialContext(() -> 1.0, true)));
		frame.setSize(TemporalSpatialContextDemo.width, TemporalSpatialContextDemo.height);
		frame.setVisible(true);
	}

	@Override
	public Console console() {
		return AudioScene.console;
	}
}
