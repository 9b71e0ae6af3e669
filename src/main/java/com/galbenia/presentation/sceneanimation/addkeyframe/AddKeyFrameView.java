/*
 * View whose FXML layout and presenter afterburner.fx's FXMLView locates from this class name.
 */
package com.galbenia.presentation.sceneanimation.addkeyframe;

import com.airhacks.afterburner.views.FXMLView;

public class AddKeyFrameView extends FXMLView {
}
