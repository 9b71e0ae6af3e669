package com.galbenia.presentation.dashboard;

import com.airhacks.afterburner.views.FXMLView;

/**
 * The view of the modeling dashboard.
 */
public class ModelingDashboardView extends FXMLView {

}
