// Stand-in for Java Advanced Imaging's polynomial warp: a least-squares fit of the polynomial
// that maps each destination point to its source point.
package javax.media.jai;

import Jama.Matrix;

/**
 * Only fits and stores coefficients and has no mapping methods; JAI's WarpPolynomial is abstract,
 * and its createWarp returns a subclass such as WarpAffine for degree 1.
 */
public class WarpPolynomial {

    private final float[] xCoeffs;
    private final float[] yCoeffs;

    private WarpPolynomial(float[] xCoeffs, float[] yCoeffs) {
        this.xCoeffs = xCoeffs;
        this.yCoeffs = yCoeffs;
    }

    public float[] getXCoeffs() {
        return xCoeffs;
    }

    public float[] getYCoeffs() {
        return yCoeffs;
    }

    /**
     * numCoords counts floats, two per point. Source x is postScaleX times the polynomial of
     * (preScaleX * dest x, preScaleY * dest y), with terms 1, x, y, x², xy, y², x³, x²y, xy², y³, ...
     */
    public static WarpPolynomial createWarp(float[] sourceCoords, int sourceOffset,
                                            float[] destCoords, int destOffset, int numCoords,
                                            float preScaleX, float preScaleY,
                                            float postScaleX, float postScaleY, int degree) {
        final int numPoints = numCoords / 2;
        final int numTerms = (degree + 1) * (degree + 2) / 2;
        final Matrix terms = new Matrix(numPoints, numTerms);
        final Matrix source = new Matrix(numPoints, 2);
        for (int i = 0; i < numPoints; ++i) {
            final double x = destCoords[destOffset + 2 * i] * preScaleX;
            final double y = destCoords[destOffset + 2 * i + 1] * preScaleY;
            int term = 0;
            for (int n = 0; n <= degree; ++n) {
                for (int yPower = 0; yPower <= n; ++yPower) {
                    terms.set(i, term++, Math.pow(x, n - yPower) * Math.pow(y, yPower));
                }
            }
            source.set(i, 0, sourceCoords[sourceOffset + 2 * i] / postScaleX);
            source.set(i, 1, sourceCoords[sourceOffset + 2 * i + 1] / postScaleY);
        }

        final Matrix coeffs = terms.solve(source);
        final float[] xCoeffs = new float[numTerms];
        final float[] yCoeffs = new float[numTerms];
        for (int term = 0; term < numTerms; ++term) {
            xCoeffs[term] = (float) coeffs.get(term, 0);
            yCoeffs[term] = (float) coeffs.get(term, 1);
        }
        return new WarpPolynomial(xCoeffs, yCoeffs);
    }
}
