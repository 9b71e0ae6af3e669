package com.galbenia.walkthrough;

import com.galbenia.config.UserProperties;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Manages walkthrough state and navigation.
 *
 * <p>This class tracks the current tour, step position, and completion progress.
 * It persists tour history to {@link UserProperties}.</p>
 */
public class WalkthroughManager {

    /** Property key for completed tours. */
    private static final String PROP_COMPLETED_TOURS = "walkthrough.completedTours";

    /** Property key for tracking if welcome has been shown. */
    private static final String PROP_SHOWN_WELCOME = "walkthrough.shownWelcome";

    /** Property key for the "auto-start enabled" setting. */
    private static final String PROP_AUTO_ENABLED = "walkthrough.autoEnabled";

    /** Singleton instance. */
    private static WalkthroughManager instance;

    /** Registered tours. */
    private final Map<String, WalkthroughTour> registeredTours;

    /** Completed tour IDs. */
    private final Set<String> completedTours;

    /** The current tour being viewed, if any. */
    private final ObjectProperty<WalkthroughTour> currentTour;

    /** The current step index within the tour. */
    private final IntegerProperty currentStepIndex;

    /** Whether a walkthrough is currently active. */
    private final BooleanProperty active;

    /** Whether auto-walkthrough is enabled on first run. */
    private final BooleanProperty autoWalkthroughEnabled;

    /** Whether the welcome dialog has been shown. */
    private boolean shownWelcome;

    /** Listener for step changes. */
    private Consumer<WalkthroughStep> stepChangeListener;

    /** Listener for tour completion. */
    private Runnable tourCompleteListener;

    /** Listener for tour cancellation. */
    private Runnable tourCancelledListener;

    /**
     * Private constructor for singleton.
     */
    private WalkthroughManager() {
        this.registeredTours = new HashMap<>();
        this.completedTours = new HashSet<>();
        this.currentTour = new SimpleObjectProperty<>();
        // -1 marks "no step"; getCurrentStep treats any negative index as inactive.
        this.currentStepIndex = new SimpleIntegerProperty(-1);
        this.active = new SimpleBooleanProperty(false);
        this.autoWalkthroughEnabled = new SimpleBooleanProperty(true);
        this.shownWelcome = false;

        // Runs last, so stored values override the defaults set above.
        loadPersistedState();
    }

    /**
     * Loads persisted state from UserProperties.
     */
    private void loadPersistedState() {
        String completedToursStr = UserProperties.getProperty(PROP_COMPLETED_TOURS);
        if (completedToursStr != null && !completedToursStr.isEmpty()) {
            // The stored value is a comma-joined list, so tour IDs must not contain commas; blank
            // entries and surrounding spaces are dropped, so "a, ,b" loads as {a, b}.
            Arrays.stream(completedToursStr.split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .forEach(completedTours::add);
        }

        String shownWelcomeStr = UserProperties.getProperty(PROP_SHOWN_WELCOME);
        // Only "true" in any case counts as shown; a missing or malformed value means the welcome
        // has not been shown.
        shownWelcome = "true".equalsIgnoreCase(shownWelcomeStr);

        String autoEnabledStr = UserProperties.getProperty(PROP_AUTO_ENABLED);
        // When nothing is stored, the constructor default of true stays, so auto-start is on for a
        // first run.
        if (autoEnabledStr != null) {
            autoWalkthroughEnabled.set("true".equalsIgnoreCase(autoEnabledStr));
        }
    }

    /**
     * Saves state to UserProperties.
     */
    private void saveState() {
        // Every setting is written on each save, so any change rewrites all three keys. The set
        // has no order, so the joined list may come out in a different order each time.
        UserProperties.setProperty(PROP_COMPLETED_TOURS,
                completedTours.stream().collect(Collectors.joining(",")));
        UserProperties.setProperty(PROP_SHOWN_WELCOME,
                String.valueOf(shownWelcome));
        UserProperties.setProperty(PROP_AUTO_ENABLED,
                String.valueOf(autoWalkthroughEnabled.get()));
    }

    /**
     * Gets the singleton instance.
     *
     * @return the walkthrough manager
     */
    public static synchronized WalkthroughManager getInstance() {
        if (instance == null) {
            instance = new WalkthroughManager();
        }
        return instance;
    }

    /**
     * Registers a tour.
     *
     * @param tour the tour to register
     */
    public void registerTour(WalkthroughTour tour) {
        // A tour with the same ID replaces the earlier one without warning.
        registeredTours.put(tour.getId(), tour);
    }

    /**
     * Gets a registered tour by ID.
     *
     * @param tourId the tour ID
     * @return the tour, or null if not found
     */
    public WalkthroughTour getTour(String tourId) {
        return registeredTours.get(tourId);
    }

    /**
     * Checks if a tour is registered.
     *
     * @param tourId the tour ID
     * @return true if the tour is registered
     */
    public boolean hasTour(String tourId) {
        return registeredTours.containsKey(tourId);
    }

    /**
     * Starts a tour.
     *
     * @param tourId the ID of the tour to start
     * @return true if the tour was started, false if not found
     */
    public boolean startTour(String tourId) {
        WalkthroughTour tour = registeredTours.get(tourId);
        if (tour == null) {
            System.err.println("[WalkthroughManager] Tour not found: " + tourId);
            return false;
        }
        return startTour(tour);
    }

    /**
     * Starts a walkthrough tour.
     *
     * @param tour the tour to start
     * @return true if the tour was started, false if invalid
     */
    public boolean startTour(WalkthroughTour tour) {
        // An empty tour is refused, so an active tour always has at least one step at index 0.
        if (tour == null || tour.getStepCount() == 0) {
            return false;
        }

        // Cancelling first runs the old step's hide hook and fires the cancel listener before the
        // new tour takes over.
        if (active.get()) {
            cancelTour();
        }

        this.currentTour.set(tour);
        this.currentStepIndex.set(0);
        this.active.set(true);

        // Called after the index and active flag are set, because getCurrentStep returns null
        // until both are in place.
        notifyStepChange();
        return true;
    }

    /**
     * Advances to the next step in the current tour.
     *
     * @return true if advanced, false if at end of tour
     */
    public boolean nextStep() {
        if (!active.get() || currentTour.get() == null) {
            return false;
        }

        // Execute hide hook on current step
        WalkthroughStep currentStep = getCurrentStep();
        if (currentStep != null) {
            // The hide hook runs before the index moves, so it always belongs to the step being
            // left, including the last step before completion.
            currentStep.executeOnHide();
        }

        int nextIndex = currentStepIndex.get() + 1;
        // Stepping past the last step completes the tour and returns false; there is no step to
        // show after the final one.
        if (nextIndex >= currentTour.get().getStepCount()) {
            // End of tour
            completeTour();
            return false;
        }

        currentStepIndex.set(nextIndex);
        notifyStepChange();
        return true;
    }

    /**
     * Goes back to the previous step in the current tour.
     *
     * @return true if went back, false if already at start
     */
    public boolean previousStep() {
        if (!active.get() || currentTour.get() == null) {
            return false;
        }

        int prevIndex = currentStepIndex.get() - 1;
        // At the first step nothing happens, and the hide hook is not run.
        if (prevIndex < 0) {
            return false;
        }

        // Execute hide hook on current step
        WalkthroughStep currentStep = getCurrentStep();
        if (currentStep != null) {
            currentStep.executeOnHide();
        }

        currentStepIndex.set(prevIndex);
        notifyStepChange();
        return true;
    }

    /**
     * Cancels the current tour.
     */
    public void cancelTour() {
        if (!active.get()) {
            return;
        }

        // Execute hide hook on current step
        WalkthroughStep currentStep = getCurrentStep();
        if (currentStep != null) {
            currentStep.executeOnHide();
        }

        // State is cleared before the listener is queued, so the listener sees no active tour.
        active.set(false);
        currentTour.set(null);
        currentStepIndex.set(-1);

        if (tourCancelledListener != null) {
            // Listeners are deferred to the JavaFX thread and run after this method returns.
            Platform.runLater(tourCancelledListener);
        }
    }

    /**
     * Completes the current tour.
     */
    private void completeTour() {
        if (!active.get() || currentTour.get() == null) {
            return;
        }

        String tourId = currentTour.get().getId();
        // The tour ID is read before currentTour is cleared, because the ID is no longer reachable
        // afterwards. This also saves state.
        markTourCompleted(tourId);

        active.set(false);
        currentTour.set(null);
        currentStepIndex.set(-1);

        if (tourCompleteListener != null) {
            Platform.runLater(tourCompleteListener);
        }
    }

    /**
     * Gets the current step, if active.
     *
     * @return the current step, or null if not active
     */
    public WalkthroughStep getCurrentStep() {
        if (!active.get() || currentTour.get() == null) {
            return null;
        }

        int index = currentStepIndex.get();
        if (index < 0) {
            return null;
        }

        return currentTour.get().getStep(index);
    }

    /**
     * Checks if a tour is currently active.
     *
     * @return true if active
     */
    public boolean isActive() {
        return active.get();
    }

    /**
     * Gets the active state property.
     *
     * @return the BooleanProperty
     */
    public BooleanProperty activeProperty() {
        return active;
    }

    /**
     * Gets the current tour.
     *
     * @return the current tour, or null
     */
    public WalkthroughTour getCurrentTour() {
        return currentTour.get();
    }

    /**
     * Gets the current step index.
     *
     * @return the step index, or -1 if not active
     */
    public int getCurrentStepIndex() {
        return currentStepIndex.get();
    }

    /**
     * Gets the current step index property.
     *
     * @return the IntegerProperty
     */
    public IntegerProperty currentStepIndexProperty() {
        return currentStepIndex;
    }

    // ========== Tour History Persistence ==========

    /**
     * Checks if a tour has been completed.
     *
     * @param tourId the tour ID
     * @return true if the tour was completed
     */
    public boolean isTourCompleted(String tourId) {
        return completedTours.contains(tourId);
    }

    /**
     * Marks a tour as completed.
     *
     * @param tourId the tour ID
     */
    public void markTourCompleted(String tourId) {
        completedTours.add(tourId);
        saveState();
    }

    /**
     * Checks if auto-walkthrough on first run is enabled.
     *
     * @return true if enabled
     */
    public boolean isAutoWalkthroughEnabled() {
        return autoWalkthroughEnabled.get();
    }

    /**
     * Sets whether auto-walkthrough on first run is enabled.
     *
     * @param enabled true to enable
     */
    public void setAutoWalkthroughEnabled(boolean enabled) {
        autoWalkthroughEnabled.set(enabled);
        saveState();
    }

    /**
     * Checks if the welcome dialog has been shown.
     *
     * @return true if shown before
     */
    public boolean hasShownWelcome() {
        return shownWelcome;
    }

    /**
     * Marks the welcome dialog as shown.
     */
    public void markWelcomeShown() {
        this.shownWelcome = true;
        saveState();
    }

    /**
     * Resets all tour progress.
     */
    public void resetProgress() {
        completedTours.clear();
        // The auto-start setting is kept; only completed tours and the welcome flag are reset.
        shownWelcome = false;
        saveState();
    }

    // ========== Listeners ==========

    /**
     * Sets the listener for step changes.
     *
     * @param listener the listener
     */
    public void setStepChangeListener(Consumer<WalkthroughStep> listener) {
        this.stepChangeListener = listener;
    }

    /**
     * Sets the listener for tour completion.
     *
     * @param listener the listener
     */
    public void setTourCompleteListener(Runnable listener) {
        this.tourCompleteListener = listener;
    }

    /**
     * Sets the listener for tour cancellation.
     *
     * @param listener the listener
     */
    public void setTourCancelledListener(Runnable listener) {
        this.tourCancelledListener = listener;
    }

    /**
     * Notifies the listener of step change and executes step hooks.
     */
    private void notifyStepChange() {
        WalkthroughStep step = getCurrentStep();
        if (step != null) {
            // Execute on-show hook
            step.executeOnShow();

            if (stepChangeListener != null) {
                Platform.runLater(() -> stepChangeListener.accept(step));
            }
        }
    }
}
