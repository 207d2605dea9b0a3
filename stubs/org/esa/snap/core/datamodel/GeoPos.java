// Stand-in for the host toolbox's geographic position, in degrees.
package org.esa.snap.core.datamodel;

/**
 * Bare public lat and lon, without SNAP GeoPos's constructors and helpers.
 */
public class GeoPos {

    public double lat;
    public double lon;
}
