/*
 * Keeps a node's translation, rotation and scale in step with text fields. The presenter hands
 * over the fields through the three set methods, which must all run before bind, since bind uses
 * every field. bind ties the translate, angle and scale fields to the node's properties in both
 * directions. The rotation axis has no property binding: its three fields are filled once in bind
 * and sent back to the node on Enter or on scroll. Scrolling over any field moves its value up or
 * down by a fixed step for that field's group.
 */
package com.galbenia.presentation.objecteditor;

import javafx.geometry.Point3D;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.input.ScrollEvent;
import javafx.util.converter.NumberStringConverter;

public class TransformPaneController {
  private TextField xTranslate;
  private TextField yTranslate;
  private TextField zTranslate;
  private TextField xScale;
  private TextField yScale;
  private TextField zScale;
  private TextField degRotate;
  private TextField xRotate;
  private TextField yRotate;
  private TextField zRotate;
  private Node node;

  public void setTranslationFields(TextField xTranslate, TextField yTranslate, TextField zTranslate) {
    this.xTranslate = xTranslate;
    this.yTranslate = yTranslate;
    this.zTranslate = zTranslate;

    // Each scroll moves a translation by 10, so 25 becomes 35 on scroll up.
    addScrollListeners(10, xTranslate, yTranslate, zTranslate);
  }

  public void setScaleFields(TextField xScale, TextField yScale, TextField zScale) {
    this.xScale = xScale;
    this.yScale = yScale;
    this.zScale = zScale;

    // Scale moves by 0.1 per scroll, so 1 becomes 1.1.
    addScrollListeners(0.1, xScale, yScale, zScale);
  }

  public void setRotationFields(TextField degRotate, TextField xRotate, TextField yRotate, TextField zRotate) {
    this.degRotate = degRotate;
    this.xRotate = xRotate;
    this.yRotate = yRotate;
    this.zRotate = zRotate;

    addScrollListeners(0.1, xRotate, yRotate, zRotate);
    // Enter in an axis field sends the axis to the node; the angle field needs no handler because
    // its binding writes through.
    xRotate.setOnAction(e -> onTextFieldAction());
    yRotate.setOnAction(e -> onTextFieldAction());
    zRotate.setOnAction(e -> onTextFieldAction());
    // The angle moves 5 degrees per scroll, so 30 becomes 25 on scroll down.
    addScrollListeners(5, degRotate);
  }

  /**
   * setOnScroll replaces any earlier scroll handler on each field.
   */
  private void addScrollListeners(double step, TextField... fields) {
    for (TextField field : fields) {
      field.setOnScroll((ScrollEvent se) -> {
          // Axis fields hold plain numbers, the bound fields hold the converter's locale format.
          // Throws if the field does not hold a number in its format, so the scroll is then ignored.
          boolean axis = field == xRotate || field == yRotate || field == zRotate;
          NumberStringConverter converter = new NumberStringConverter();
          double currentVal = axis ? Double.parseDouble(field.getText())
              : converter.fromString(field.getText()).doubleValue();
          // Only the sign of deltaY counts, so a delta of exactly 0 is treated as a decrease.
          boolean increase = se.getDeltaY() > 0;
          double newVal = currentVal + (increase ? step : -step);
          field.setText(axis ? String.valueOf(newVal) : converter.toString(newVal));
          // This runs for translate and scale fields too, resending the axis from the current axis
          // fields, and it needs a bound node.
          onTextFieldAction();
      });
    }
  }

  private void onTextFieldAction() {
    // Hands the rotation axis in the fields to the bound node.
    node.setRotationAxis(new Point3D(getVal(xRotate), getVal(yRotate), getVal(zRotate)));
  }

  /**
   * Parses plain Double text, which matches how bind and the axis scroll handler write the axis
   * fields; non-numeric text throws, and the axis is not sent.
   */
  private double getVal(TextField field) {
    return Double.parseDouble(field.getText());
  }

  /**
   * Earlier bindings are not removed here, so callers unbind the previous node first. Each
   * bidirectional binding first copies the node's value into the field.
   */
  public void bind(Node node) {
    this.node = node;
    xTranslate.textProperty().bindBidirectional(node.translateXProperty(), new NumberStringConverter());
    yTranslate.textProperty().bindBidirectional(node.translateYProperty(), new NumberStringConverter());
    zTranslate.textProperty().bindBidirectional(node.translateZProperty(), new NumberStringConverter());
    degRotate.textProperty().bindBidirectional(node.rotateProperty(), new NumberStringConverter());
    xScale.textProperty().bindBidirectional(node.scaleXProperty(), new NumberStringConverter());
    yScale.textProperty().bindBidirectional(node.scaleYProperty(), new NumberStringConverter());
    zScale.textProperty().bindBidirectional(node.scaleZProperty(), new NumberStringConverter());

    // The axis fields are filled here; onTextFieldAction hands later edits of them to the node.
    Point3D rotationAxis = node.getRotationAxis();
    xRotate.setText(String.valueOf(rotationAxis.getX()));
    yRotate.setText(String.valueOf(rotationAxis.getY()));
    zRotate.setText(String.valueOf(rotationAxis.getZ()));
  }

  /**
   * Clears the stored node even when the argument is null; the axis fields keep their last text.
   */
  public void unbind(Node node) {
    this.node = null;
    if (node != null) {
      xTranslate.textProperty().unbindBidirectional(node.translateXProperty());
      yTranslate.textProperty().unbindBidirectional(node.translateYProperty());
      zTranslate.textProperty().unbindBidirectional(node.translateZProperty());
      degRotate.textProperty().unbindBidirectional(node.rotateProperty());
      xScale.textProperty().unbindBidirectional(node.scaleXProperty());
      yScale.textProperty().unbindBidirectional(node.scaleYProperty());
      zScale.textProperty().unbindBidirectional(node.scaleZProperty());
    }
  }
}
