// Stand-in for the host toolbox's product: a scene of bands in order, with an optional geo-coding.
package org.esa.snap.core.datamodel;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps bands in insertion order under unique names, plus an optional scene geo-coding; unlike
 * SNAP's Product, it has no reader, writer, metadata or tie-point grids.
 */
public class Product {

    private final String name;
    private final String productType;
    private final int sceneRasterWidth;
    private final int sceneRasterHeight;
    private final List<Band> bands = new ArrayList<>();
    private GeoCoding sceneGeoCoding;

    public Product(String name, String productType, int sceneRasterWidth, int sceneRasterHeight) {
        this.name = name;
        this.productType = productType;
        this.sceneRasterWidth = sceneRasterWidth;
        this.sceneRasterHeight = sceneRasterHeight;
    }

    public String getName() {
        return name;
    }

    public String getProductType() {
        return productType;
    }

    public int getSceneRasterWidth() {
        return sceneRasterWidth;
    }

    public int getSceneRasterHeight() {
        return sceneRasterHeight;
    }

    public GeoCoding getSceneGeoCoding() {
        return sceneGeoCoding;
    }

    public void setSceneGeoCoding(GeoCoding sceneGeoCoding) {
        this.sceneGeoCoding = sceneGeoCoding;
    }

    /**
     * Band names are unique within a product, as getBand looks bands up by name.
     */
    public void addBand(Band band) {
        if (getBand(band.getName()) != null) {
            throw new IllegalArgumentException("Product '" + name + "' already has a band named '" + band.getName() + "'");
        }
        band.setProduct(this);
        bands.add(band);
    }

    public boolean removeBand(Band band) {
        return bands.remove(band);
    }

    public Band getBand(String name) {
        for (Band band : bands) {
            if (band.getName().equals(name)) {
                return band;
            }
        }
        return null;
    }

    public Band getBandAt(int index) {
        return bands.get(index);
    }

    public Band[] getBands() {
        return bands.toArray(new Band[0]);
    }

    /**
     * The stand-in keeps no saved state, so there is nothing to mark.
     */
    public void setModified(boolean modified) {
    }
}
