// Stand-in for the host toolbox's geo-coding: each method fills and returns its second argument.
package org.esa.snap.core.datamodel;

/**
 * Declares only the two conversions, where SNAP's GeoCoding also has canGetGeoPos, canGetPixelPos
 * and more.
 */
public interface GeoCoding {

    GeoPos getGeoPos(PixelPos pixelPos, GeoPos geoPos);

    PixelPos getPixelPos(GeoPos geoPos, PixelPos pixelPos);
}
