package com.galbenia.audio.ui;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.galbenia.music.notes.NoteAudioChoice;

/**
 * Observable UI model representing a selectable audio choice
 * with a toggle state, name, and unique ID.
 *
 * <p>This class provides JavaFX property bindings for use in list views and
 * table views where users can select/deselect audio choices.</p>
 */
public class ChoiceItem {
	/** The unique identifier of the associated audio choice. */
	private String id;

	/** The observable display name of this choice. */
	private StringProperty name = new SimpleStringProperty();

	/** The observable toggle state indicating whether this choice is selected. */
	private BooleanProperty on = new SimpleBooleanProperty();

	/**
	 * Creates a new choice item from the given audio choice, initially
	 * toggled off.
	 *
	 * @param c The audio choice
	 */
	public ChoiceItem(NoteAudioChoice c) { this(c, false); }

	/**
	 * Creates a new choice item with the given toggle state.
	 *
	 * @param c The audio choice
	 * @param on Initial toggle state
	 */
	public ChoiceItem(NoteAudioChoice c, boolean on) {
		// The id is copied once and cannot change afterwards, while the name and toggle stay
		// observable and editable.
		this.id = c.getId();
		// Values go through the property setters so that any bound list or table cell sees them.
		setName(c.getName());
		setOn(on);
	}

	/**
	 * Returns the unique identifier of this choice.
	 *
	 * @return The choice ID
	 */
	public String getId() { return id; }

	/**
	 * Returns the observable name property.
	 *
	 * @return The name property
	 */
	public StringProperty nameProperty() { return name; }

	/**
	 * Returns the display name of this choice.
	 *
	 * @return The name
	 */
	public String getName() { return nameProperty().get(); }

	/**
	 * Sets the display name of this choice.
	 *
	 * @param name The name to set
	 */
	public void setName(String name) { nameProperty().set(name); }

	/**
	 * Returns the observable toggle state property.
	 *
	 * @return The on property
	 */
	public BooleanProperty onProperty() { return on; }

	/**
	 * Returns whether this choice is currently selected/active.
	 *
	 * @return true if on
	 */
	public boolean isOn() { return onProperty().get(); }

	/**
	 * Sets the toggle state of this choice.
	 *
	 * @param on true to mark as selected
	 */
	public void setOn(boolean on) { onProperty().set(on); }

	/**
	 * Returns the display name for use in list views.
	 *
	 * @return The name
	 */
	@Override
	public String toString() { return getName(); }
}
