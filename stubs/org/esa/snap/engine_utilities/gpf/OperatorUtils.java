// Stand-in for the host toolbox's operator utilities.
package org.esa.snap.engine_utilities.gpf;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import org.esa.snap.core.datamodel.Product;
import org.esa.snap.core.gpf.OperatorException;

public class OperatorUtils {

    /**
     * Rectangles of tileSize covering the scene, each widened by margin and clipped to the scene.
     */
    public static Rectangle[] getAllTileRectangles(Product product, Dimension tileSize, int margin) {
        final Rectangle scene = new Rectangle(product.getSceneRasterWidth(), product.getSceneRasterHeight());
        final List<Rectangle> rectangles = new ArrayList<>();
        for (int y = 0; y < scene.height; y += tileSize.height) {
            for (int x = 0; x < scene.width; x += tileSize.width) {
                rectangles.add(new Rectangle(x - margin, y - margin,
                        tileSize.width + 2 * margin, tileSize.height + 2 * margin).intersection(scene));
            }
        }
        return rectangles.toArray(new Rectangle[0]);
    }

    public static void catchOperatorException(String operatorId, Throwable e) throws OperatorException {
        // The operatorId is ignored; SNAP's version puts it into the exception message.
        throw new OperatorException(e.getMessage(), e);
    }
}
