package com.galbenia.presentation.materials;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Shape3D;
import javafx.util.converter.NumberStringConverter;

/**
 * Handles converting materials to a viewable and editable form.
 */
public class MaterialsModel {

    /** The currently active, selected shape. */
    private Shape3D shape3D;

    /** Material parameters. */
    private ColorPicker diffuseColor;
    private ColorPicker specColor;
    private Slider specPowerSlider;
    private TextField specPowerValue;

    /** Checkbox indicating whether the texture should be used. */
    private CheckBox textureCheckbox;

    /** The texture selected from the library panel. */
    private Image selectedTexture;

    /**
     * Tie model elements to view elements.
     *
     * @param diffuseColor    Color picker for diffuse color.
     * @param specColor       Color picker for specular color.
     * @param specPowerSlider Slider for specular power.
     * @param specPowerValue  Text field with the specular power value.
     * @param textureCheckbox Checkbox indicating whether texture should be used.
     */
    void setFields(ColorPicker diffuseColor, ColorPicker specColor, Slider specPowerSlider, TextField specPowerValue, CheckBox textureCheckbox) {
        this.diffuseColor = diffuseColor;
        this.specColor = specColor;
        this.specPowerSlider = specPowerSlider;
        this.specPowerValue = specPowerValue;
        this.textureCheckbox = textureCheckbox;
    }

    /**
     * Setup bindings between the Shape3D object and the views which represent its material properties.
     * @param shape3D  The shape to make active.
     */
    public void setActiveObject(Shape3D shape3D) {
        // The old shape has to be unbound before the field is replaced, or its material stays tied
        // to the controls.
        unbind();
        this.shape3D = shape3D;
        bind();
    }

    /**
     * Bind the active shape to material parameter views.
     */
    private void bind() {
        // This needs a PhongMaterial or no material at all; any other material type makes the cast
        // fail.
        PhongMaterial material = (PhongMaterial) shape3D.getMaterial();
        if (material == null) {
            // A shape with no material gets a fresh PhongMaterial, so later unbind and
            // applyTexture never see null.
            material = new PhongMaterial();
            shape3D.setMaterial(material);
        }

        // bindBidirectional first copies the material's value into the control, so the picker
        // shows the shape's current color.
        diffuseColor.valueProperty().bindBidirectional(material.diffuseColorProperty());

        specColor.valueProperty().bindBidirectional(material.specularColorProperty());

        // The slider and the text field both track the specular power.
        specPowerSlider.valueProperty().bindBidirectional(material.specularPowerProperty());
        // The converter follows the default locale's number format, and text it cannot parse does
        // not reach the material.
        specPowerValue.textProperty().bindBidirectional(material.specularPowerProperty(), new NumberStringConverter());

        // This only reflects the current state; the checkbox is not bound, so applyTexture must
        // push any later change.
        textureCheckbox.setSelected(material.getDiffuseMap() != null);
    }

    /**
     * Unbind active shape from material parameter views.
     */
    private void unbind() {
        if (shape3D != null) {
            // This is the same material bind used, because bind sets one on the shape whenever it
            // had none.
            PhongMaterial material = (PhongMaterial) shape3D.getMaterial();

            diffuseColor.valueProperty().unbindBidirectional(material.diffuseColorProperty());
            specColor.valueProperty().unbindBidirectional(material.specularColorProperty());
            specPowerSlider.valueProperty().unbindBidirectional(material.specularPowerProperty());
            specPowerValue.textProperty().unbindBidirectional(material.specularPowerProperty());
        }
    }

    void setSelectedTexture(Image image) {
        this.selectedTexture = image;
        applyTexture();
    }

    /**
     * Update PhongMaterial to use the selected texture based on the checked state of the Add Texture checkbox.
     */
    void applyTexture() {
        if (shape3D != null) {
            PhongMaterial material = (PhongMaterial) shape3D.getMaterial();
            // A checked box with no texture chosen yet sets a null map, which is the same as
            // clearing it.
            if (textureCheckbox.isSelected()) {
                material.setDiffuseMap(selectedTexture);
            } else {
                material.setDiffuseMap(null);
            }
        }
    }
}
