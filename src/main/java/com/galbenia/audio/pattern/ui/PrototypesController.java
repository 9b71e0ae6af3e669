/*
 * Fills the Prototypes grid with up to twelve clickable waveform cells, one per community of
 * similar samples in the current audio library. loadPrototypesIfNeeded is the entry point: it
 * turns the library's persisted prototype index into AudioPrototype objects once, shows them, and
 * starts discoverInBackground when the library reports that index as stale. That background path
 * recomputes the communities off the UI thread, hands the new index to the library, and replaces
 * the cache on the JavaFX thread. The discovering flag and cachedPrototypes are the state the two
 * paths share, and every label or grid change is posted with Platform.runLater.
 */
package com.galbenia.audio.pattern.ui;

import com.galbenia.audio.ui.AudioPrototype;
import com.galbenia.audio.ui.AudioRenderingFeatures;
import com.galbenia.audio.ui.PeakNormalizedWaveDetails;
import com.galbenia.ui.ColorManager;
import com.galbenia.ui.ExecutionFeatures;
import com.galbenia.ui.ExecutionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;

import org.galbenia.audio.AudioLibrary;
import org.galbenia.audio.similarity.PrototypeIndexData;
import org.galbenia.spatial.SpatialWaveDetails;
import org.galbenia.spatial.TemporalSpatialContext;
import org.galbenia.studio.discovery.PrototypeDiscovery;

/**
 * Panel controller for the Audio Library "Prototypes" tab. Owns
 * the prototype cell-rendering logic and the background discovery
 * orchestration; observes LibraryController for the current library
 * snapshot and forwards tree selection by delegating back through
 * {@link LibraryController#selectInTree(String)}.
 *
 * <p>All UI mutations are marshaled through {@link Platform#runLater};
 * heavy discovery work runs in the background via
 * {@link ExecutionFeatures#submitImmediate}.
 */
public class PrototypesController implements AudioRenderingFeatures, ExecutionFeatures {
	/**
	 * May be null, in which case display does nothing and no cells are built.
	 */
	private final GridPane prototypesGrid;
	private final ProgressIndicator prototypesProgress;
	/**
	 * If this label is null, updateStatus does nothing, so the progress indicator is not toggled
	 * either.
	 */
	private final Label prototypesStatusLabel;
	/**
	 * Supplies the library snapshot, the execution manager and tree selection; this controller
	 * keeps no library reference of its own.
	 */
	private final LibraryController library;

	/**
	 * Guards against concurrent discovery attempts.
	 */
	private volatile boolean discovering;

	/**
	 * Cached prototypes from the current library, populated once per index compute.
	 */
	private List<AudioPrototype> cachedPrototypes;

	/**
	 * Created lazily on the first display and then reused for every cell, so all cells share one
	 * colour mapping and one context.
	 */
	private ColorManager prototypeColors;
	private TemporalSpatialContext prototypeContext;

	/**
	 * Constructs a {@link PrototypesController} wired to the given Prototypes-tab
	 * nodes. State flows through the injected {@link LibraryController}.
	 *
	 * @param prototypesGrid     the GridPane that hosts prototype cells
	 * @param prototypesProgress the ProgressIndicator shown while discovery runs
	 * @param prototypesStatusLabel the Label showing discovery progress text
	 * @param library            the LibraryController providing library + execution + selectInTree
	 */
	public PrototypesController(GridPane prototypesGrid,
								ProgressIndicator prototypesProgress,
								Label prototypesStatusLabel,
								LibraryController library) {
		this.prototypesGrid = prototypesGrid;
		this.prototypesProgress = prototypesProgress;
		this.prototypesStatusLabel = prototypesStatusLabel;
		this.library = library;
	}

	/**
	 * Returns the execution manager of the owning {@link LibraryController},
	 * per the {@link ExecutionFeatures} contract.
	 *
	 * @return the {@link ExecutionManager} of the owning {@link LibraryController}
	 */
	@Override
	public ExecutionManager getExecutionManager() {
		// Background discovery therefore runs on the same manager as the owning library
		// controller.
		return library.getExecutionManager();
	}

	/**
	 * Resolves a {@link PrototypeIndexData} into a display-ordered list of
	 * {@link AudioPrototype} instances ready for cell rendering.
	 *
	 * <p>This method is the single point where a persisted index is
	 * converted to UI objects.  It resolves each community's identifier
	 * to a live file path via {@link AudioPrototype#find} and sorts by
	 * community size descending so the most populated group displays first.
	 * Communities whose identifier cannot be found in the current library
	 * snapshot are silently skipped.</p>
	 *
	 * @param index the persisted index, or {@code null}
	 * @return ordered list of prototypes, or an empty list if the index
	 *         is null or contains no communities
	 */
	private List<AudioPrototype> resolveIndex(PrototypeIndexData index) {
		// A null or empty index yields an immutable empty list. The caller still caches it, so the
		// index is not resolved again until a discovery run replaces the cache.
		if (index == null || index.communities().isEmpty()) {
			return List.of();
		}

		// Assumes both levels of the library snapshot are present; loadPrototypesIfNeeded checks
		// them before reaching this point.
		AudioLibrary lib = library.getLibrary().getLibrary();
		List<AudioPrototype> result = new ArrayList<>();
		for (PrototypeIndexData.Community community : index.communities()) {
			// The member count is passed as the community size. A null result means the prototype
			// identifier is not in this snapshot, and that community is dropped.
			AudioPrototype prototype = AudioPrototype.find(lib,
					community.prototypeIdentifier(),
					community.memberIdentifiers().size(),
					community.centrality(),
					community.memberIdentifiers());
			if (prototype != null) {
				result.add(prototype);
			}
		}

		// List.sort is stable, so sizes 30, 8 and 30 come out as 30, 30, 8, and equal sizes keep
		// their index order.
		result.sort(Comparator.comparingInt(AudioPrototype::communitySize).reversed());
		return result;
	}

	/**
	 * Resolves and displays the prototype communities for the current library.
	 *
	 * <p>If no prototypes have been resolved yet in this session, the
	 * persisted index is resolved to {@link AudioPrototype} objects. Any
	 * resolved prototypes are displayed immediately, and if the library
	 * reports its index as stale, a full discovery runs in the background.</p>
	 *
	 * <p>Discovery runs on a background thread via
	 * {@link ExecutionFeatures#submitImmediate}. The prototype cells are
	 * built on the JavaFX Platform thread after the computation completes.
	 * The {@link #discovering} flag prevents concurrent runs.</p>
	 */
	public void loadPrototypesIfNeeded() {
		// While a discovery is running this returns at once; that run refreshes the grid itself
		// when it completes.
		if (discovering) return;
		if (library.getLibrary() == null || library.getLibrary().getLibrary() == null) return;

		var lib = library.getLibrary().getLibrary();

		// Resolve the persisted index once per session.
		if (cachedPrototypes == null) {
			// cachedPrototypes is null only before the first call, so the persisted index is read
			// once and later calls reuse the result.
			cachedPrototypes = resolveIndex(lib.getPrototypeIndex());
		}

		// An empty list leaves the grid exactly as it is.
		if (cachedPrototypes != null && !cachedPrototypes.isEmpty()) {
			display(cachedPrototypes);
		}

		// Re-run full discovery only when the persisted index is stale.
		if (lib.isPrototypeIndexStale()) {
			// Runs even when cached prototypes were just shown, so the older results stay visible
			// until the fresh ones replace them.
			discoverInBackground(lib);
		}
	}

	/**
	 * Runs prototype discovery on a background thread, persists the result,
	 * and updates the display on the Platform thread.
	 *
	 * @param lib the audio library snapshot for this index
	 */
	private void discoverInBackground(AudioLibrary lib) {
		// Set on the calling thread before the task is submitted, so a call to
		// loadPrototypesIfNeeded made before the task starts is already turned away.
		discovering = true;
		updateStatus("Computing prototypes...");

		submitImmediate("prototypes", () -> {
			try {
				// updateStatus is the progress callback, so the messages that discovery reports
				// appear in the label while it runs.
				List<PrototypeDiscovery.PrototypeResult> results =
						PrototypeDiscovery.discoverPrototypes(lib, 12, this::updateStatus);
				// The index is built with the library's current model id and its total identifier
				// count, and is stored on the library before any UI change.
				PrototypeIndexData index = PrototypeDiscovery.buildIndex(
						results, lib.currentModelId(), lib.getAllIdentifiers().size());
				lib.setPrototypeIndex(index);

				// Results are kept in discovery order and are not re-sorted as in resolveIndex.
				// Any result whose identifier is not found in the library is dropped.
				var prototypes = results.stream()
						.map(r -> AudioPrototype.find(lib, r.identifier(),
								r.communitySize(), r.centrality(), r.memberIdentifiers()))
						.filter(Objects::nonNull)
						.toList();
				// The cache and the grid are changed only on the JavaFX thread.
				Platform.runLater(() -> {
					cachedPrototypes = prototypes;
					display(cachedPrototypes);
				});
			} catch (PrototypeDiscovery.PrototypeDiscoveryException | RuntimeException e) {
				// On failure the error is only logged, and the previous cache and grid stay in
				// place.
				warn("Prototype discovery failed: " + e.getMessage(), e);
			} finally {
				// Runs on success and on failure alike, so a failed run never blocks later
				// attempts and the status label is always hidden afterwards.
				discovering = false;
				updateStatus(null);
			}
		});
	}

	/**
	 * Updates the prototypes progress status label on the JavaFX
	 * Platform thread. A {@code null} message hides the label.
	 *
	 * @param message the status text, or {@code null} to hide
	 */
	private void updateStatus(String message) {
		if (prototypesStatusLabel == null) return;
		// The change is posted to the JavaFX thread, which lets the discovery thread call this
		// method directly.
		Platform.runLater(() -> {
			// A null message sets empty text and hides both the label and the indicator. Any
			// non-null message shows both, even an empty one.
			prototypesStatusLabel.setText(message != null ? message : "");
			prototypesStatusLabel.setVisible(message != null);
			if (prototypesProgress != null) {
				prototypesProgress.setVisible(message != null);
			}
		});
	}

	/**
	 * Rebuilds the grid from scratch: it removes every existing cell, then adds one cell per
	 * prototype in list order.
	 */
	private void display(List<AudioPrototype> prototypes) {
		if (prototypesGrid == null) return;
		prototypesGrid.getChildren().clear();

		if (prototypeColors == null) prototypeColors = new ColorManager();
		if (prototypeContext == null) prototypeContext = new TemporalSpatialContext();

		int cols = 4;
		// At most 12 cells are placed in 4 columns, so there are at most 3 rows, and prototypes
		// past the twelfth are not shown.
		int count = Math.min(prototypes.size(), 12);

		for (int i = 0; i < count; i++) {
			AudioPrototype proto = prototypes.get(i);

			Canvas canvas = new Canvas();
			// Unmanaged, so the canvas size does not feed into the StackPane's layout;
			// renderCanvas sizes the canvas to the cell instead.
			canvas.setManaged(false);

			Label label = new Label(proto.displayName() + "\n(" + proto.communitySize()
					+ " samples)");
			label.getStyleClass().add("prototype-cell-label");
			label.setWrapText(true);
			label.setMaxWidth(Double.MAX_VALUE);
			label.setMaxHeight(Double.MAX_VALUE);

			StackPane cell = new StackPane(canvas, label);
			cell.getStyleClass().add("prototype-cell");
			cell.setMaxWidth(Double.MAX_VALUE);
			cell.setMaxHeight(Double.MAX_VALUE);

			// A click asks the library controller to select this prototype's file in the tree.
			cell.setOnMouseClicked(event -> library.selectInTree(proto.filePath()));

			// Details are looked up once per cell, outside the render lambda, and wrapped in
			// PeakNormalizedWaveDetails. When no details exist, the cell shows only its label.
			SpatialWaveDetails libraryDetails = library.getLibrary().getDetails(new File(proto.filePath()));
			SpatialWaveDetails cachedDetails = libraryDetails == null ? null
					: new PeakNormalizedWaveDetails(libraryDetails.getWave());

			Runnable renderCanvas = () -> {
				// Sizes are cut to whole pixels. A cell that has not been laid out yet has width
				// or height 0 and is skipped until a size listener fires.
				int w = (int) cell.getWidth();
				int h = (int) cell.getHeight();
				if (w <= 0 || h <= 0) return;
				canvas.setWidth(w);
				canvas.setHeight(h);
				canvas.getGraphicsContext2D().clearRect(0, 0, w, h);
				if (cachedDetails != null) {
					renderFrequencyBackground(canvas.getGraphicsContext2D(),
							cachedDetails, prototypeColors, prototypeContext, w, h, 0.0, true);
				}
			};

			// Every resize redraws the canvas, so the background always matches the current cell
			// size.
			cell.widthProperty().addListener((obs, oldV, newV) -> renderCanvas.run());
			cell.heightProperty().addListener((obs, oldV, newV) -> renderCanvas.run());
			// Also runs once after the current layout pass, in case the cell already has its final
			// size and no size change follows.
			Platform.runLater(renderCanvas);

			// Placement is row-major: index 5 goes to column 1, row 1, and index 11 goes to column
			// 3, row 2.
			int col = i % cols;
			int row = i / cols;
			prototypesGrid.add(cell, col, row);
		}
	}
}
