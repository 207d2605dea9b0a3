/*
 * Builds master and slave images from one seeded blob texture, with the slave shifted 8 pixels
 * right and 4 down. It turns them into products through CoregisterImages with one shared
 * geo-coding and runs the operator as the example host does. Each test then checks the computed
 * target bands against a known function of the texture on the master grid, or checks the
 * OperatorException message for bad input.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.util.Random;
import java.util.function.IntUnaryOperator;

import org.esa.snap.core.datamodel.Band;
import org.esa.snap.core.datamodel.GeoCoding;
import org.esa.snap.core.datamodel.Product;
import org.esa.snap.core.gpf.Operator;
import org.esa.snap.core.gpf.OperatorException;
import org.junit.jupiter.api.Test;

/**
 * Runs the operator as a host does, through the example host's reader parts, on synthetic images.
 */
class SIFTBasedCoregistrationOpTest {

    private static final int SIZE = 256;
    /**
     * Shifts of up to PAD pixels stay inside the texture, and assertOnMasterGrid skips a border
     * PAD pixels wide.
     */
    private static final int PAD = 16;
    /**
     * Both images share this geo-coding despite their offset, so the expected alignment cannot
     * come from the geo-coding alone.
     */
    private static final GeoCoding GEO_CODING = CoregisterImages.createGeoCoding(50.0, 10.0, 0.0001);
    private static final int[][] TEXTURE = texture();

    /**
     * Gaussian blobs at seeded random places, values 0 to 255, PAD pixels wider than the images on
     * each side.
     */
    private static int[][] texture() {
        final Random random = new Random(7);
        final double[][] values = new double[SIZE + 2 * PAD][SIZE + 2 * PAD];
        // 60 blobs with centres anywhere in the padded square, sigma 6 to 16 pixels and peak 40 to
        // 120; overlapping blobs add up.
        for (int blob = 0; blob < 60; ++blob) {
            final double cx = random.nextDouble() * values.length;
            final double cy = random.nextDouble() * values.length;
            final double sigma = 6 + random.nextDouble() * 10;
            final double amplitude = 40 + random.nextDouble() * 80;
            for (int y = 0; y < values.length; ++y) {
                for (int x = 0; x < values.length; ++x) {
                    values[y][x] += amplitude * Math.exp(-((x - cx) * (x - cx) + (y - cy) * (y - cy)) / (2 * sigma * sigma));
                }
            }
        }
        final int[][] texture = new int[values.length][values.length];
        for (int y = 0; y < values.length; ++y) {
            for (int x = 0; x < values.length; ++x) {
                // Sums over 255 are clipped, and the cast truncates: 254.9 gives 254.
                texture[y][x] = (int) Math.min(255, values[y][x]);
            }
        }
        return texture;
    }

    /**
     * The texture shifted dx pixels right and dy down, as one grey band, or as red (the texture),
     * green (half of it) and blue (255 less it).
     */
    private static BufferedImage image(int dx, int dy, boolean colour) {
        final BufferedImage image = new BufferedImage(SIZE, SIZE,
                colour ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < SIZE; ++y) {
            for (int x = 0; x < SIZE; ++x) {
                // Reading at (x - dx, y - dy) moves the content right and down: with dx 8 and dy
                // 4, pixel (20, 10) shows TEXTURE[22][28]. A shift beyond PAD indexes outside the
                // array.
                final int t = TEXTURE[y - dy + PAD][x - dx + PAD];
                image.getRaster().setSample(x, y, 0, t);
                if (colour) {
                    // On the TYPE_INT_RGB raster, bands 0, 1 and 2 are red, green and blue; t / 2
                    // is integer division, so 255 gives 127.
                    image.getRaster().setSample(x, y, 1, t / 2);
                    image.getRaster().setSample(x, y, 2, 255 - t);
                }
            }
        }
        return image;
    }

    private static Operator operator(Product... sourceProducts) {
        final Operator operator = CoregisterImages.createOperator("SIFT-Based-Coregistration");
        operator.setSourceProducts(sourceProducts);
        return operator;
    }

    /**
     * Asserts that the computed target band holds value(texture) on the master grid, away from the
     * edges that the shifted slave does not cover.
     */
    private static void assertOnMasterGrid(Operator operator, Band targetBand, IntUnaryOperator value) {
        final float[] pixels = CoregisterImages.computeBand(operator, targetBand);
        // Master pixel (20, 10) expects TEXTURE[26][36], which the slave shows at (28, 14). The
        // slave lacks the master's last 8 columns and 4 rows, which lie inside the skipped border.
        // Delta 0 demands exact values.
        for (int y = PAD; y < SIZE - PAD; ++y) {
            for (int x = PAD; x < SIZE - PAD; ++x) {
                assertEquals(value.applyAsInt(TEXTURE[y + PAD][x + PAD]), pixels[y * SIZE + x], 0.0f,
                        targetBand.getName() + " at " + x + ", " + y);
            }
        }
    }

    @Test
    void coregistersOpticalSlaveOntoMasterGrid() {
        // The product name becomes the grey band's name; the last test shows a master band named
        // Amplitude_VV rejected with "SAR band not found".
        final Product master = CoregisterImages.createProduct("Intensity_VV", image(0, 0, false), GEO_CODING);
        final Product slave = CoregisterImages.createProduct("optical", image(8, 4, true), GEO_CODING);
        final Operator operator = operator(master, slave);
        final Product target = operator.getTargetProduct();

        // After getTargetProduct the slave has a "gray" band that createProduct never made, and
        // dispose below removes it.
        assertNotNull(slave.getBand("gray"));
        // Target bands keep the slave's red, green and blue names, and each must reproduce its
        // slave formula on the master grid.
        assertOnMasterGrid(operator, target.getBand("red"), t -> t);
        assertOnMasterGrid(operator, target.getBand("green"), t -> t / 2);
        assertOnMasterGrid(operator, target.getBand("blue"), t -> 255 - t);
        operator.dispose();
        assertNull(slave.getBand("gray"));
    }

    @Test
    void coregistersSlaveBandNamedAsMasterBand() {
        final Product master = CoregisterImages.createProduct("Intensity_VV", image(0, 0, false), GEO_CODING);
        final Product slave = CoregisterImages.createProduct("Intensity_VV", image(8, 4, false), GEO_CODING);
        final Operator operator = operator(master, slave);

        // Both products have a band named Intensity_VV; the slave's band appears in the target as
        // Intensity_VV_slv.
        assertOnMasterGrid(operator, operator.getTargetProduct().getBand("Intensity_VV_slv"), t -> t);
    }

    @Test
    void matchesOpticalSlaveThroughPanBand() {
        final Product master = CoregisterImages.createProduct("Intensity_VV", image(0, 0, false), GEO_CODING);
        final Product slave = CoregisterImages.createProduct("pan", image(8, 4, false), GEO_CODING);
        // black red, green and blue bands, which would give a featureless gray band
        for (Band band : CoregisterImages.createProduct("rgb", new BufferedImage(SIZE, SIZE,
                BufferedImage.TYPE_INT_RGB), GEO_CODING).getBands()) {
            slave.addBand(band);
        }
        final Operator operator = operator(master, slave);
        final Product target = operator.getTargetProduct();

        // With a pan band present the slave gets no "gray" band, and the pan band still lands on
        // the master grid.
        assertNull(slave.getBand("gray"));
        assertOnMasterGrid(operator, target.getBand("pan"), t -> t);
    }

    @Test
    void reportsWhatCannotBeCoregistered() {
        final Product master = CoregisterImages.createProduct("Intensity_VV", image(0, 0, false), GEO_CODING);

        assertEquals("Please select a master product and a slave product",
                assertThrows(OperatorException.class, () -> operator(master).getTargetProduct()).getMessage());
        assertEquals("Product 'optical' has no geo-coding.", assertThrows(OperatorException.class,
                () -> operator(master, CoregisterImages.createProduct("optical", image(8, 4, true), null))
                        .getTargetProduct()).getMessage());
        // Here the Intensity_VV product is the slave, and the master's only band is Amplitude_VV.
        assertEquals("SAR band not found", assertThrows(OperatorException.class,
                () -> operator(CoregisterImages.createProduct("Amplitude_VV", image(0, 0, false), GEO_CODING), master)
                        .getTargetProduct()).getMessage());

        // Seeded uniform noise gives no match; the failure comes only from computeBand, since
        // getTargetProduct below runs outside assertThrows and must succeed.
        final Random random = new Random(3);
        final BufferedImage noise = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < SIZE; ++y) {
            for (int x = 0; x < SIZE; ++x) {
                noise.getRaster().setSample(x, y, 0, random.nextInt(256));
            }
        }
        final Operator operator = operator(master, CoregisterImages.createProduct("noise", noise, GEO_CODING));
        final Band targetBand = operator.getTargetProduct().getBand("noise");
        assertEquals("No matched feature is found", assertThrows(OperatorException.class,
                () -> CoregisterImages.computeBand(operator, targetBand)).getMessage());
    }
}
