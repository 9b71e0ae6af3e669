/*
 * Hands the light pane's FXML controls to the injected light model and recolors the light whenever
 * the temperature slider moves.
 */
package com.galbenia.presentation.objecteditor.lightbasepane;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;

import javax.inject.Inject;

public class LightBasePanePresenter implements Initializable {
  @Inject
  private LightBasePaneModel lightBasePaneModel;

  @FXML
  private TextField name;
  @FXML
  private Slider tempSlider;
  @FXML
  private TextField tempText;
  @FXML
  private TextField xTranslate;
  @FXML
  private TextField yTranslate;
  @FXML
  private TextField zTranslate;

  @Override
  public void initialize(URL location, ResourceBundle resources) {
    lightBasePaneModel.setFields(name, tempSlider, tempText, xTranslate, yTranslate, zTranslate);
    addListeners();
  }

  private void addListeners() {
    // Fires on every change of the slider's value, including changes copied in through its binding
    // when a typed value or a newly bound light's temperature differs.
    tempSlider.valueProperty().addListener((ov, old_val, new_val) -> {
      lightBasePaneModel.setTemperature(new_val.doubleValue());
    });
  }
}
