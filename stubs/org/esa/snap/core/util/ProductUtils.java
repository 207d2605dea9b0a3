// Stand-in for the host toolbox's product utilities.
package org.esa.snap.core.util;

import org.esa.snap.core.datamodel.Band;
import org.esa.snap.core.datamodel.Product;

public class ProductUtils {

    /**
     * Adds a copy of the named source band to the target product and returns it.
     */
    public static Band copyBand(String sourceBandName, Product sourceProduct, Product targetProduct,
                                boolean copySourceImage) {
        // A missing band name throws here, unlike SNAP's copyBand, which returns null.
        final Band sourceBand = sourceProduct.getBand(sourceBandName);
        final Band targetBand = new Band(sourceBandName, sourceBand.getDataType(),
                sourceBand.getRasterWidth(), sourceBand.getRasterHeight());
        copyRasterDataNodeProperties(sourceBand, targetBand);
        if (copySourceImage) {
            targetBand.setSourceImage(sourceBand.getSourceImage());
        }
        targetProduct.addBand(targetBand);
        return targetBand;
    }

    /**
     * The geo-coding is the only product node the stand-in has.
     */
    public static void copyProductNodes(Product sourceProduct, Product targetProduct) {
        targetProduct.setSceneGeoCoding(sourceProduct.getSceneGeoCoding());
    }

    public static void copyRasterDataNodeProperties(Band sourceBand, Band targetBand) {
        // Only the no-data value is copied; SNAP also copies unit, description and scaling.
        targetBand.setNoDataValue(sourceBand.getNoDataValue());
    }
}
