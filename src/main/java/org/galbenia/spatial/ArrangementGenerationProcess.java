/*
 * The training loop of the arrangement population. Each cycle first breeds, when every network
 * has been rated: the better half stays and the worse half is replaced by variations of the
 * better half's genomes. Then every network without a score is rendered through the scene (each
 * channel to a stem WAV file, and their sum to a mix) and rated by how long its mix stays
 * healthy. Listeners hear of each render, score, error and step of progress. The population is
 * kept in an XML file (the networks file) and the renders in the folder "health" beside it.
 */
package org.galbenia.spatial;

import io.galbenia.lifecycle.Destroyable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.galbenia.audio.data.WaveData;
import org.galbenia.audio.data.WaveDetails;
import org.galbenia.audio.data.WaveDetailsFactory;
import org.galbenia.collect.PackedCollection;
import org.galbenia.heredity.Genome;
import org.galbenia.heredity.ProjectedGenome;
import org.galbenia.studio.AudioScene;
import org.galbenia.studio.health.AudioHealthScore;
import org.galbenia.studio.health.StableDurationHealthComputation;
import org.galbenia.util.KeyUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Renders, rates and breeds a population of {@link GenomicNetwork}s.
 */
public class ArrangementGenerationProcess implements Destroyable {
	private final String networksFile;
	private final File outputDirectory;

	private volatile List<GenomicNetwork> networks = List.of();
	private volatile Progress progress = new Progress(0, 0);

	private Function<GenomicNetwork, String> networkNaming = n -> String.valueOf(n.getIndex());
	private Consumer<WaveDetails> waveDetailsProcessor;
	private BiConsumer<GenomicNetwork, AudioHealthScore> scoreListener;
	private Consumer<Exception> errorListener;
	private Runnable cycleListener;
	private Runnable completionListener;
	private Consumer<GenomicNetwork> renderListener;

	/**
	 * @param networksFile the XML file the population is saved to and loaded from; renders go to
	 *                     the folder "health" beside it
	 */
	public ArrangementGenerationProcess(String networksFile) {
		this.networksFile = networksFile;
		File parent = new File(networksFile).getAbsoluteFile().getParentFile();
		this.outputDirectory = new File(parent, "health");
	}

	/** Names networks in log messages. */
	public void setNetworkNaming(Function<GenomicNetwork, String> networkNaming) { this.networkNaming = networkNaming; }
	/** Given the wave details of each rated mix (its identifier starts the names of the files kept). */
	public void setWaveDetailsProcessor(Consumer<WaveDetails> processor) { this.waveDetailsProcessor = processor; }
	/** Told of each network rated and its score. */
	public void setScoreListener(BiConsumer<GenomicNetwork, AudioHealthScore> listener) { this.scoreListener = listener; }
	/** Told of each failure; the cycle goes on with the next network. */
	public void setErrorListener(Consumer<Exception> listener) { this.errorListener = listener; }
	/** Told whenever the progress changes. */
	public void setCycleListener(Runnable listener) { this.cycleListener = listener; }
	/** Told when a cycle is complete. */
	public void setCompletionListener(Runnable listener) { this.completionListener = listener; }
	/** Told of each network as its render starts. */
	public void setRenderListener(Consumer<GenomicNetwork> listener) { this.renderListener = listener; }

	/** A copy of the population. */
	public List<GenomicNetwork> getNetworks() { return new ArrayList<>(networks); }

	/** Replaces the population (the list is copied). */
	public void setNetworks(List<GenomicNetwork> networks) { this.networks = List.copyOf(networks); }

	/** The progress of the current cycle. */
	public Progress getProgress() { return progress; }

	/**
	 * Keeps the best networks: rated ones by falling score, then unrated ones in their order.
	 *
	 * @param count how many to keep; 0 empties the population
	 * @throws IllegalArgumentException for a negative count
	 */
	public void retainBest(int count) {
		if (count < 0) throw new IllegalArgumentException("count must not be negative");
		List<GenomicNetwork> ranked = new ArrayList<>(networks);
		ranked.sort(byScore());
		setNetworks(ranked.subList(0, Math.min(count, ranked.size())));
	}

	/**
	 * Runs cycles: each breeds (when every network is rated and there are two or more), then
	 * renders and rates every unrated network, then saves the population.
	 *
	 * @param scene the scene the genomes arrange; its genome is changed
	 * @param count the number of cycles
	 */
	public void iterate(AudioScene<?> scene, int count) {
		for (int cycle = 0; cycle < count; cycle++) {
			breed();

			List<GenomicNetwork> pending = networks.stream()
					.filter(n -> n.getHealthScore() == null).toList();
			progress = new Progress(0, pending.size());
			notify(cycleListener);

			for (GenomicNetwork network : pending) {
				try {
					render(scene, network);
				} catch (Exception e) {
					error(e);
				}

				progress = new Progress(progress.completed() + 1, progress.total());
				notify(cycleListener);
			}

			try {
				saveNetworks();
			} catch (IOException e) {
				error(e);
			}

			notify(completionListener);
		}
	}

	/** Replaces the worse half of a fully rated population with variations of the better half. */
	protected void breed() {
		List<GenomicNetwork> ranked = new ArrayList<>(networks);
		if (ranked.size() < 2 || ranked.stream().anyMatch(n -> n.getHealthScore() == null)) return;

		ranked.sort(byScore());
		int keep = (ranked.size() + 1) / 2;
		List<GenomicNetwork> next = new ArrayList<>(ranked.subList(0, keep));
		int nextIndex = ranked.stream().mapToInt(GenomicNetwork::getIndex).max().orElse(-1) + 1;

		for (int i = keep; i < ranked.size(); i++) {
			Genome<PackedCollection> parent = next.get((i - keep) % keep).getGenome();
			ProjectedGenome projected = parent instanceof ProjectedGenome ?
					(ProjectedGenome) parent : new ProjectedGenome(parent.getParameters());
			next.add(new GenomicNetwork(nextIndex++, AudioScene.defaultVariation().apply(projected)));
		}

		setNetworks(next);
	}

	/** Renders one network's stems and mix, rates the mix and records the score. */
	protected void render(AudioScene<?> scene, GenomicNetwork network) throws IOException {
		if (renderListener != null) renderListener.accept(network);
		if (!outputDirectory.isDirectory() && !outputDirectory.mkdirs())
			throw new IOException("Unable to create " + outputDirectory);

		Genome<PackedCollection> genome = network.getGenome();
		if (genome == null) throw new IllegalArgumentException("Network " + networkNaming.apply(network) + " has no genome");

		long start = System.currentTimeMillis();
		scene.assignGenome(genome instanceof ProjectedGenome ?
				(ProjectedGenome) genome : new ProjectedGenome(genome.getParameters()));

		String id = "network-" + KeyUtils.generateKey();
		int frames = scene.getTotalSamples();
		PackedCollection mix = new PackedCollection(2, frames);
		double[] sum = new double[2 * frames];
		List<String> stems = new ArrayList<>();

		for (int c = 0; c < scene.getChannelCount(); c++) {
			PackedCollection stem = scene.renderChannel(c, frames);
			double[] values = stem.toArray();
			for (int i = 0; i < sum.length; i++) sum[i] += values[i];

			File stemFile = new File(outputDirectory, id + "-stem" + c + ".wav");
			if (!new WaveData(stem, scene.getSampleRate()).save(stemFile))
				throw new IOException("Could not write " + stemFile);
			stems.add(stemFile.getPath());
		}

		mix.setMem(0, sum);
		WaveData audio = new WaveData(mix, scene.getSampleRate());
		File output = new File(outputDirectory, id + ".wav");
		if (!audio.save(output)) throw new IOException("Could not write " + output);
		long time = System.currentTimeMillis() - start;

		AudioHealthScore score = new StableDurationHealthComputation(Math.max(1, frames))
				.computeHealth(audio, output.getPath(), stems, List.of(id), time);
		network.setHealthScore(score);

		if (waveDetailsProcessor != null) {
			waveDetailsProcessor.accept(new WaveDetailsFactory(scene.getSampleRate()).forAudio(id, audio, null));
		}

		if (scoreListener != null) scoreListener.accept(network, score);
	}

	/** Loads the population from the networks file; a missing file leaves it empty. */
	public void loadNetworks() {
		File file = new File(networksFile);
		if (!file.isFile()) {
			setNetworks(List.of());
			return;
		}

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = factory.newDocumentBuilder().parse(file);
			NodeList list = doc.getDocumentElement().getElementsByTagName("network");
			List<GenomicNetwork> loaded = new ArrayList<>();

			for (int i = 0; i < list.getLength(); i++) {
				Element e = (Element) list.item(i);
				GenomicNetwork network = new GenomicNetwork(Integer.parseInt(e.getAttribute("index")), null);

				String genome = text(e, "genome");
				if (genome != null && !genome.isBlank()) {
					List<Double> params = new ArrayList<>();
					for (String v : genome.trim().split("\\s+")) params.add(Double.parseDouble(v));
					network.setGenomeParameters(params);
				}

				NodeList health = e.getElementsByTagName("health");
				if (health.getLength() > 0) {
					Element h = (Element) health.item(0);
					network.setHealthScore(new AudioHealthScore(
							Double.parseDouble(h.getAttribute("score")),
							Double.parseDouble(h.getAttribute("duration")),
							h.hasAttribute("output") ? h.getAttribute("output") : null,
							texts(h, "stem"), texts(h, "identifier"),
							Long.parseLong(h.getAttribute("generationTime"))));
				}

				loaded.add(network);
			}

			setNetworks(loaded);
		} catch (ParserConfigurationException | SAXException | IOException | RuntimeException e) {
			throw new IllegalStateException("Unable to load " + networksFile, e);
		}
	}

	/** Saves the population to the networks file. */
	public void saveNetworks() throws IOException {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement("networks");
			doc.appendChild(root);

			for (GenomicNetwork network : networks) {
				Element e = doc.createElement("network");
				e.setAttribute("index", String.valueOf(network.getIndex()));
				List<Double> params = network.getGenomeParameters();
				if (params != null) {
					Element g = doc.createElement("genome");
					g.setTextContent(String.join(" ", params.stream().map(String::valueOf).toList()));
					e.appendChild(g);
				}

				AudioHealthScore score = network.getHealthScore();
				if (score != null) {
					Element h = doc.createElement("health");
					h.setAttribute("score", String.valueOf(score.getScore()));
					h.setAttribute("duration", String.valueOf(score.getDuration()));
					if (score.getOutput() != null) h.setAttribute("output", score.getOutput());
					h.setAttribute("generationTime", String.valueOf(score.getGenerationTime()));
					append(doc, h, "stem", score.getStems());
					append(doc, h, "identifier", score.getIdentifiers());
					e.appendChild(h);
				}

				root.appendChild(e);
			}

			File file = new File(networksFile);
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null && !parent.isDirectory()) parent.mkdirs();
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(doc), new StreamResult(file));
		} catch (ParserConfigurationException | TransformerException e) {
			throw new IOException("Unable to save " + networksFile, e);
		}
	}

	/** Clears the progress of the last cycle. */
	@Override
	public void destroy() {
		progress = new Progress(0, 0);
	}

	private static Comparator<GenomicNetwork> byScore() {
		return Comparator.comparing((GenomicNetwork n) -> n.getHealthScore() == null)
				.thenComparing(n -> n.getHealthScore() == null ? 0.0 : -n.getHealthScore().getScore());
	}

	private void error(Exception e) {
		if (errorListener != null) {
			errorListener.accept(e);
		} else {
			e.printStackTrace();
		}
	}

	private static void notify(Runnable listener) {
		if (listener != null) listener.run();
	}

	private static String text(Element parent, String tag) {
		NodeList list = parent.getElementsByTagName(tag);
		return list.getLength() == 0 ? null : list.item(0).getTextContent();
	}

	private static List<String> texts(Element parent, String tag) {
		NodeList list = parent.getElementsByTagName(tag);
		if (list.getLength() == 0) return null;
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getLength(); i++) out.add(list.item(i).getTextContent());
		return out;
	}

	private static void append(Document doc, Element parent, String tag, List<String> values) {
		if (values == null) return;
		values.stream().filter(Objects::nonNull).forEach(v -> {
			Element e = doc.createElement(tag);
			e.setTextContent(v);
			parent.appendChild(e);
		});
	}

	/**
	 * The progress of a cycle: networks rendered out of those pending.
	 *
	 * @param completed networks done
	 * @param total     networks pending when the cycle began
	 */
	public record Progress(int completed, int total) {
		/** Whether the cycle has a known number of networks. */
		public boolean isKnown() { return total > 0; }
		/** The fraction done, from 0 to 1. */
		public double fraction() { return total <= 0 ? 0.0 : completed / (double) total; }
		/** Networks still to do. */
		public int remaining() { return Math.max(0, total - completed); }
	}
}
