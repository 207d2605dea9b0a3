// Stand-in for the host toolbox's input product validator.
package org.esa.snap.engine_utilities.gpf;

import org.esa.snap.core.datamodel.Band;
import org.esa.snap.core.datamodel.Product;

public class InputProductValidator {

    private final Product product;

    public InputProductValidator(Product product) {
        this.product = product;
    }

    /**
     * True when a band name starts with "intensity" or "amplitude", in any case.
     */
    public boolean isSARProduct() {
        for (Band band : product.getBands()) {
            final String name = band.getName().toLowerCase();
            if (name.startsWith("intensity") || name.startsWith("amplitude")) {
                return true;
            }
        }
        return false;
    }
}
