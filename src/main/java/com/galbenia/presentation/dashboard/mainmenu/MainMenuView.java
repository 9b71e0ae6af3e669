package com.galbenia.presentation.dashboard.mainmenu;

import com.airhacks.afterburner.views.FXMLView;

/**
 * The view of the application's main menu.
 */
public class MainMenuView extends FXMLView {

}
