// Stand-in for the host toolbox's tile index: calculateStride(y) then getIndex(x) give the data
// buffer index of the pixel at image coordinates (x, y).
package org.esa.snap.engine_utilities.gpf;

import org.esa.snap.core.gpf.Tile;

public class TileIndex {

    private final Tile tile;
    private int offset = 0;

    public TileIndex(Tile tile) {
        this.tile = tile;
    }

    public void calculateStride(int y) {
        offset = tile.getDataBufferIndex(0, y);
    }

    public int getIndex(int x) {
        return offset + x;
    }
}
