/*
 * View whose FXML layout and presenter afterburner.fx's FXMLView locates from this class name.
 */
package com.galbenia.scenetree;

import com.airhacks.afterburner.views.FXMLView;

public class SceneTreeView extends FXMLView {
}
