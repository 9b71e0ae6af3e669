/*
 * Ties a light's name, color temperature and position to the light pane's controls, and recolors
 * the light when its temperature changes. The presenter must call setFields before any light
 * becomes active, since bind uses every field. setActiveObject unbinds the previous light, looks
 * up the new light's marker sphere and binds. setTemperature turns a Kelvin value into a color and
 * applies it to the light and, as a self-illumination map, to the sphere's material, so the marker
 * glows in the light's color.
 */
package com.galbenia.presentation.objecteditor.lightbasepane;

import com.galbenia.util.KelvinToRGBConverter;
import com.galbenia.util.NodeProperties;
import com.galbenia.util.UtilityObjectBuilder;

import javafx.scene.LightBase;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.input.ScrollEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Sphere;
import javafx.util.converter.NumberStringConverter;

public class LightBasePaneModel {
  private LightBase light;
  private Sphere lightSphere;

  private TextField name;
  private Slider tempSlider;
  private TextField tempText;
  private TextField xTranslate;
  private TextField yTranslate;
  private TextField zTranslate;

  private final KelvinToRGBConverter kelvinToRGBConverter = new KelvinToRGBConverter();

  void setFields(TextField name, Slider tempSlider, TextField tempText, TextField xTranslate, TextField yTranslate, TextField zTranslate) {
    this.name = name;
    this.tempSlider = tempSlider;
    this.tempText = tempText;
    this.xTranslate = xTranslate;
    this.yTranslate = yTranslate;
    this.zTranslate = zTranslate;

    // Only the position fields react to scrolling, moving by 10 per scroll, so 100 becomes 90 on
    // scroll down.
    addScrollListeners(10, xTranslate, yTranslate, zTranslate);
  }

  /**
   * setOnScroll replaces any earlier scroll handler on each field.
   */
  private void addScrollListeners(double step, TextField... fields) {
    for (TextField field : fields) {
      field.setOnScroll((ScrollEvent se) -> {
          // Throws on non-numeric text; no model update follows since the
          // binding carries the new text.
          NumberStringConverter converter = new NumberStringConverter();
          double currentVal = converter.fromString(field.getText()).doubleValue();
          boolean increase = se.getDeltaY() > 0;
          field.setText(converter.toString(currentVal + (increase ? step : -step)));
      });
    }
  }

  public void setActiveObject(LightBase light) {
    // The first selection has no earlier light to unbind.
    if (this.light != null) {
      unbind();
    }

    this.light = light;
    // Looked up per selection, so setTemperature recolors the sphere of the light now active.
    this.lightSphere = NodeProperties.getLightSphere(light);
    bind();
  }

  private void bind() {
    name.textProperty().bindBidirectional(NodeProperties.getName(light));
    // The slider and the text field share one temperature property, so an edit in either reaches
    // the other through it.
    tempSlider.valueProperty().bindBidirectional(NodeProperties.getLightTemperature(light));
    tempText.textProperty().bindBidirectional(NodeProperties.getLightTemperature(light), new NumberStringConverter());
    xTranslate.textProperty().bindBidirectional(light.translateXProperty(), new NumberStringConverter());
    yTranslate.textProperty().bindBidirectional(light.translateYProperty(), new NumberStringConverter());
    zTranslate.textProperty().bindBidirectional(light.translateZProperty(), new NumberStringConverter());
  }

  /**
   * Must run while light still refers to the old light, before setActiveObject replaces it.
   */
  private void unbind() {
    name.textProperty().unbindBidirectional(NodeProperties.getName(light));
    tempSlider.valueProperty().unbindBidirectional(NodeProperties.getLightTemperature(light));
    tempText.textProperty().unbindBidirectional(NodeProperties.getLightTemperature(light));
    xTranslate.textProperty().unbindBidirectional(light.translateXProperty());
    yTranslate.textProperty().unbindBidirectional(light.translateYProperty());
    zTranslate.textProperty().unbindBidirectional(light.translateZProperty());
  }

  /**
   * Needs an active light whose sphere has a PhongMaterial, since the cast fails on any other
   * material.
   */
  void setTemperature(double temperature) {
    Color c = kelvinToRGBConverter.toColor(temperature);
    light.setColor(c);
    ((PhongMaterial)lightSphere.getMaterial()).setSelfIlluminationMap(UtilityObjectBuilder.makeSolidColorImage(c));
  }
}
