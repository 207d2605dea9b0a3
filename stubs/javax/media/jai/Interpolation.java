// Stand-in for Java Advanced Imaging's interpolation; only createWarpImage, which nothing calls,
// would use it.
package javax.media.jai;

/**
 * getInstance ignores its type and returns an object that interpolates nothing, where JAI gives
 * InterpolationBilinear for INTERP_BILINEAR.
 */
public class Interpolation {

    public static final int INTERP_BILINEAR = 1;

    public static Interpolation getInstance(int type) {
        return new Interpolation();
    }
}
