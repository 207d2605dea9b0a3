// Stand-in for the host toolbox's pixel position.
package org.esa.snap.core.datamodel;

import java.awt.geom.Point2D;

/**
 * Adds nothing to Point2D.Double, unlike SNAP's PixelPos, which also offers isValid and
 * setInvalid.
 */
public class PixelPos extends Point2D.Double {

    public PixelPos() {
    }

    public PixelPos(double x, double y) {
        super(x, y);
    }
}
