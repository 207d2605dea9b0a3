// Stand-in for the host toolbox's band: a named raster whose pixels come from its source image.
package org.esa.snap.core.datamodel;

import java.awt.image.RenderedImage;

/**
 * Holds the name, type, size and an optional source image; getSourceImage gives null until one is
 * set, unlike SNAP, which then creates a default image.
 */
public class Band {

    private final String name;
    private final int dataType;
    private final int width;
    private final int height;
    private double noDataValue = 0.0;
    private RenderedImage sourceImage;
    private Product product;

    public Band(String name, int dataType, int width, int height) {
        this.name = name;
        this.dataType = dataType;
        this.width = width;
        this.height = height;
    }

    public String getName() {
        return name;
    }

    public int getDataType() {
        return dataType;
    }

    public int getRasterWidth() {
        return width;
    }

    public int getRasterHeight() {
        return height;
    }

    public double getNoDataValue() {
        return noDataValue;
    }

    public void setNoDataValue(double noDataValue) {
        this.noDataValue = noDataValue;
    }

    public RenderedImage getSourceImage() {
        return sourceImage;
    }

    public void setSourceImage(RenderedImage sourceImage) {
        this.sourceImage = sourceImage;
    }

    public Product getProduct() {
        return product;
    }

    void setProduct(Product product) {
        this.product = product;
    }
}
