/*
 * Receives the plane points where a drawn stroke starts and ends.
 */
package com.galbenia.camera;

import org.galbenia.algebra.Vector;

public interface DrawStrokeListener {
    void strokeStarted(Vector intersection);
    void strokeEnded(Vector intersection);
}
