/*
 * Keeps a menu's label in step with the file it currently applies to. setItem stores the file and
 * sets the text from menuName, or blanks the text for null. The BiConsumer action is only stored
 * and handed out through its accessors.
 */
package com.galbenia.audio.pattern.ui;

import java.io.File;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javafx.scene.control.Menu;

import org.galbenia.music.notes.NoteAudioChoice;

/**
 * Holds a {@link Menu} whose text is derived from the current {@link File}
 * item, together with the action used to apply a {@link NoteAudioChoice}
 * to a file.
 */
class NoteAudioCategorizeMenu {
	private Menu menu;
	private BiConsumer<File, NoteAudioChoice> action;
	private Function<File, String> menuName;
	private File item;

	public NoteAudioCategorizeMenu(String menu, BiConsumer<File, NoteAudioChoice> action,
						  Function<File, String> menuName) {
		this(new Menu(menu), action, menuName);
		// Turning off mnemonic parsing keeps underscores in file-derived labels literal, instead
		// of marking an access key.
		getMenu().setMnemonicParsing(false);
	}

	/**
	 * This constructor leaves mnemonic parsing as the given menu already has it.
	 */
	protected NoteAudioCategorizeMenu(Menu menu, BiConsumer<File, NoteAudioChoice> action,
						  	Function<File, String> menuName) {
		this.menu = menu;
		this.action = action;
		this.menuName = menuName;
	}

	public Menu getMenu() { return menu; }
	public void setMenu(Menu menu) { this.menu = menu; }

	public BiConsumer<File, NoteAudioChoice> getAction() { return action; }
	public void setAction(BiConsumer<File, NoteAudioChoice> action) { this.action = action; }

	public Function<File, String> getMenuName() { return menuName; }
	public void setMenuName(Function<File, String> menuName) { this.menuName = menuName; }

	public File getItem() { return item; }
	public void setItem(File item) {
		this.item = item;
		// A later setMenuName does not relabel the menu until setItem is called again.
		if (item == null) {
			menu.setText("");
		} else {
			menu.setText(menuName.apply(item));
		}
	}
}
