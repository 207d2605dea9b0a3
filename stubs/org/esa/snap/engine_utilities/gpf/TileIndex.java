// Stand-in for the host toolbox's tile index: calculateStride(y) then getIndex(x) give the data
// buffer index of the pixel at image coordinates (x, y).
package org.esa.snap.engine_utilities.gpf;

import java.awt.Rectangle;

import org.esa.snap.core.gpf.Tile;

public class TileIndex {

    private final Rectangle rectangle;
    private int offset = 0;

    public TileIndex(Tile tile) {
        this.rectangle = tile.getRectangle();
    }

    public void calculateStride(int y) {
        offset = (y - rectangle.y) * rectangle.width - rectangle.x;
    }

    public int getIndex(int x) {
        return offset + x;
    }
}
