// Example host: does the host toolbox's part for a user who coregisters two image files. It reads
// each image into a product, starts the SIFT-Based-Coregistration operator through its Spi, and
// writes the bands the operator computes as 8-bit grey PNG files.

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BandedSampleModel;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.ServiceLoader;

import javax.imageio.ImageIO;

import com.bc.ceres.core.ProgressMonitor;
import org.esa.snap.core.datamodel.Band;
import org.esa.snap.core.datamodel.GeoCoding;
import org.esa.snap.core.datamodel.GeoPos;
import org.esa.snap.core.datamodel.PixelPos;
import org.esa.snap.core.datamodel.Product;
import org.esa.snap.core.datamodel.ProductData;
import org.esa.snap.core.gpf.Operator;
import org.esa.snap.core.gpf.OperatorException;
import org.esa.snap.core.gpf.OperatorSpi;
import org.esa.snap.core.gpf.Tile;
import org.esa.snap.engine_utilities.gpf.OperatorUtils;

/**
 * Reads each image argument into a product of float bands with an optional linear geo-coding,
 * finds the SIFT-Based-Coregistration operator through ServiceLoader, and gives it all products,
 * the first as master. Asking for the target product runs initialize. Target bands with no source
 * image are then filled tile by tile through computeTile and saved as PNG. The test calls these
 * same helpers to run the operator. An OperatorException ends the run with its message and exit
 * status 1.
 */
public class CoregisterImages {

    /**
     * Arguments: an output folder, then the source products, master first, each as
     * IMAGE[,LAT,LON,PIXEL_SIZE].
     */
    public static void main(String[] args) throws IOException {
        final File outputDir = new File(args[0]);
        final Product[] sourceProducts = new Product[args.length - 1];
        for (int i = 1; i < args.length; ++i) {
            // Example: "scene.png,50,10,0.0001" puts the upper-left pixel at latitude 50,
            // longitude 10; with fewer than four parts the product has no geo-coding.
            final String[] parts = args[i].split(",");
            final File file = new File(parts[0]);
            final GeoCoding geoCoding = parts.length < 4 ? null : createGeoCoding(Double.parseDouble(parts[1]),
                    Double.parseDouble(parts[2]), Double.parseDouble(parts[3]));
            // Drops only the last extension, so "a.b.png" names the product "a.b". ImageIO.read
            // gives null for a format it cannot read, and createProduct then fails on it.
            sourceProducts[i - 1] = createProduct(file.getName().replaceFirst("\\.[^.]*$", ""),
                    ImageIO.read(file), geoCoding);
        }

        try {
            final Operator operator = createOperator("SIFT-Based-Coregistration");
            operator.setSourceProducts(sourceProducts);
            // The first call runs initialize; the test shows it throwing OperatorException for a
            // single product or for a slave without geo-coding.
            final Product targetProduct = operator.getTargetProduct();
            System.out.println("Target product " + targetProduct.getName() + ", "
                    + targetProduct.getSceneRasterWidth() + " x " + targetProduct.getSceneRasterHeight());
            outputDir.mkdirs();
            for (Band band : targetProduct.getBands()) {
                System.out.println("  band " + band.getName());
                // Bands that already have a source image are only listed; for a VirtualBand this
                // call itself evaluates its expression.
                if (band.getSourceImage() == null) {
                    final File file = new File(outputDir, band.getName() + ".png");
                    // computeTile can throw here too, as with "No matched feature is found" in the
                    // test.
                    writeBand(computeBand(operator, band), band.getRasterWidth(), band.getRasterHeight(), file);
                    System.out.println("    computed and written to " + file);
                }
            }
            operator.dispose();
        } catch (OperatorException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Finds the operator's Spi through java.util.ServiceLoader by its alias.
     */
    public static Operator createOperator(String alias) {
        // Providers come from META-INF/services entries; each call returns a new operator from the
        // first Spi whose alias is exactly equal.
        for (OperatorSpi spi : ServiceLoader.load(OperatorSpi.class)) {
            if (spi.getOperatorAlias().equals(alias)) {
                return spi.createOperator();
            }
        }
        throw new IllegalStateException("No operator registered as " + alias);
    }

    /**
     * A grey image gives one band named after the product; a colour image gives red, green and
     * blue bands. Each band's source image holds the pixels as float.
     */
    public static Product createProduct(String name, BufferedImage image, GeoCoding geoCoding) {
        final int width = image.getWidth();
        final int height = image.getHeight();
        final Product product = new Product(name, "image", width, height);
        // Fewer than three raster bands counts as grey, with or without alpha; otherwise bands 0,
        // 1 and 2 become red, green and blue, and any alpha is dropped.
        final String[] bandNames = image.getRaster().getNumBands() < 3 ? new String[]{name}
                : new String[]{"red", "green", "blue"};
        final ComponentColorModel colorModel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY),
                false, false, Transparency.OPAQUE, DataBuffer.TYPE_FLOAT);
        for (int b = 0; b < bandNames.length; ++b) {
            final WritableRaster raster = Raster.createWritableRaster(
                    new BandedSampleModel(DataBuffer.TYPE_FLOAT, width, height, 1), null);
            // Copies raster band b into a new one-band float raster, so each band keeps its own
            // pixels apart from the input image.
            raster.setSamples(0, 0, width, height, 0,
                    image.getRaster().getSamples(0, 0, width, height, b, (float[]) null));
            final Band band = new Band(bandNames[b], ProductData.TYPE_FLOAT32, width, height);
            band.setSourceImage(new BufferedImage(colorModel, raster, false, null));
            product.addBand(band);
        }
        product.setSceneGeoCoding(geoCoding);
        return product;
    }

    /**
     * The upper-left pixel is at (lat, lon); latitude falls down the rows and longitude grows
     * along the columns by pixelSize degrees.
     */
    public static GeoCoding createGeoCoding(double lat, double lon, double pixelSize) {
        return new GeoCoding() {
            @Override
            public GeoPos getGeoPos(PixelPos pixelPos, GeoPos geoPos) {
                // Example: lat 50, lon 10 and pixelSize 0.0001 map pixel (8, 4) to latitude
                // 49.9996, longitude 10.0008; getPixelPos maps that back to (8, 4).
                geoPos.lat = lat - pixelPos.y * pixelSize;
                geoPos.lon = lon + pixelPos.x * pixelSize;
                return geoPos;
            }

            @Override
            public PixelPos getPixelPos(GeoPos geoPos, PixelPos pixelPos) {
                pixelPos.setLocation((geoPos.lon - lon) / pixelSize, (lat - geoPos.lat) / pixelSize);
                return pixelPos;
            }
        };
    }

    /**
     * Calls computeTile over the tiles of the target raster and returns the band's pixels, row by
     * row.
     */
    public static float[] computeBand(Operator operator, Band band) {
        final int width = band.getRasterWidth();
        // width * height must fit in an int; a pixel that computeTile does not set keeps the 0 its
        // zeroed tile buffer started with.
        final float[] pixels = new float[width * band.getRasterHeight()];
        // The band must come from the operator's target product, which exists only once
        // getTargetProduct has initialized the operator.
        for (Rectangle rectangle : OperatorUtils.getAllTileRectangles(band.getProduct(), new Dimension(512, 512), 0)) {
            final Tile tile = new Tile(rectangle, new ProductData(new float[rectangle.width * rectangle.height]));
            operator.computeTile(band, tile, ProgressMonitor.NULL);
            for (int y = rectangle.y; y < rectangle.y + rectangle.height; ++y) {
                for (int x = rectangle.x; x < rectangle.x + rectangle.width; ++x) {
                    // Example: in the tile at x 512, y 0, width 256, pixel (600, 10) is buffer
                    // element 10 * 256 + 88 = 2648.
                    pixels[y * width + x] = tile.getDataBuffer().getElemFloatAt(tile.getDataBufferIndex(x, y));
                }
            }
        }
        return pixels;
    }

    private static void writeBand(float[] pixels, int width, int height, File file) throws IOException {
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                // Rounds and clips instead of rescaling: 127.5 becomes 128, 300 becomes 255, -3
                // becomes 0, and NaN rounds to 0.
                image.getRaster().setSample(x, y, 0, Math.max(0, Math.min(255, Math.round(pixels[y * width + x]))));
            }
        }
        ImageIO.write(image, "png", file);
    }
}
