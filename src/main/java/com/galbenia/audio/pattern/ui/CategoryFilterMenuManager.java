package com.galbenia.audio.pattern.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;

import org.galbenia.music.notes.NoteAudioChoice;

/**
 * Manages context menus for filtering and categorizing audio elements.
 * Supports both nested menus and flat menus.
 *
 * @param <T> The type of context item
 */
public class CategoryFilterMenuManager<T> {

	/** Label for the "new category" menu item */
	private static final String NEW_CATEGORY_LABEL = "New category...";

	/** The context menu being managed */
	private final ContextMenu contextMenu;

	/** Supplier for the list of categories to display */
	private final Supplier<List<NoteAudioChoice>> categorySupplier;

	/** Filter options for nested menus */
	private final List<FilterOption<T>> filterOptions;

	/** Whether this is a nested menu or a flat menu */
	private final boolean nested;

	/** Label for flat menu parent */
	private final String flatMenuLabel;

	/** Handler for creating a new category */
	private final Consumer<T> newCategoryAction;

	/** Current context for menu actions */
	private T currentContext;

	/**
	 * Constructor for nested menus.
	 */
	public CategoryFilterMenuManager(Supplier<List<NoteAudioChoice>> categorySupplier,
									 List<FilterOption<T>> filterOptions) {
		this(categorySupplier, filterOptions, null);
	}

	/**
	 * Constructor for nested menus with new category support.
	 */
	public CategoryFilterMenuManager(Supplier<List<NoteAudioChoice>> categorySupplier,
									 List<FilterOption<T>> filterOptions,
									 Consumer<T> newCategoryAction) {
		this.contextMenu = new ContextMenu();
		this.categorySupplier = categorySupplier;
		this.filterOptions = new ArrayList<>(filterOptions);
		this.nested = true;
		this.flatMenuLabel = null;
		this.newCategoryAction = newCategoryAction;
		// Nested submenus are created empty here; they stay empty until refreshCategories fills
		// them.
		buildNestedMenu();
	}

	/**
	 * Constructor for flat menus.
	 */
	public CategoryFilterMenuManager(Supplier<List<NoteAudioChoice>> categorySupplier,
									 String parentLabel,
									 BiConsumer<T, NoteAudioChoice> action) {
		this(categorySupplier, parentLabel, action, null);
	}

	/**
	 * Constructor for flat menus with new category support.
	 */
	public CategoryFilterMenuManager(Supplier<List<NoteAudioChoice>> categorySupplier,
									 String parentLabel,
									 BiConsumer<T, NoteAudioChoice> action,
									 Consumer<T> newCategoryAction) {
		this.contextMenu = new ContextMenu();
		this.categorySupplier = categorySupplier;
		// A flat menu holds exactly one option with no name or display function; buildFlatMenu
		// reads it at index 0.
		this.filterOptions = List.of(new FilterOption<>(null, null, action));
		this.nested = false;
		this.flatMenuLabel = parentLabel;
		this.newCategoryAction = newCategoryAction;
	}

	/**
	 * Sets the current context for menu actions.
	 */
	public void setContext(T context) {
		this.currentContext = context;
		if (nested) {
			// Only nested menus have per-option display names that depend on the context item.
			updateNestedMenuNames();
		}
	}

	/**
	 * Refreshes the menu categories from the supplier.
	 */
	public void refreshCategories() {
		if (nested) {
			refreshNestedCategories();
		} else {
			// A flat menu is rebuilt from scratch each time, so no submenu is kept between
			// refreshes.
			buildFlatMenu();
		}
	}

	/**
	 * Shows the context menu at the specified coordinates.
	 */
	public void show(Node anchor, Side side, double offsetX, double offsetY) {
		if (!nested) {
			// Flat menus are rebuilt on every show so the category list matches the supplier's
			// current contents.
			buildFlatMenu();
		}
		contextMenu.show(anchor, side, offsetX, offsetY);
	}

	/**
	 * Returns the underlying context menu.
	 */
	public ContextMenu getContextMenu() {
		return contextMenu;
	}

	private void buildNestedMenu() {
		contextMenu.getItems().clear();

		for (FilterOption<T> option : filterOptions) {
			Menu menu = new Menu(option.getName());
			menu.setMnemonicParsing(false);
			contextMenu.getItems().add(menu);
		}
	}

	private void refreshNestedCategories() {
		List<NoteAudioChoice> audioChoices = categorySupplier.get();

		int menuIndex = 0;
		for (MenuItem item : contextMenu.getItems()) {
			if (item instanceof Menu menu) {
				// Menus are matched to filter options by position, so the items in contextMenu
				// must stay in the same order as filterOptions.
				FilterOption<T> option = filterOptions.get(menuIndex);
				menu.getItems().clear();

				// Add "new category" option if action provided
				Consumer<T> newAction = option.getNewCategoryAction() != null
						? option.getNewCategoryAction() : newCategoryAction;
				if (newAction != null) {
					MenuItem newItem = new MenuItem(NEW_CATEGORY_LABEL);
					newItem.setOnAction(e -> {
						// Actions are ignored until setContext supplies an item; the context is
						// read when the item is clicked, not when the menu is built.
						if (currentContext != null) {
							newAction.accept(currentContext);
						}
					});
					menu.getItems().add(newItem);
				}

				for (NoteAudioChoice choice : audioChoices) {
					MenuItem catItem = new MenuItem(choice.getName());
					catItem.setOnAction(e -> {
						if (currentContext != null) {
							option.getAction().accept(currentContext, choice);
						}
					});
					menu.getItems().add(catItem);
				}
				menuIndex++;
			}
		}
	}

	private void updateNestedMenuNames() {
		int menuIndex = 0;
		for (MenuItem item : contextMenu.getItems()) {
			if (item instanceof Menu menu) {
				FilterOption<T> option = filterOptions.get(menuIndex);
				// A null display function keeps the option's fixed name; a null context leaves the
				// last label shown.
				if (option.getDisplayNameFunction() != null && currentContext != null) {
					menu.setText(option.getDisplayNameFunction().apply(currentContext));
				}
				menuIndex++;
			}
		}
	}

	private void buildFlatMenu() {
		contextMenu.getItems().clear();

		List<NoteAudioChoice> audioChoices = categorySupplier.get();
		FilterOption<T> option = filterOptions.get(0);

		Menu parentMenu = new Menu(flatMenuLabel != null ? flatMenuLabel : "Select category");
		parentMenu.setMnemonicParsing(false);

		// Add "new category" option if action provided
		if (newCategoryAction != null) {
			MenuItem newItem = new MenuItem(NEW_CATEGORY_LABEL);
			newItem.setOnAction(e -> {
				if (currentContext != null) {
					newCategoryAction.accept(currentContext);
				}
			});
			parentMenu.getItems().add(newItem);
		}

		for (NoteAudioChoice choice : audioChoices) {
			MenuItem catItem = new MenuItem(choice.getName());
			catItem.setOnAction(e -> {
				if (currentContext != null) {
					option.getAction().accept(currentContext, choice);
				}
			});
			parentMenu.getItems().add(catItem);
		}

		contextMenu.getItems().add(parentMenu);
	}

	/**
	 * Definition of a filter menu option for nested menus.
	 *
	 * @param <T> The type of context item
	 */
	public static class FilterOption<T> {
		private final String name;
		private final Function<T, String> displayNameFunction;
		private final BiConsumer<T, NoteAudioChoice> action;
		private final Consumer<T> newCategoryAction;

		public FilterOption(String name,
							Function<T, String> displayNameFunction,
							BiConsumer<T, NoteAudioChoice> action) {
			this(name, displayNameFunction, action, null);
		}

		public FilterOption(String name,
							Function<T, String> displayNameFunction,
							BiConsumer<T, NoteAudioChoice> action,
							Consumer<T> newCategoryAction) {
			this.name = name;
			this.displayNameFunction = displayNameFunction;
			this.action = action;
			this.newCategoryAction = newCategoryAction;
		}

		public String getName() {
			return name;
		}

		public Function<T, String> getDisplayNameFunction() {
			return displayNameFunction;
		}

		public BiConsumer<T, NoteAudioChoice> getAction() {
			return action;
		}

		public Consumer<T> getNewCategoryAction() {
			return newCategoryAction;
		}
	}
}
