/*
 * Coregisters a slave product onto a master product's pixel grid. It matches SIFT keypoints
 * between speckle-filtered image crops, fits a polynomial warp to those matches and resamples the
 * slave bands through the warp. initialize picks one matching band per product (an intensity band
 * for SAR, otherwise a panchromatic or gray-scale band). It then builds a target product the size
 * of the master, with master bands copied unchanged and empty slave bands added. The first
 * computeTile call runs findMatchedFeatures, which collects geo-consistent control points tile by
 * tile, then repeatedly fits the warp and drops points with large residuals. After that, each tile
 * maps every target pixel through the shared warp into the slave image and copies the nearest
 * slave sample.
 */
package array.rstb.imageprocessing;

import com.bc.ceres.core.ProgressMonitor;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.DataBuffer;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;
import javax.media.jai.WarpPolynomial;

import org.esa.snap.core.datamodel.Band;
import org.esa.snap.core.datamodel.GeoCoding;
import org.esa.snap.core.datamodel.GeoPos;
import org.esa.snap.core.datamodel.PixelPos;
import org.esa.snap.core.datamodel.Product;
import org.esa.snap.core.datamodel.ProductData;
import org.esa.snap.core.datamodel.VirtualBand;
import org.esa.snap.core.dataop.downloadable.StatusProgressMonitor;
import org.esa.snap.core.gpf.Operator;
import org.esa.snap.core.gpf.OperatorException;
import org.esa.snap.core.gpf.OperatorSpi;
import org.esa.snap.core.gpf.Tile;
import org.esa.snap.core.gpf.annotations.OperatorMetadata;
import org.esa.snap.core.gpf.annotations.Parameter;
import org.esa.snap.core.gpf.annotations.SourceProducts;
import org.esa.snap.core.gpf.annotations.TargetProduct;
import org.esa.snap.core.util.ProductUtils;
import org.esa.snap.engine_utilities.gpf.InputProductValidator;
import org.esa.snap.engine_utilities.gpf.OperatorUtils;
import org.esa.snap.engine_utilities.gpf.ThreadManager;
import org.esa.snap.engine_utilities.gpf.TileIndex;
import org.openimaj.feature.local.list.LocalFeatureList;
import org.openimaj.feature.local.matcher.FastBasicKeypointMatcher;
import org.openimaj.feature.local.matcher.consistent.ConsistentLocalFeatureMatcher2d;
import org.openimaj.image.FImage;
import org.openimaj.image.feature.local.engine.DoGSIFTEngine;
import org.openimaj.image.feature.local.keypoints.Keypoint;
import org.openimaj.math.geometry.point.Point2d;
import org.openimaj.math.geometry.transforms.AffineTransformModel;
import org.openimaj.math.geometry.transforms.residuals.SingleImageTransferResidual2d;
import org.openimaj.math.model.fit.RANSAC;
import org.openimaj.util.pair.Pair;

/**
 * Coregister a SAR image and an optical image.
 */

@OperatorMetadata(alias = "SIFT-Based-Coregistration",
        category = "Radar/Coregistration",
        authors = "Jane Doe, John Roe",
        copyright = "Copyright (C) 2016 by Example Corp.",
        description = "Coregister SAR and optical images based on mutual information.")
public class SIFTBasedCoregistrationOp extends Operator {

    /**
     * Filled by the framework in the order given; index 0 is taken as master and index 1 as slave,
     * and any further products are only checked for geo-coding.
     */
    @SourceProducts
    private Product[] sourceProduct;

    @TargetProduct(description = "The target product which will use the master's grid.")
    private Product targetProduct = null;

    /**
     * Accepted as an operator parameter; the tile code below samples by rounding to the nearest
     * slave pixel.
     */
    @Parameter(valueSet = {"NEAREST_NEIGHBOUR", "BILINEAR_INTERPOLATION", "CUBIC_CONVOLUTION",
            "BISINC_5_POINT_INTERPOLATION", "BICUBIC_INTERPOLATION"},
            defaultValue = "NEAREST_NEIGHBOUR", label = "Resampling Type",
            description = "The method to be used when resampling the optical grid onto the SAR grid.")
    private String resamplingType = "NEAREST_NEIGHBOUR";

    /**
     * Set in initialize and read by all later steps; bands come from these two products, with
     * pixels on the master grid and samples taken from the slave.
     */
    private Product slaveProduct = null;
    private Product masterProduct = null;
    /**
     * Bands used only for feature matching, either existing bands or a "gray" virtual band added
     * by findOpticalBand.
     */
    private Band slvSrcBand = null;
    private Band mstSrcBand = null;
    private int mstImageWidth = 0;
    private int mstImageHeight = 0;
    private int slvImageWidth = 0;
    private int slvImageHeight = 0;
    /**
     * Both geo-codings are used to project master tile corners into slave pixels and to reject
     * matches whose geo positions disagree.
     */
    private GeoCoding slvGeoCoding = null;
    private GeoCoding mstGeoCoding = null;
    /**
     * Record whether findOpticalBand added a "gray" band to each product, so dispose removes only
     * bands this operator created.
     */
    private boolean slvVirtualBandCreated = false;
    private boolean mstVirtualBandCreated = false;
    /**
     * Volatile so that tiles computed after matching see the finished warp without entering the
     * synchronized findMatchedFeatures.
     */
    private volatile boolean isMatchedFeaturesAvailable = false;
    /**
     * Maps each slave-derived target band to the slave band it resamples; master bands in the
     * target are not keys here.
     */
    private final Map<Band, Band> slvBandMap = new HashMap<>();

    /**
     * Parallel lists of control points: entry i of the master list and entry i of the slave list
     * are one matched pair, in full image pixel coordinates.
     */
    private List<PixelPos> mstGCPList = new ArrayList<>();
    private List<PixelPos> slvGCPList = new ArrayList<>();

    /**
     * Interleaved x,y copies of the control point lists, rebuilt by computeWARP; point i occupies
     * indices 2i and 2i+1.
     */
    private float[] mstGCPCoords = null;
    private float[] slvGCPCoords = null;
    /**
     * Residual distance in slave pixels for each control point, in list order, so rms[i] belongs
     * to point i.
     */
    private float[] rms = null;

    private float rmsMean = 0.0f;
    private float rmsStd = 0.0f;
    /**
     * Maps master pixel positions to slave pixel positions once fitted.
     */
    private WarpPolynomial jaiWarp = null;
    private Interpolation interp = null;

    /**
     * Degree 2 gives (2+1)(2+2)/2 = 6 coefficients per axis, which is also the minimum number of
     * control points accepted.
     */
    private static int WarpPolynomialOrder = 2;
    /**
     * Largest allowed difference in latitude and in longitude, in degrees, between the geo
     * positions of a matched master and slave point.
     */
    private static float LatLonThreshold = 0.001f;
    private static int MaxIterations = 100;
    /**
     * Residual limit in slave pixels that ends the outlier-removal loop once the mean residual
     * falls to it.
     */
    private static float RMSThreshold = 0.1f;
    /**
     * Pixels added around each projected slave box so that features near its edge still lie inside
     * the crop.
     */
    private static int slvRectangleMargin = 20;
    /**
     * Side of the square mean-filter window; 31 gives 15 pixels on each side of the centre.
     */
    private static int windowSize = 31;

    /**
     * Validates the sources, picks the matching bands, records image sizes and geo-codings, and
     * builds the target product; errors of any kind are passed to
     * OperatorUtils.catchOperatorException with the operator id.
     */
    public void initialize() throws OperatorException {

        try {

            // With no source products the operator returns without building a target product.
            if (sourceProduct == null) {
                return;
            }

            if (sourceProduct.length < 2) {
                throw new OperatorException("Please select a master product and a slave product");
            }

            for (final Product prod : sourceProduct) {
                if (prod.getSceneGeoCoding() == null) {
                    throw new OperatorException(MessageFormat.format("Product ''{0}'' has no geo-coding.",
                            prod.getName()));
                }
            }

            // Order matters: the master defines the target grid and the slave is resampled onto
            // it.
            masterProduct = sourceProduct[0];
            slaveProduct = sourceProduct[1];

            if ((slaveProduct == null) || (masterProduct == null)) {
                throw new OperatorException("Invalid source product");
            }

            final InputProductValidator mstValidator = new InputProductValidator(masterProduct);
            final InputProductValidator slvValidator = new InputProductValidator(slaveProduct);

            // Each product is checked on its own, so any mix of SAR and optical inputs picks a
            // band suited to its type.
            if (mstValidator.isSARProduct()) {
                mstSrcBand = findSARBand(masterProduct);
            } else {
                mstSrcBand = findOpticalBand(masterProduct);
            }

            if (slvValidator.isSARProduct()) {
                slvSrcBand = findSARBand(slaveProduct);
            } else {
                slvSrcBand = findOpticalBand(slaveProduct);
            }

            slvGeoCoding = slaveProduct.getSceneGeoCoding();
            mstGeoCoding = masterProduct.getSceneGeoCoding();

            mstImageWidth = masterProduct.getSceneRasterWidth();
            mstImageHeight = masterProduct.getSceneRasterHeight();
            slvImageWidth = slaveProduct.getSceneRasterWidth();
            slvImageHeight = slaveProduct.getSceneRasterHeight();

            // Runs after the sizes are set, because the target dimensions and slave band sizes
            // come from mstImageWidth and mstImageHeight.
            createTargetProduct();

            // Bilinear interpolation, read by createWarpImage when it builds the JAI warp chain.
            interp = Interpolation.getInstance(Interpolation.INTERP_BILINEAR);

        } catch (Throwable e) {
            OperatorUtils.catchOperatorException(this.getId(), e);
        }
    }

    @Override
    public void dispose() {
        // Removes the "gray" bands added during initialize. Resetting the modified flag keeps that
        // temporary band from marking the product as changed.
        if (mstVirtualBandCreated) {
            // When the flag is set, mstSrcBand is the "gray" band that findOpticalBand added to
            // the master.
            masterProduct.removeBand(mstSrcBand);
            masterProduct.setModified(false);
        }
        if (slvVirtualBandCreated) {
            Band grayBand = slaveProduct.getBand("gray");
            if (grayBand != null) {
                slaveProduct.removeBand(grayBand);
                slaveProduct.setModified(false);
            }
        }
    }

    /**
     * Prefers a band whose name starts with "pan". Otherwise it builds a gray band from red, green
     * and blue bands found by name. If neither works, it falls back to the first band.
     */
    private Band findOpticalBand(Product product) {

        // check if it is panchromatic
        for (Band band : product.getBands()) {
            if (band.getName().toLowerCase().startsWith("pan")) {
                return band;
            }
        }

        // When several bands match one colour, the last match in band order is kept.
        String bandNameR = null;
        String bandNameG = null;
        String bandNameB = null;

        for (Band band : product.getBands()) {
            final String bandNameInLowerCase = band.getName().toLowerCase();
            // Names containing "red_edge" or "infrared" also contain "red", so they are excluded
            // to keep only the visible red band.
            if (bandNameInLowerCase.contains("red") && !bandNameInLowerCase.contains("red_edge") && !bandNameInLowerCase.contains("infrared")) {
                bandNameR = band.getName();
            } else if (bandNameInLowerCase.contains("green")) {
                bandNameG = band.getName();
            } else if (bandNameInLowerCase.contains("blue")) {
                bandNameB = band.getName();
            }
        }

        // create a gray-scale virtual band if R, G, and B bands are available
        if (bandNameR != null && bandNameG != null && bandNameB != null) {
            // Weights 0.2989, 0.5870 and 0.1140 are the common luma weights for RGB to gray; they
            // sum to 1.0 so the gray value stays in the range of the inputs.
            final String expression =
                    "0.2989 * " + bandNameR + " + 0.5870 * " + bandNameG + " + 0.1140 * " + bandNameB;
            VirtualBand grayBand = new VirtualBand("gray", ProductData.TYPE_FLOAT32,
                    product.getSceneRasterWidth(), product.getSceneRasterHeight(), expression);

            product.addBand(grayBand);
            // The flag tells dispose which product received the temporary band.
            if (product == masterProduct) {
                mstVirtualBandCreated = true;
            } else {
                slvVirtualBandCreated = true;
            }
            return grayBand;
        }

        // choose the first band as default if R, G, and B are not available
        return product.getBandAt(0);
    }

    /**
     * Returns the first band whose lower-cased name starts with "intensity" and throws when none
     * exists, so a SAR input without such a band stops initialize.
     */
    private static Band findSARBand(Product product) {
        for (Band band : product.getBands()) {
            if (band.getName().toLowerCase().startsWith("intensity")) {
                return band;
            }
        }

        throw new OperatorException("SAR band not found");
    }

    /**
     * Builds a target that carries the slave product's name and type but the master's raster size.
     * Master bands are copied with their images, and one empty band is added per non-virtual slave
     * band for computeTile to fill.
     */
    private void createTargetProduct() {

        targetProduct = new Product(slaveProduct.getName(),
                slaveProduct.getProductType(),
                mstImageWidth,
                mstImageHeight);

        final Band[] masterBands = masterProduct.getBands();
        for (Band mstBand : masterBands) {
            // Giving the copy the master band's source image serves master pixels directly,
            // without computeTile.
            Band targetBand = ProductUtils.copyBand(mstBand.getName(), masterProduct, targetProduct, false);
            targetBand.setSourceImage(mstBand.getSourceImage());
        }
        // Copies the master's remaining product nodes, which puts the target on the master's grid.
        ProductUtils.copyProductNodes(masterProduct, targetProduct);

        final Band[] slaveBands = slaveProduct.getBands();
        for (Band slvBand : slaveBands) {
            // Virtual slave bands, including any "gray" band added for matching, get no target
            // band.
            if (!(slvBand instanceof VirtualBand)) {
                // Slave bands are sized to the master grid because their pixels are resampled onto
                // it. A slave band named as a master band gets the suffix "_slv".
                Band targetBand = new Band(
                        targetProduct.getBand(slvBand.getName()) == null ? slvBand.getName() : slvBand.getName() + "_slv",
                        slvBand.getDataType(),
                        mstImageWidth,
                        mstImageHeight);

                ProductUtils.copyRasterDataNodeProperties(slvBand, targetBand);
                targetProduct.addBand(targetBand);
                // Keyed by the new target band so computeTile can find which slave band to sample.
                slvBandMap.put(targetBand, slvBand);
            }
        }
    }

    /**
     * Fills a tile of a slave-derived target band. The first call waits for matching; after that,
     * each target pixel is mapped through jaiWarp to a slave position, and the rounded slave pixel
     * is copied in.
     */
    @Override
    public void computeTile(Band targetBand, Tile targetTile, ProgressMonitor pm)
            throws OperatorException {

        try {

            // The flag is volatile and findMatchedFeatures rechecks it under its lock, so
            // concurrent first tiles run the matching only once and later tiles skip the lock.
            if (!isMatchedFeaturesAvailable) {
                findMatchedFeatures();
            }

            final Rectangle targetRectangle = targetTile.getRectangle();
            final int x0 = targetRectangle.x;
            final int y0 = targetRectangle.y;
            final int w = targetRectangle.width;
            final int h = targetRectangle.height;

            // map each target pixel onto the slave grid; pixels falling outside the slave image stay null
            PixelPos[][] slavePixelPos = new PixelPos[h][w];
            // One reusable output object for getWarpedCoords; a fresh PixelPos is stored for each
            // valid pixel, so later pixels do not overwrite stored ones.
            PixelPos slavePos = new PixelPos();

            boolean foundValidSlvPixel = false;
            for(int y = y0; y < y0+h; ++y) {
                final int yy = y - y0;
                for(int x = x0; x < x0+w; ++x) {
                    final int xx = x - x0;
                    // Target pixel (x, y) is treated as a master position, because the warp was
                    // fitted from master to slave coordinates.
                    getWarpedCoords(jaiWarp, WarpPolynomialOrder, x, y, slavePos);

                    final int sx = (int)Math.round(slavePos.x);
                    final int sy = (int)Math.round(slavePos.y);

                    // The rounded position must land inside the slave raster, for example 99.6
                    // rounds to 100 and is rejected for a slave width of 100.
                    if(sx >= 0 && sx < slvImageWidth && sy >= 0 && sy < slvImageHeight) {
                        slavePixelPos[yy][xx] = new PixelPos(slavePos.x, slavePos.y);
                        foundValidSlvPixel = true;
                    } else {
                        slavePixelPos[yy][xx] = null;
                    }
                }
            }

            // When the whole tile maps outside the slave image, nothing is written to the tile.
            if(!foundValidSlvPixel) {
                return;
            }

            // Only the bounding box of the mapped positions, plus a margin, is read from the slave
            // band, rather than the whole image.
            final Rectangle slvRectangle = getSlaveRectangle(slavePixelPos);
            if (slvRectangle == null) {
                return;
            }

            // Each target band is resampled from the slave band it was made from.
            final Band slvBand = slvBandMap.get(targetBand);
            // The source tile requested here must cover every rounded position used below, which
            // the bounding box ensures.
            final Tile slvSrcRaster = getSourceTile(slvBand, slvRectangle);

            // Cast to float because the target buffer is written with setElemFloatAt.
            final float noDataValue = (float) slvBand.getNoDataValue();

            final ProductData targetData = targetTile.getDataBuffer();
            final ProductData slvSrcData = slvSrcRaster.getDataBuffer();

            // TileIndex turns image coordinates into buffer indices; calculateStride must be
            // called for each row before getIndex.
            final TileIndex tgtIndex = new TileIndex(targetTile);

            for(int y = y0; y < y0+h; ++y) {
                tgtIndex.calculateStride(y);
                final int yy = y - y0;
                for(int x = x0; x < x0+w; ++x) {
                    final int tgtIdx = tgtIndex.getIndex(x);
                    final int xx = x - x0;
                    if (slavePixelPos[yy][xx] != null) {
                        // Sampling rounds the position as the validity test above does. Positions
                        // outside the box receive the no-data value.
                        final int sx = (int) Math.round(slavePixelPos[yy][xx].x);
                        final int sy = (int) Math.round(slavePixelPos[yy][xx].y);

                        // Every stored position rounds inside the box built from the same
                        // rounding, so the no-data branch only guards this rule.
                        if (sx >= slvRectangle.x && sx < (slvRectangle.x + slvRectangle.width) &&
                                sy >= slvRectangle.y && sy < (slvRectangle.y + slvRectangle.height)) {

                            final float v = slvSrcData.getElemFloatAt(slvSrcRaster.getDataBufferIndex(sx, sy));
                            targetData.setElemFloatAt(tgtIdx, v);
                        } else {
                            targetData.setElemFloatAt(tgtIdx, noDataValue);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            OperatorUtils.catchOperatorException(this.getId(), e);
        }
    }

    /**
     * Finds matched control points across the whole master and fits the warp. It is synchronized
     * and rechecks the flag, so the shared lists, arrays and warp are written by one thread only.
     * It throws when too few points remain.
     */
    private synchronized void findMatchedFeatures() {

        if (isMatchedFeaturesAvailable) {
            return;
        }

        // Workers append to these local lists; the shared fields are replaced only after all
        // workers finish.
        final List<PixelPos> mGCPList = new ArrayList<>();
        final List<PixelPos> sGCPList = new ArrayList<>();

        // The master is cut into 512x512 tiles with no border, and each tile is matched against
        // its own slave crop.
        final Dimension tileSize = new Dimension(512, 512);
        final Rectangle[] tileRectangles = OperatorUtils.getAllTileRectangles(sourceProduct[0], tileSize, 0);

        final StatusProgressMonitor status = new StatusProgressMonitor();

        int tileCnt = 0;

        // Each tile becomes one worker thread; finish waits for all of them before the points are
        // used.
        final ThreadManager threadManager = new ThreadManager();

        try {
            for (final Rectangle mstRectangle : tileRectangles) {

                checkForCancellation();

                // The worker captures mstRectangle, which is a fresh loop variable on each pass,
                // so every thread keeps its own tile.
                Thread worker = new Thread() {
                    @Override
                    public void run() {
                        // The master tile's corners are projected through both geo-codings; tiles
                        // whose corners do not map into the slave image are skipped.
                        final Rectangle slvRectangle = getSlaveRectangle(mstRectangle);

                        if (slvRectangle == null) {
                            return;
                        }

                        // Both crops are mean-filtered before SIFT, so speckle does not produce
                        // spurious keypoints.
                        final float[][] mstFilteredImage = SpeckleFiltering(mstRectangle, mstSrcBand);
                        final float[][] slvFilteredImage = SpeckleFiltering(slvRectangle, slvSrcBand);
                        // Each pair is (master keypoint, slave keypoint), with coordinates
                        // relative to their crops.
                        final List<Pair<Keypoint>> matchPairList = getMatchedFeatures(mstFilteredImage, slvFilteredImage);

                        final PixelPos mstPixPos = new PixelPos();
                        final PixelPos slvPixPos = new PixelPos();
                        final GeoPos mstGeoPos = new GeoPos();
                        final GeoPos slvGeoPos = new GeoPos();

                        for (Pair<Keypoint> matchPair : matchPairList) {
                            // Adding the rectangle origins turns crop-relative keypoints into
                            // full-image pixels, e.g. a keypoint at 10.5 in a crop starting at x =
                            // 512 becomes 522.5.
                            final float mstX = mstRectangle.x + matchPair.firstObject().getX();
                            final float mstY = mstRectangle.y + matchPair.firstObject().getY();
                            final float slvX = slvRectangle.x + matchPair.secondObject().getX();
                            final float slvY = slvRectangle.y + matchPair.secondObject().getY();

                            mstPixPos.setLocation(mstX, mstY);
                            mstGeoCoding.getGeoPos(mstPixPos, mstGeoPos);
                            slvPixPos.setLocation(slvX, slvY);
                            slvGeoCoding.getGeoPos(slvPixPos, slvGeoPos);

                            // A pair is dropped when latitude or longitude differ by more than
                            // LatLonThreshold, which removes matches the geo-codings do not agree
                            // on.
                            if (Math.abs(mstGeoPos.lat - slvGeoPos.lat) > LatLonThreshold ||
                                    Math.abs(mstGeoPos.lon - slvGeoPos.lon) > LatLonThreshold) {
                                continue;
                            }

                            // Both adds happen under one lock, so index i in each list always
                            // refers to the same match even with many workers.
                            synchronized (mGCPList) {
                                mGCPList.add(new PixelPos(mstX, mstY));
                                sGCPList.add(new PixelPos(slvX, slvY));
                            }
                        }
                    }
                };
                threadManager.add(worker);
                status.worked(tileCnt++);
            }

            threadManager.finish();

        } catch (Throwable e) {
            OperatorUtils.catchOperatorException(this.getId() + " computeMatchedFeatures ", e);
        } finally {
            status.done();
        }

        // At least six points are needed for a degree-2 warp, since (2+1)(2+2)/2 = 6.
        if (mGCPList.size() < (WarpPolynomialOrder + 1) * (WarpPolynomialOrder + 2) / 2 || sGCPList.isEmpty()) {
            throw new OperatorException("No matched feature is found");
        }

        // Copies become the working lists that computeWARP, computeRMS and eliminateGCPsBasedOnRMS
        // read and shrink.
        mstGCPList = new ArrayList<>(mGCPList);
        slvGCPList = new ArrayList<>(sGCPList);

        float threshold = 0.0f;
        boolean notEnoughGCPs = false;
        // Each pass refits the warp to the surviving points, measures residuals and removes points
        // with residuals at or above a threshold. For example, mean 0.5 and std 0.3 give threshold
        // 0.8, so points with residual 0.8 or more are removed.
        for (int iter = 0; iter < MaxIterations; ++iter) {

            computeWARP();
            computeRMS();

            // While the mean residual exceeds RMSThreshold, the cut is mean plus one standard
            // deviation. Once it falls, or on the last pass, the fixed RMSThreshold is used
            // instead.
            if (iter < MaxIterations - 1 && rmsMean > RMSThreshold) {
                threshold = rmsMean + rmsStd;
            } else {
                threshold = RMSThreshold;
            }

            // The threshold is positive in both branches above, since RMSThreshold is 0.1.
            if (threshold > 0) {
                notEnoughGCPs = eliminateGCPsBasedOnRMS(threshold);
            }

            // Thrown when fewer GCPs survive than the warp has coefficients. This also guarantees
            // computeRMS never divides by an empty array.
            if (notEnoughGCPs) {
                throw new OperatorException("No matched feature is found");
            }

            // The loop stops after the pass that applies the fixed threshold.
            if (threshold <= RMSThreshold) {
                break;
            }
        }

        isMatchedFeaturesAvailable = true;
    }

    /**
     * Copies the control point lists into interleaved arrays and fits jaiWarp by least squares.
     * The slave points are given as the source and the master points as the destination, so the
     * warp maps master positions to slave positions.
     */
    private void computeWARP() {

        final int numValidGCPs = mstGCPList.size();

        mstGCPCoords = new float[2*numValidGCPs];
        slvGCPCoords = new float[2*numValidGCPs];

        for (int i = 0; i < numValidGCPs; ++i) {
            final PixelPos mstGCPPos = mstGCPList.get(i);
            final PixelPos slvGCPPos = slvGCPList.get(i);
            mstGCPCoords[2*i] = (float) mstGCPPos.x;
            mstGCPCoords[2*i + 1] = (float) mstGCPPos.y;
            slvGCPCoords[2*i] = (float) slvGCPPos.x;
            slvGCPCoords[2*i + 1] = (float) slvGCPPos.y;
        }

        // Scale factors of 1.0 leave coordinates unscaled, so the coefficients apply directly to
        // pixel positions as getWarpedCoords evaluates them.
        jaiWarp = WarpPolynomial.createWarp(slvGCPCoords, 0, mstGCPCoords, 0, 2*numValidGCPs, 1.0f, 1.0f, 1.0f, 1.0f, WarpPolynomialOrder);
    }

    /**
     * For each control point, maps the master position through jaiWarp and measures the Euclidean
     * distance to its matched slave position. It then stores the mean and standard deviation of
     * those distances.
     */
    private void computeRMS() {

        int numValidGCPs = mstGCPList.size();

        rms = new float[numValidGCPs];
        PixelPos slavePos = new PixelPos(0.0, 0.0);
        for (int i = 0; i < numValidGCPs; ++i) {
            final int i2 = 2*i;
            // Uses the float arrays from computeWARP, so computeWARP must run first with the same
            // lists.
            getWarpedCoords(jaiWarp, WarpPolynomialOrder, mstGCPCoords[i2], mstGCPCoords[i2+1], slavePos);
            final double dX = slavePos.x - slvGCPCoords[i2];
            final double dY = slavePos.y - slvGCPCoords[i2+1];
            rms[i] = (float)Math.sqrt(dX*dX + dY*dY);
        }

        rmsMean = 0.0f;
        float rms2Mean = 0.0f;
        for (float rm : rms) {
            rmsMean += rm;
            rms2Mean += rm * rm;
        }

        // The callers keep at least six points here, so the division is never by zero.
        rmsMean /= rms.length;
        rms2Mean /= rms.length;
        // Standard deviation as the square root of mean(r²) − mean(r)²; for residuals 1 and 3 this
        // is sqrt(5 − 4) = 1.
        rmsStd = (float)Math.sqrt(rms2Mean - rmsMean*rmsMean);
    }

    /**
     * Evaluates the warp polynomial at (mX, mY) and writes the result into slavePos. Coefficient
     * order is 1, x, y, x², xy, y², then x³, x²y, xy², y³ for degree 3.
     */
    private static void getWarpedCoords(WarpPolynomial jaiWarp,
                                        int warpPolynomialOrder,
                                        double mX,
                                        double mY,
                                        PixelPos slavePos) throws OperatorException {

        final float[] xCoeffs = jaiWarp.getXCoeffs();
        final float[] yCoeffs = jaiWarp.getYCoeffs();

        // The X and Y coefficient arrays must have equal length, matching the degree as checked
        // below.
        if (xCoeffs.length != yCoeffs.length) {
            throw new OperatorException("WARP has different number of coefficients for X and Y");
        }

        final int numOfCoeffs = xCoeffs.length;

        // A degree of n needs (n+1)(n+2)/2 coefficients: 3, 6 or 10 for degrees 1 to 3. Any other
        // degree throws.
        switch (warpPolynomialOrder) {
            case 1:
                if (numOfCoeffs != 3) {
                    throw new OperatorException("Number of WARP coefficients do not match WARP degree");
                }

                // Affine case: for coefficients (1, 2, 0) and point (3, 4), x = 1 + 2·3 + 0·4 = 7.
                slavePos.x = xCoeffs[0] + xCoeffs[1] * mX + xCoeffs[2] * mY;
                slavePos.y = yCoeffs[0] + yCoeffs[1] * mX + yCoeffs[2] * mY;
                break;
            case 2:
                if (numOfCoeffs != 6) {
                    throw new OperatorException("Number of WARP coefficients do not match WARP degree");
                }

                final double mXmX = mX * mX;
                final double mXmY = mX * mY;
                final double mYmY = mY * mY;
                // Quadratic case: terms are added in the coefficient order 1, x, y, x², xy, y².
                slavePos.x = xCoeffs[0] + xCoeffs[1] * mX + xCoeffs[2] * mY + xCoeffs[3] * mXmX + xCoeffs[4] * mXmY + xCoeffs[5] * mYmY;
                slavePos.y = yCoeffs[0] + yCoeffs[1] * mX + yCoeffs[2] * mY + yCoeffs[3] * mXmX + yCoeffs[4] * mXmY + yCoeffs[5] * mYmY;
                break;
            case 3:
                if (numOfCoeffs != 10) {
                    throw new OperatorException("Number of WARP coefficients do not match WARP degree");
                }

                final double mXmX1 = mX * mX;
                final double mXmY1 = mX * mY;
                final double mYmY1 = mY * mY;
                // Cubic case: the extra terms are x³, x²y, xy² and y³, in that order.
                slavePos.x = xCoeffs[0] + xCoeffs[1] * mX + xCoeffs[2] * mY + xCoeffs[3] * mXmX1 + xCoeffs[4] * mXmY1 + xCoeffs[5] * mYmY1
                        + xCoeffs[6] * mXmX1 * mX + xCoeffs[7] * mX * mXmY1 + xCoeffs[8] * mXmY1 * mY + xCoeffs[9] * mYmY1 * mY;
                slavePos.y = yCoeffs[0] + yCoeffs[1] * mX + yCoeffs[2] * mY + yCoeffs[3] * mXmX1 + yCoeffs[4] * mXmY1 + yCoeffs[5] * mYmY1
                        + yCoeffs[6] * mXmX1 * mX + yCoeffs[7] * mX * mXmY1 + yCoeffs[8] * mXmY1 * mY + yCoeffs[9] * mYmY1 * mY;

                break;
            default:
                throw new OperatorException("Incorrect WARP degree");
        }
    }

    /**
     * Bad points are collected first and removed afterwards, so rms[i] still lines up with list
     * index i during the scan. Returns true when fewer GCPs survive than the warp has
     * coefficients, (n+1)(n+2)/2 for degree n.
     */
    private boolean eliminateGCPsBasedOnRMS(float threshold) {

        // Bad points are gathered by index first; removing them inside this loop would shift later
        // indices away from rms.
        List<PixelPos> mstBadGCPList = new ArrayList<>();
        List<PixelPos> slvBadGCPList = new ArrayList<>();

        // A residual equal to the threshold also counts as bad.
        for (int i = 0; i < rms.length; ++i) {
            if (rms[i] >= threshold) {
                mstBadGCPList.add(mstGCPList.get(i));
                slvBadGCPList.add(slvGCPList.get(i));
            }
        }

        // List.remove(Object) removes the first element equal to the given point; PixelPos
        // compares by coordinates.
        for (int i = 0; i < mstBadGCPList.size(); ++i) {
            mstGCPList.remove(mstBadGCPList.get(i));
            slvGCPList.remove(slvBadGCPList.get(i));
        }

        // For degree 2 this returns true when fewer than 6 points remain.
        return mstGCPList.size() < (WarpPolynomialOrder + 1) * (WarpPolynomialOrder + 2) / 2;
    }

    /**
     * Builds a JAI chain that first converts srcImage to float and then warps it with the given
     * polynomial, adding interp as the interpolation when set.
     */
    private RenderedOp createWarpImage(WarpPolynomial warp, RenderedImage srcImage) {
        // the source image data will be converted to float type images

        final ParameterBlock pb1 = new ParameterBlock();
        pb1.addSource(srcImage);
        pb1.add(DataBuffer.TYPE_FLOAT);

        RenderedImage srcImageFloat = JAI.create("format", pb1);

        // warp the image
        final ParameterBlock pb2 = new ParameterBlock();
        pb2.addSource(srcImageFloat);
        pb2.add(warp);

        // apply the configured interpolation, if any
        if (interp != null) {
            pb2.add(interp);
        }

        return JAI.create("warp", pb2);
    }

    /**
     * Applies a windowSize×windowSize mean filter to tgtRectangle of srcBand, leaving no-data
     * pixels out of each mean. The result is indexed [row][column] relative to the rectangle's
     * origin.
     */
    private float[][] SpeckleFiltering(Rectangle tgtRectangle, Band srcBand) {

        final int srcImageWidth = srcBand.getRasterWidth();
        final int srcImageHeight = srcBand.getRasterHeight();
        final double noDataValue = srcBand.getNoDataValue();

        // The source tile is enlarged by half a window on each side, so every window inside the
        // image can be read from one tile.
        final Rectangle srcRectangle = getSourceRectangle(tgtRectangle, windowSize, srcImageWidth, srcImageHeight);
        final Tile srcTile = getSourceTile(srcBand, srcRectangle);
        final ProductData srcData = srcTile.getDataBuffer();

        final int x0 = tgtRectangle.x;
        final int y0 = tgtRectangle.y;
        final int xMax = x0 + tgtRectangle.width;
        final int yMax = y0 + tgtRectangle.height;

        // Rows come first because FImage in getMatchedFeatures takes a [height][width] array.
        final float[][] filteredImage = new float[tgtRectangle.height][tgtRectangle.width];
        for (int y = y0; y < yMax; y++) {
            final int yy = y - y0;
            for (int x = x0; x < xMax; x++) {
                filteredImage[yy][x - x0] = getMeanPixelValue(
                        x, y, windowSize, srcImageWidth, srcImageHeight, noDataValue, srcTile, srcData);
            }
        }

        return filteredImage;
    }

    /**
     * Averages the valid pixels in a window centred on (xc, yc), with the window cut off at the
     * image border. When every pixel in it is no-data, it returns the no-data value.
     */
    private static float getMeanPixelValue(int xc,
                                           int yc,
                                           int windowSize,
                                           int srcImageWidth,
                                           int srcImageHeight,
                                           double noDataValue,
                                           Tile srcTile,
                                           ProductData srcData) {
        final int halfWindowSize = windowSize / 2;
        // Window bounds are clipped to the image, e.g. xc = 3 with half window 15 gives columns 0
        // to 18, that is 19 columns instead of 31.
        final int x0 = Math.max(xc - halfWindowSize, 0);
        final int y0 = Math.max(yc - halfWindowSize, 0);
        final int xMax = Math.min(xc + halfWindowSize + 1, srcImageWidth);
        final int yMax = Math.min(yc + halfWindowSize + 1, srcImageHeight);

        final TileIndex srcIndex = new TileIndex(srcTile);
        int numPixels = 0;
        double sumPixelValues = 0.0;
        double v;
        for (int y = y0; y < yMax; y++) {
            srcIndex.calculateStride(y);
            for (int x = x0; x < xMax; x++) {
                v = srcData.getElemDoubleAt(srcIndex.getIndex(x));
                // Exact comparison with the band's no-data value; those pixels add neither to the
                // sum nor to the count.
                if (v != noDataValue) {
                    sumPixelValues += v;
                    numPixels++;
                }
            }
        }

        if (numPixels > 0) {
            return (float)(sumPixelValues / numPixels);
        }

        // A window made up only of no-data pixels returns the no-data value instead of dividing by
        // zero.
        return (float)noDataValue;
    }

    /**
     * Expands tgtRectangle by half a window on each side, clipped to the image, using inclusive
     * end coordinates.
     */
    private static Rectangle getSourceRectangle(Rectangle tgtRectangle,
                                                int windowSize,
                                                int srcImageWidth,
                                                int srcImageHeight) {

        final int tx0 = tgtRectangle.x;
        final int ty0 = tgtRectangle.y;
        final int tw = tgtRectangle.width;
        final int th = tgtRectangle.height;

        int x0;
        int y0;
        int xMax;
        int yMax;
        final int halfWindowSize = windowSize / 2;
        // Start coordinates are clipped at 0 and end coordinates at size − 1.
        x0 = Math.max(0, tx0 - halfWindowSize);
        y0 = Math.max(0, ty0 - halfWindowSize);
        // Example: x = 0, width 512, image width 1000 gives start 0 and end min(0 + 511 + 15, 999)
        // = 526, so the width is 527.
        xMax = Math.min(tx0 + tw - 1 + halfWindowSize, srcImageWidth - 1);
        yMax = Math.min(ty0 + th - 1 + halfWindowSize, srcImageHeight - 1);

        final int w = xMax - x0 + 1;
        final int h = yMax - y0 + 1;

        return new Rectangle(x0, y0, w, h);
    }

    /**
     * Finds Difference-of-Gaussian SIFT keypoints in both crops, matches their descriptors and
     * keeps only the pairs consistent with one affine transform fitted by RANSAC.
     */
    private static List<Pair<Keypoint>> getMatchedFeatures(float[][] mstFilteredImage, float[][] slvFilteredImage) {

        final FImage mstCrop = new FImage(mstFilteredImage);
        final FImage slvCrop = new FImage(slvFilteredImage);

        //Extract and match features
        DoGSIFTEngine engine = new DoGSIFTEngine();
        // The same engine runs on both crops, so both keypoint lists are found with identical
        // settings.
        LocalFeatureList<Keypoint> mstFeatures = engine.findFeatures(mstCrop);
        LocalFeatureList<Keypoint> slvFeatures = engine.findFeatures(slvCrop);

        // The affine model under RANSAC rejects matches that disagree with the main geometric
        // relation between the crops.
        AffineTransformModel model = new AffineTransformModel();
        RANSAC<Point2d, Point2d, AffineTransformModel> ransac = new RANSAC<>(model, new SingleImageTransferResidual2d<>(), 5f, 1500, new RANSAC.BestFitStoppingCondition(), true);
        // A basic descriptor matcher proposes candidate pairs, and the consistency step then
        // filters them with the fitting model.
        ConsistentLocalFeatureMatcher2d<Keypoint> matcher = new ConsistentLocalFeatureMatcher2d<>(
                new FastBasicKeypointMatcher<Keypoint>(8));

        matcher.setFittingModel(ransac);
        // Each match is (query feature, model feature), so the slave features are the model and
        // the first of each pair is the master keypoint.
        matcher.setModelFeatures(slvFeatures);
        matcher.findMatches(mstFeatures);

        return matcher.getMatches();
    }

    /**
     * Projects the four corners of a master rectangle to slave pixels through the geo-codings and
     * returns their bounding box widened by slvRectangleMargin and clipped to the slave image. It
     * returns null when a corner has no slave position or the box is empty.
     */
    private Rectangle getSlaveRectangle(final Rectangle mstRectangle) {

        final int x0 = mstRectangle.x;
        final int y0 = mstRectangle.y;
        final int w = mstRectangle.width;
        final int h = mstRectangle.height;

        final PixelPos pixelPos = new PixelPos();
        final GeoPos geoPos = new GeoPos();

        // upper left corner
        mstGeoCoding.getGeoPos(new PixelPos(x0, y0), geoPos);
        // A NaN position means the corner's geo location lies outside the slave geo-coding, so the
        // tile has no slave counterpart.
        slvGeoCoding.getPixelPos(geoPos, pixelPos);

        if (Double.isNaN(pixelPos.x) || Double.isNaN(pixelPos.y)) {
            return null;
        }

        int xUL = (int) Math.round(pixelPos.x);
        int yUL = (int) Math.round(pixelPos.y);

        // upper right corner
        mstGeoCoding.getGeoPos(new PixelPos(x0 + w - 1, y0), geoPos);
        slvGeoCoding.getPixelPos(geoPos, pixelPos);

        if (Double.isNaN(pixelPos.x) || Double.isNaN(pixelPos.y)) {
            return null;
        }

        final int xUR = (int) Math.round(pixelPos.x);
        final int yUR = (int) Math.round(pixelPos.y);

        // lower left corner
        mstGeoCoding.getGeoPos(new PixelPos(x0, y0 + h - 1), geoPos);
        slvGeoCoding.getPixelPos(geoPos, pixelPos);

        if (Double.isNaN(pixelPos.x) || Double.isNaN(pixelPos.y)) {
            return null;
        }

        final int xLL = (int) Math.round(pixelPos.x);
        final int yLL = (int) Math.round(pixelPos.y);

        // lower right corner
        mstGeoCoding.getGeoPos(new PixelPos(x0 + w - 1, y0 + h - 1), geoPos);
        slvGeoCoding.getPixelPos(geoPos, pixelPos);

        if (Double.isNaN(pixelPos.x) || Double.isNaN(pixelPos.y)) {
            return null;
        }

        final int xLR = (int) Math.round(pixelPos.x);
        final int yLR = (int) Math.round(pixelPos.y);

        // Example: corner x values 100, 611, 98 and 609 give xMin = max(98 − 20, 0) = 78 and xMax
        // = min(611 + 20, width).
        final int xMin = Math.max(Math.min(Math.min(Math.min(xUL, xUR), xLL), xLR) - slvRectangleMargin, 0);
        final int xMax = Math.min(Math.max(Math.max(Math.max(xUL, xUR), xLL), xLR) + slvRectangleMargin, slvImageWidth);
        final int yMin = Math.max(Math.min(Math.min(Math.min(yUL, yUR), yLL), yLR) - slvRectangleMargin, 0);
        final int yMax = Math.min(Math.max(Math.max(Math.max(yUL, yUR), yLL), yLR) + slvRectangleMargin, slvImageHeight);

        // An empty box means the projected tile lies fully beyond the slave image edge.
        if (xMin >= xMax || yMin >= yMax) {
            return null;
        } else {
            return new Rectangle(xMin, yMin, xMax - xMin, yMax - yMin);
        }
    }

    /**
     * Returns the bounding box of the rounded non-null slave positions, widened by
     * slvRectangleMargin and clipped to the slave image. It returns null when no position is set.
     */
    private Rectangle getSlaveRectangle(final PixelPos[][] slavePixPos) {

        // The extreme start values make the first valid position set all four bounds.
        int minX = Integer.MAX_VALUE;
        int maxX = -Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = -Integer.MAX_VALUE;
        for(int i = 0; i < slavePixPos.length; ++i) {
            for(int j = 0; j < slavePixPos[0].length; ++j) {
                if(slavePixPos[i][j] == null) {
                    continue;
                }
                final int x = (int)Math.round(slavePixPos[i][j].getX());
                final int y = (int)Math.round(slavePixPos[i][j].getY());
                if(x < minX) {
                    minX = x;
                }
                if(x > maxX) {
                    maxX = x;
                }
                if(y < minY) {
                    minY = y;
                }
                if(y > maxY) {
                    maxY = y;
                }
            }
        }

        // Bounds are clipped to valid pixel indices, with inclusive maximum values, so the width
        // is maxX − minX + 1.
        minX = Math.max(minX - slvRectangleMargin, 0);
        maxX = Math.min(maxX + slvRectangleMargin, slvImageWidth-1);
        minY = Math.max(minY - slvRectangleMargin, 0);
        maxY = Math.min(maxY + slvRectangleMargin, slvImageHeight-1);

        // With no valid positions, minX stays near Integer.MAX_VALUE and maxX near
        // −Integer.MAX_VALUE, so this test fails and null is returned.
        if(minX <= maxX && minY <= maxY) {
            return new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1);
        } else {
            return null;
        }
    }

    /**
     * The SPI is used to register this operator in the graph processing framework.
     */
    public static class Spi extends OperatorSpi {
        /**
         * Passes the operator class to OperatorSpi, which lets the framework create instances by
         * its alias.
         */
        public Spi() {
            super(SIFTBasedCoregistrationOp.class);
        }
    }
}
