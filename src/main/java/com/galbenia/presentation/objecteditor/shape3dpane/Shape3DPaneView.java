/*
 * View whose FXML layout and presenter afterburner.fx's FXMLView locates from this class name.
 */
package com.galbenia.presentation.objecteditor.shape3dpane;

import com.airhacks.afterburner.views.FXMLView;

public class Shape3DPaneView extends FXMLView {
}
