// Stand-in for Java Advanced Imaging's operation registry; JAI's renderer is not rebuilt, so it
// only lets createWarpImage, which nothing calls, compile.
package javax.media.jai;

import java.awt.image.renderable.ParameterBlock;

/**
 * create always throws, where JAI would run the named operation on the parameter block and return
 * its image.
 */
public class JAI {

    public static RenderedOp create(String operationName, ParameterBlock parameters) {
        throw new UnsupportedOperationException("The JAI stand-in has no renderer for " + operationName);
    }
}
