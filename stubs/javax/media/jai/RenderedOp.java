// Stand-in for Java Advanced Imaging's rendered operation; JAI's renderer is not rebuilt, so it
// only lets createWarpImage compile.
package javax.media.jai;

import java.awt.image.RenderedImage;

/**
 * Abstract and empty, whereas JAI's RenderedOp is a concrete operation node that renders on
 * demand.
 */
public abstract class RenderedOp implements RenderedImage {
}
