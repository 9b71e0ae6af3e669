package com.galbenia.javafx3d.io;

import com.interactivemesh.jfx.importer.obj.ObjModelImporter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javafx.scene.Group;

/**
 * Handles loading in models of various formats and converting them to e.g. JavaFX 3D models.
 */
public abstract class ModelLoader {

    /**
     * Load an OBJ format model from a file.
     *
     * @param file  OBJ file to load.
     * @return  A group containing meshes and materials, if the file was able to be loaded.
     */
    public static Group loadObjFromFile(File file) {
        ObjModelImporter importer = new ObjModelImporter();
        importer.read(file);
        return new Group(importer.getImport());
    }

    /**
     * Load a model from a resource.  Useful for e.g. loading models from within a jar file.
     *
     * @param resourcePath  Resource to load.
     * @return  Model if it was loaded.  null if there was an I/O problem loading the file.
     */
    public static Group loadModelFromResource(String resourcePath) {
        try (InputStream is = ModelLoader.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (is == null) {
                return null;
            }
            /*
             * The resource is copied to a temporary file so that the
             * importer can read it from the file system.
             */
            File temp = File.createTempFile("model",null);
            // The temporary file is removed only when the JVM exits normally, so each call leaves
            // one file behind until then.
            temp.deleteOnExit();
            // REPLACE_EXISTING is needed because createTempFile has already created the empty
            // target file.
            Files.copy(is, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            // The temporary file has no extension, so this path always treats the resource as OBJ
            // whatever its real format.
            return ModelLoader.loadObjFromFile(temp);
        } catch (IOException e) {
            e.printStackTrace();
            // Callers must handle null here, which also covers a resource that could not be opened
            // or copied.
            return null;
        }
    }

}
