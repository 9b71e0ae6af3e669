/*
 * Base JavaFX application providing startup helpers. It loads FXML controllers, including the
 * splash screen, and builds non-closable tabs from three-column layouts, JavaFX nodes or Swing
 * components. While a splash screen is set, it shows progress and log text there. It runs a
 * first-launch flow that creates a user ID, shows an analytics notice and then starts event
 * delivery. Text fields are tracked so other code can tell whether the user is typing. The console
 * is the one FXController holds, and splashScreenFx is a static that is read here but never
 * assigned in this class.
 */
package com.galbenia.ui;

import com.galbenia.analytics.StatsigEventDelivery;
import com.galbenia.config.UserProperties;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.embed.swing.SwingNode;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Tab;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import javax.swing.JComponent;

import org.galbenia.event.DefaultEvent;
import org.galbenia.event.EventDeliveryQueue;
import org.galbenia.io.Console;
import org.galbenia.util.KeyUtils;

public abstract class FXApp extends Application implements FXFeatures {
	public static String applicationTitle;


	public static Console console = FXController.console;
	public static SplashScreenFxController splashScreenFx;

	/**
	 * Fields are only ever added, so the list holds every registered field for the life of the
	 * application.
	 */
	private static List<TextInputControl> textFields = new ArrayList<>();

	public static void setApplicationTitle(String title) {
		applicationTitle = title;
	}

	protected SplashScreenFxController loadSplashScreen() {
		return loadSplashScreen(null);
	}

	protected SplashScreenFxController loadSplashScreen(InputStream image) {
		// The cast throws ClassCastException if the view's controller is another type.
		SplashScreenFxController controller = (SplashScreenFxController) loadPane("SplashScreenFxView");
		if (image != null) controller.setImage(new Image(image));
		if (applicationTitle != null) controller.getTitleLabel().setText(applicationTitle);
		return controller;
	}

	/**
	 * Off the FX thread this blocks, polling every 100 ms, until the FXML loads; if loading fails
	 * the result is null.
	 */
	protected FXController loadPane(String name) {
		AtomicReference<FXController> result = new AtomicReference<>();
		AtomicBoolean done = new AtomicBoolean();
		Runnable r = () -> {
			try {
				ClassLoader cl = this.getClass().getClassLoader();
				FXMLLoader l = new FXMLLoader();
				l.setClassLoader(cl);
				// The name becomes a class-loader resource, for example "SplashScreenFxView" →
				// "SplashScreenFxView.fxml"; a missing resource fails inside the try, is printed,
				// and leaves the result null.
				try (InputStream in = cl.getResource(name + ".fxml").openStream()) {
					l.load(in);
				}
				result.set(l.getController());
			} catch (Exception e1) {
				e1.printStackTrace();
			} finally {
				// Setting the flag in finally releases the waiting thread even when loading fails.
				done.set(true);
			}
		};

		if (Platform.isFxApplicationThread()) {
			r.run();
			return result.get();
		} else {
			Platform.runLater(r);
			while (!done.get()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// Interruption is printed and the loop keeps waiting without restoring the
					// interrupt flag.
					e.printStackTrace();
				}
			}
		}

		return result.get();
	}

	/**
	 * Each list is stacked vertically in its own VBox, and the three boxes sit side by side left
	 * to right.
	 */
	protected static Pane buildDisplay(List<Pane> lefts, List<Pane> centers, List<Pane> rights) {
		VBox leftSide, center, rightSide;
		HBox rootPane = new HBox();

		leftSide = new VBox();
		leftSide.getChildren().addAll(lefts);

		center = new VBox();
		center.getChildren().addAll(centers);

		rightSide = new VBox();
		rightSide.getChildren().addAll(rights);

		rootPane.getChildren().addAll(leftSide, center, rightSide);
		return rootPane;
	}

	protected static Tab buildTab(String text, List<Pane> lefts, List<Pane> centers, List<Pane> rights) {
		Tab tab = new Tab();
		tab.setText(text);
		tab.setContent(buildDisplay(lefts, centers, rights));
		tab.setClosable(false);
		return tab;
	}

	protected static Tab buildTab(String text, Node content) {
		Tab tab = new Tab();
		tab.setText(text);
		tab.setContent(content);
		tab.setClosable(false);
		return tab;
	}

	protected static Tab buildTab(String text, JComponent content) {
		Tab tab = new Tab();
		tab.setText(text);
		SwingNode s = new SwingNode();
		// The Swing component is embedded through a SwingNode.
		s.setContent(content);
		tab.setContent(s);
		tab.setClosable(false);
		return tab;
	}

	/**
	 * This does nothing until splashScreenFx is set; otherwise it hides the log label and shows
	 * the bar, whose value follows ProgressBar rules, with 0..1 as a fraction and a negative value
	 * meaning indeterminate.
	 */
	protected void progress(double p) {
		Runnable r = null;
		if (splashScreenFx != null) {
			r = () -> {
				splashScreenFx.getLogLabel().setVisible(false);
				splashScreenFx.getProgressBar().setVisible(true);
				splashScreenFx.getProgressBar().setProgress(p);
			};
		}

		if (r != null) {
			if (Platform.isFxApplicationThread()) {
				r.run();
			} else {
				Platform.runLater(r);
			}
		}
	}

	@Override
	public void log(String msg) {
		log(msg, false);
	}

	public void log(String msg, boolean console) {
		Runnable r = null;
		// Console output is used when asked for or when there is no splash screen; otherwise the
		// text replaces the progress bar on the splash screen, so only one of the two is visible
		// at a time.
		if (console || splashScreenFx == null) {
			FXFeatures.super.log(msg);
		} else {
			r = () -> {
				splashScreenFx.getProgressBar().setVisible(false);
				splashScreenFx.getLogLabel().setVisible(true);
				splashScreenFx.getLogLabel().setText(msg);
			};
		}

		if (r != null) {
			if (Platform.isFxApplicationThread()) {
				r.run();
			} else {
				Platform.runLater(r);
			}
		}
	}

	public String loadUser(String adminEmail) {
		String userId = UserProperties.getProperty("userId");

		boolean newUser = userId == null;
		// With no stored ID, a key is generated and the notice is shown with the properties file
		// path in a read-only field; display blocks until it is dismissed, and only then is the ID
		// saved.
		if (newUser) {
			userId = KeyUtils.generateKey();
			String message = "This application uses web analytics to measure how long it takes to generate audio on different platforms.\n\n" +
					"This data is anonymous, and contains only timing information.\n\n" +
					"The custodian for this data is statsig.com and you can find out more about how this data is protected by visiting https://www.statsig.com/trust/security\n\n" +
					"If decide you want any historical timing data collected to be destroyed please email " + adminEmail + " and provide your ID:\n\n" + userId +
					"\n\n\nIf you must disable this, you can remove the randomly generated ID from the file listed below.\n";

			displayInfo(message, UserProperties.getFile().getAbsolutePath());
			UserProperties.setProperty("userId", userId);
			UserProperties.save();
		}

		return userId;
	}

	public void startAnalytics(String userAgent, String appVersion, String adminEmail) {
		log("Loading user...");
		String userId = loadUser(adminEmail);
		if (userId == null) {
			log("Disabling analytics...");
			return;
		}

		log("Preparing analytics...");
		// The queue is started and then its addEvent is registered in the shared listener list, so
		// recordEvent from any FXFeatures implementer reaches it; each call to this method adds
		// one more queue.
		StatsigEventDelivery<DefaultEvent> delivery = new StatsigEventDelivery<>(userId, userAgent, appVersion);
		EventDeliveryQueue<DefaultEvent> queue = new EventDeliveryQueue<>(delivery);
		queue.start();

		eventListeners.add(queue::addEvent);
	}

	protected void startupComplete(long duration) {
		// The duration is recorded in whatever unit the caller measured.
		recordEvent(new DefaultEvent("app_startup", duration));
	}

	@Override
	public Console console() {
		return console;
	}

	public static void registerTextField(TextInputControl field) {
		registerTextField(field, null);
	}

	public static void registerTextField(TextInputControl field, Runnable process) {
		textFields.add(field);

		if (process != null) {
			field.focusedProperty().addListener((observableValue, oldValue, newValue) -> {
				// A boolean property only notifies on a real change, so this condition holds
				// exactly when focus moves from true to false, meaning on focus loss.
				if (oldValue || !newValue) {
					process.run();
				}
			});

			field.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
				// Enter and Tab also run the callback, so a Tab that leaves the field can trigger
				// both this handler and the focus listener.
				if (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.TAB) {
					process.run();
				}
			});
		}
	}

	/**
	 * Returns true while any registered field has focus.
	 */
	public static boolean isTextEntry() {
		for (TextInputControl field : textFields) {
			if (field.isFocused()) return true;
		}

		return false;
	}
}
