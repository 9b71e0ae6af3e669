/*
 * Afterburner view that loads the object editor's FXML and presenter.
 */
package com.galbenia.presentation.objecteditor;

import com.airhacks.afterburner.views.FXMLView;

public class ObjectEditorView extends FXMLView {
}
