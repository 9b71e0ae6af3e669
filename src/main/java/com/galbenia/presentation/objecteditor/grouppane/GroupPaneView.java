/*
 * Afterburner view that loads the group pane's FXML and presenter.
 */
package com.galbenia.presentation.objecteditor.grouppane;

import com.airhacks.afterburner.views.FXMLView;

public class GroupPaneView extends FXMLView {
}
