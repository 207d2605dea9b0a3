// Stand-in for the host toolbox's raster data buffer; it holds float elements only.
package org.esa.snap.core.datamodel;

/**
 * Wraps the given float array itself, while SNAP's ProductData is abstract and built through
 * createInstance.
 */
public class ProductData {

    public static final int TYPE_FLOAT32 = 30;

    private final float[] elems;

    public ProductData(float[] elems) {
        this.elems = elems;
    }

    public float getElemFloatAt(int index) {
        return elems[index];
    }

    public double getElemDoubleAt(int index) {
        return elems[index];
    }

    public void setElemFloatAt(int index, float value) {
        elems[index] = value;
    }
}
