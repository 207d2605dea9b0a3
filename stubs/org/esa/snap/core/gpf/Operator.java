// Stand-in for the host toolbox's operator base class, with the part of the host that sets the
// source products and asks for the target product.
package org.esa.snap.core.gpf;

import java.awt.Rectangle;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

import com.bc.ceres.core.ProgressMonitor;
import org.esa.snap.core.datamodel.Band;
import org.esa.snap.core.datamodel.Product;
import org.esa.snap.core.datamodel.ProductData;
import org.esa.snap.core.gpf.annotations.SourceProducts;
import org.esa.snap.core.gpf.annotations.TargetProduct;

public abstract class Operator {

    private boolean initialized = false;

    public abstract void initialize() throws OperatorException;

    public abstract void computeTile(Band targetBand, Tile targetTile, ProgressMonitor pm) throws OperatorException;

    public void dispose() {
    }

    public String getId() {
        return getClass().getSimpleName();
    }

    /**
     * The stand-in host never cancels.
     */
    protected void checkForCancellation() {
    }

    protected Tile getSourceTile(Band band, Rectangle rectangle) {
        final float[] samples = band.getSourceImage().getData(rectangle).getSamples(
                rectangle.x, rectangle.y, rectangle.width, rectangle.height, 0, (float[]) null);
        return new Tile(rectangle, new ProductData(samples));
    }

    public void setSourceProducts(Product... sourceProducts) {
        try {
            field(SourceProducts.class).set(this, sourceProducts);
        } catch (IllegalAccessException e) {
            throw new OperatorException(e.getMessage(), e);
        }
    }

    /**
     * Initializes the operator on the first call.
     */
    public Product getTargetProduct() {
        if (!initialized) {
            initialized = true;
            initialize();
        }
        try {
            return (Product) field(TargetProduct.class).get(this);
        } catch (IllegalAccessException e) {
            throw new OperatorException(e.getMessage(), e);
        }
    }

    /**
     * Searches only the fields the operator class itself declares, unlike SNAP, which also finds
     * inherited ones.
     */
    private Field field(Class<? extends Annotation> annotation) {
        for (Field field : getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(annotation)) {
                field.setAccessible(true);
                return field;
            }
        }
        throw new OperatorException("No field annotated with " + annotation.getSimpleName());
    }
}
