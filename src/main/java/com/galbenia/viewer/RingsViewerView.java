/*
 * Empty afterburner.fx FXMLView; the framework locates its FXML by this class's name.
 */
package com.galbenia.viewer;

import com.airhacks.afterburner.views.FXMLView;

public class RingsViewerView extends FXMLView {}
