// Stand-in for the host toolbox's virtual band: its source image is computed from its expression
// over the bands of the product it was added to.
package org.esa.snap.core.datamodel;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BandedSampleModel;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.HashSet;
import java.util.Set;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

/**
 * Evaluates the expression with exp4j over the whole raster at the first getSourceImage call and
 * keeps that image; SNAP uses its own band-maths syntax and computes tiles.
 */
public class VirtualBand extends Band {

    private final String expression;

    public VirtualBand(String name, int dataType, int width, int height, String expression) {
        super(name, dataType, width, height);
        this.expression = expression;
    }

    @Override
    public synchronized RenderedImage getSourceImage() {
        if (super.getSourceImage() == null) {
            setSourceImage(computeImage());
        }
        return super.getSourceImage();
    }

    private RenderedImage computeImage() {
        // Fails before the band is added to a product, as getProduct is then null.
        final Product product = getProduct();
        final Set<String> bandNames = new HashSet<>();
        for (Band band : product.getBands()) {
            bandNames.add(band.getName());
        }
        final Expression expr = new ExpressionBuilder(expression).variables(bandNames).build();
        final String[] usedNames = expr.getVariableNames().toArray(new String[0]);
        final Raster[] rasters = new Raster[usedNames.length];
        for (int i = 0; i < usedNames.length; ++i) {
            rasters[i] = product.getBand(usedNames[i]).getSourceImage().getData();
        }

        final WritableRaster raster = Raster.createWritableRaster(
                new BandedSampleModel(DataBuffer.TYPE_FLOAT, getRasterWidth(), getRasterHeight(), 1), null);
        for (int y = 0; y < getRasterHeight(); ++y) {
            for (int x = 0; x < getRasterWidth(); ++x) {
                for (int i = 0; i < usedNames.length; ++i) {
                    expr.setVariable(usedNames[i], rasters[i].getSampleDouble(x, y, 0));
                }
                raster.setSample(x, y, 0, expr.evaluate());
            }
        }
        final ComponentColorModel colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY),
                false, false, Transparency.OPAQUE, DataBuffer.TYPE_FLOAT);
        return new BufferedImage(colorModel, raster, false, null);
    }
}
