package com.galbenia.presentation.materials;

import com.airhacks.afterburner.views.FXMLView;

/**
 * Materials view
 */
public class MaterialsView extends FXMLView {
}
