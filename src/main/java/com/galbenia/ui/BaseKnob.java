/*
 * Medusa gauge preset used as a knob, with a slim skin, whole-number values, white text and
 * needle, cyan bar, red threshold and gray tick labels; getGauge returns this, so the constructor
 * styles itself.
 */
package com.galbenia.ui;

import eu.hansolo.medusa.Gauge;
import eu.hansolo.medusa.TickLabelOrientation;
import eu.hansolo.medusa.skins.SlimSkin;

import javafx.scene.paint.Color;

public class BaseKnob extends Gauge {

	public BaseKnob() {
		super();
		getGauge().setSkin(new SlimSkin(getGauge()));
		getGauge().setDecimals(0);
		getGauge().setValueColor(Color.WHITE);
		getGauge().setTitleColor(Color.WHITE);
		getGauge().setSubTitleColor(Color.WHITE);
		getGauge().setBarColor(Color.rgb(0, 214, 215));
		getGauge().setNeedleColor(Color.WHITE);
		getGauge().setThresholdColor(Color.rgb(204, 0, 0));
		getGauge().setTickLabelColor(Color.rgb(151, 151, 151));
		getGauge().setTickMarkColor(Color.BLACK);
		getGauge().setTickLabelOrientation(TickLabelOrientation.ORTHOGONAL);
	}
	
	public Gauge getGauge() { return this; }

	@Override
	public String getUserAgentStylesheet() {
		// The lookup is relative to Gauge, so Medusa's own gauge.css is used rather than a file
		// next to this class.
		return Gauge.class.getResource("gauge.css").toExternalForm();
	}
}
