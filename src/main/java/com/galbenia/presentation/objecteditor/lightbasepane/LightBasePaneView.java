/*
 * Afterburner view that loads the light pane's FXML and presenter.
 */
package com.galbenia.presentation.objecteditor.lightbasepane;

import com.airhacks.afterburner.views.FXMLView;

public class LightBasePaneView extends FXMLView {
}
