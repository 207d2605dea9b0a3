// Stand-in for the host toolbox's tile: a rectangle of a band with a data buffer for it.
package org.esa.snap.core.gpf;

import java.awt.Rectangle;

import org.esa.snap.core.datamodel.ProductData;

/**
 * A concrete class whose buffer stride is the rectangle width; SNAP's Tile is an interface.
 */
public class Tile {

    private final Rectangle rectangle;
    private final ProductData dataBuffer;

    public Tile(Rectangle rectangle, ProductData dataBuffer) {
        this.rectangle = rectangle;
        this.dataBuffer = dataBuffer;
    }

    public Rectangle getRectangle() {
        return rectangle;
    }

    public ProductData getDataBuffer() {
        return dataBuffer;
    }

    /**
     * Index in the data buffer of the pixel at image coordinates (x, y).
     */
    public int getDataBufferIndex(int x, int y) {
        return (y - rectangle.y) * rectangle.width + x - rectangle.x;
    }
}
