/*
 * Holds three mutable doubles that are read, depending on the accessor, as latitude and longitude
 * in radians, as x/y/z, or as northing, easting and height: m_X backs latitude, x and northing,
 * m_Y longitude, y and easting. It compares and hashes points, estimates the great-circle distance
 * between two lat/lon points on a sphere, and formats the values as text: angles in decimal
 * degrees, degrees-minutes or degrees-minutes-seconds with a hemisphere letter, lengths in meters,
 * US survey feet or international feet. All String.format calls use Locale.US, so the decimal
 * separator is a point.
 */
package de.eltarix.coreapk;

import java.util.Arrays;

public class Coord3D {

    // default ctor
    public Coord3D() {
        m_X = 0.0;
        m_Y = 0.0;
        m_Z = 0.0;
    }

    // ctor with coordinates set
    public Coord3D(double x_, double y_, double z_) {
        m_X = x_;
        m_Y = y_;
        m_Z = z_;
    }

    // copy ctor
    public Coord3D(final Coord3D other_) {
        m_X = other_.m_X;
        m_Y = other_.m_Y;
        m_Z = other_.m_Z;
    }

    /**
     * Plain == comparison: 0.0 matches -0.0 and NaN never matches, unlike equals(Object), where
     * Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
     */
    public final boolean equals(double x_, double y_, double z_) {
        return ((m_X == x_) && (m_Y == y_) && (m_Z == z_));
    }

    //-------------------------------------------------------
    // Object

    @Override
    public boolean equals(Object obj_) {
        if (this == obj_) return true;
        // getClass() rather than instanceof, so a subclass instance never equals a plain Coord3D.
        if ((obj_ == null) || (getClass() != obj_.getClass())) return false;

        Coord3D coord3D = (Coord3D) obj_;

        return (Double.compare(coord3D.m_X, m_X) == 0) &&
                (Double.compare(coord3D.m_Y, m_Y) == 0) &&
                (Double.compare(coord3D.m_Z, m_Z) == 0);
    }

    @Override
    public int hashCode() {
        // Hashes the bit patterns, which Double.compare in equals(Object) also tells apart.
        return Arrays.hashCode(new double[] {m_X, m_Y, m_Z});
    }

    @Override
    public String toString() {
        return "Coord3D(" + m_X + ", " + m_Y + ", " + m_Z + ")";
    }

    //-------------------------------------------------------
    // WGS.84 (lat/lon/alt in rad/m)

    public final double getLatitude() {
        return m_X;
    }

    public final double getLongitude() {
        return m_Y;
    }

    //-------------------------------------------------------
    // UTM (we, no, h in m)

    public final double getX() {
        return m_X;
    }

    public final double getY() {
        return m_Y;
    }

    public final double getZ() {
        return m_Z;
    }

    //-------------------------------------------------------

    public final double getNorthing() {
        return m_X;
    }

    /**
     * Writes the same field getLatitude and getX read, so setting a northing also changes the
     * latitude read back.
     */
    public final void setNorthing(double northing) {
        m_X = northing;
    }

    public final double getEasting() {
        return m_Y;
    }

    public final void setEasting(double easting) {
        m_Y = easting;
    }

    public final void setZ(double zVal) {
        m_Z = zVal;
    }

    public final void set(double x, double y, double z) {
        m_X = x;
        m_Y = y;
        m_Z = z;
    }

    public final void set(final Coord3D other_) {
        m_X = other_.m_X;
        m_Y = other_.m_Y;
        m_Z = other_.m_Z;
    }

    /**
     * Calculates the rough great-circle distance between two points
     * (latitude / longitude in rad) on a sphere
     *
     * @param other a Coord3D object
     * @return the estimated distance in [m]
     */
    public final double roughDistance(final Coord3D other) {
        final double R = 6378388.0;
        // Spherical law of cosines on m_X/m_Y as latitude/longitude in radians, scaled by R: two
        // equator points 0.001 rad apart in longitude give cos(0.001), acos 0.001, so 6378.388 m.
        final double cosNormalDist = Math.sin(m_X) * Math.sin(other.m_X)
                + Math.cos(m_X) * Math.cos(other.m_X) * Math.cos(other.m_Y - m_Y);
        // Rounding can push the cosine of nearly identical points just past ±1, where acos gives
        // NaN, so it is clamped first.
        return Math.acos(Math.max(-1.0, Math.min(1.0, cosNormalDist))) * R;
    }


    //-------------------------------------------------------
    // string formatting

    public String toStringGMS() {
        // Seconds shown with 2 decimals for both axes, separated by one space.
        return getLatitudeDegMinSec(2) + " " +
               getLongitudeDegMinSec(2);
    }

    public final String getLatitudeDeg(int iDecPlaces_) {
        return formatDeg(m_X, iDecPlaces_, true);
    }

    public final String getLongitudeDeg(int iDecPlaces_) {
        return formatDeg(m_Y, iDecPlaces_, false);
    }

    public final String getLatitudeDegMin(int iDecPlaces_) {
        return formatDegMin(m_X, iDecPlaces_, true);
    }

    public final String getLongitudeDegMin(int iDecPlaces_) {
        return formatDegMin(m_Y, iDecPlaces_, false);
    }

    public final String getLatitudeDegMinSec(int iDecPlacesSec_) {
        return formatDegMinSec(m_X, iDecPlacesSec_, true);
    }

    public final String getLongitudeDegMinSec(int iDecPlacesSec_) {
        return formatDegMinSec(m_Y, iDecPlacesSec_, false);
    }

    /**
     * iDecPlaces_ is spliced into the pattern and must be 0 or more, since e.g. -1 gives "%.-1f",
     * which String.format rejects with an exception; the same holds for every formatter below.
     */
    public final String getNorthingMeter(int iDecPlaces_) {
        String strTemplate = "%." + iDecPlaces_ + "f m";
        return String.format(java.util.Locale.US, strTemplate, m_X);
    }

    public final String getNorthingFootUS(int iDecPlaces_) {
        String strTemplate = "%." + iDecPlaces_ + "f ft";
        // 3937/1200 ≈ 3.2808333 US survey feet per meter, so 1000 m prints as "3280.83 ft" with 2
        // places, while getNorthingFoot's division by 0.3048 gives 3280.8399, printed "3280.84
        // ft".
        final double dUSfoot = (3937.0 / 1200.0);
        return String.format(java.util.Locale.US, strTemplate, m_X * dUSfoot);
    }

    public final String getNorthingFoot(int iDecPlaces_) {
        String strTemplate = "%." + iDecPlaces_ + "f ft";
        return String.format(java.util.Locale.US, strTemplate, m_X / 0.3048);
    }

    public final String getEastingMeter(int iDecPlaces_) {
        String strTemplate = "%." + iDecPlaces_ + "f m";
        return String.format(java.util.Locale.US, strTemplate, m_Y);
    }

    public final String getEastingFootUS(int iDecPlaces_) {
        String strTemplate = "%." + iDecPlaces_ + "f ft";
        final double dUSfoot = (3937.0 / 1200.0);
        return String.format(java.util.Locale.US, strTemplate, m_Y * dUSfoot);
    }

    public final String getEastingFoot(int iDecPlaces_) {
        String strTemplate = "%." + iDecPlaces_ + "f ft";
        return String.format(java.util.Locale.US, strTemplate, m_Y / 0.3048);
    }

    public final String getHeightMeter(int iDecPlaces_) {
        String strTemplate = "%." + iDecPlaces_ + "f m";
        return String.format(java.util.Locale.US, strTemplate, m_Z);
    }

    public final String getHeightFootUS(int iDecPlaces_) {
        String strTemplate = "%." + iDecPlaces_ + "f ft";
        final double dUSfoot = (3937.0 / 1200.0);
        return String.format(java.util.Locale.US, strTemplate, m_Z * dUSfoot);
    }

    public final String getHeightFoot(int iDecPlaces_) {
        String strTemplate = "%." + iDecPlaces_ + "f ft";
        return String.format(java.util.Locale.US, strTemplate, m_Z / 0.3048);
    }

    /**
     * The sign becomes the hemisphere letter and the number is printed unsigned: negative gives S
     * or W, zero and positive N or E; e.g. -0.5 rad as latitude with 2 places is 28.6479° and
     * prints "28.65°S", rounded by the format.
     */
    public final String formatDeg(double val_, int iDecPlaces_, boolean bAsLatitude_) {
        char cHemisphere = (bAsLatitude_ ? 'S' : 'W');

        double dDeg_ = (val_ * 180.0 / Math.PI);
        if (val_ < 0.0) {
            dDeg_ *= -1.0;
        }
        else {
            cHemisphere = (bAsLatitude_ ? 'N' : 'E');
        }

        String strTemplate = "%." + iDecPlaces_ + "f°%c";
        return String.format( java.util.Locale.US,
                              strTemplate,
                              dDeg_,
                              cHemisphere);
    }


    //-------------------------------------------------------
    // private methods

    private String formatDegMin(double val_, int iDecPlacesMin_, boolean bAsLatitude_) {
        final double dMultFact = Math.pow(10.0,iDecPlacesMin_);
        char cHemisphere = (bAsLatitude_ ? 'S' : 'W');

        // convert input to degrees
        double dDeg_ = (val_ * 180.0 / Math.PI);
        if (val_ < 0.0) {
            dDeg_ *= -1.0;
        }
        else {
            cHemisphere = (bAsLatitude_ ? 'N' : 'E');
        }

        // calculate whole degrees
        int iWholeDeg_ = (int) dDeg_;

        // calculate minutes and fraction minutes
        double dMinutes = (dDeg_ - (double)iWholeDeg_) * 60.0 * dMultFact;
        // The cast truncates rather than rounds, after scaling by 10^iDecPlacesMin_, so minutes
        // never round up to 60; e.g. 0.5 rad is 28.64789°, 38.87339 min, ×100 = 3887.34, cut to
        // 3887, printed "28°38.87'N".
        int iWholeMin_ = (int) dMinutes;                            // simple rounding

        // format string
        String strTemplate = "%d°%." + iDecPlacesMin_ + "f'%c";
        return String.format( java.util.Locale.US,
                              strTemplate,
                              iWholeDeg_,
                              ((double)iWholeMin_ / dMultFact),
                              cHemisphere);
    }


    private String formatDegMinSec(double val_, int iDecPlacesSec_, boolean bAsLatitude_) {
        final double dMultFact = Math.pow(10.0,iDecPlacesSec_);
        char cHemisphere = (bAsLatitude_ ? 'S' : 'W');

        // convert input to degrees
        double dDeg_ = (val_ * 180.0 / Math.PI);
        if (val_ < 0.0) {
            dDeg_ *= -1.0;
        }
        else {
            cHemisphere = (bAsLatitude_ ? 'N' : 'E');
        }

        // calculate whole degrees
        int iWholeDeg_ = (int) dDeg_;

        // calculate minutes and fraction minutes
        double dMinutes_ = (dDeg_ - (double)iWholeDeg_) * 60.0;
        int iWholeMin_ = (int) dMinutes_;

        // calculate seconds
        double dSeconds_ = (dMinutes_ - (double)iWholeMin_) * 60.0 * dMultFact;
        // As in formatDegMin, truncation after scaling by 10^iDecPlacesSec_ keeps seconds below 60
        // and avoids a carry; continuing 0.5 rad, 38.87339 min gives 38', 0.87339 × 60 = 52.403 s,
        // ×100 = 5240.3, cut to 5240, printed "28°38'52.40''N".
        int iWholeSec_ = (int) dSeconds_;    // simple rounding
        dSeconds_ = ((double)iWholeSec_ / dMultFact);

        // format string
        String strTemplate = "%d°%d'%." + iDecPlacesSec_ + "f''%c";
        // Seconds are marked with two apostrophes rather than a double-quote character.
        return String.format( java.util.Locale.US,
                              strTemplate,
                              iWholeDeg_,
                              iWholeMin_,
                              dSeconds_,
                              cHemisphere);
    }


    //-------------------------------------------------------
    // private data

    private double m_Z;
    private double m_Y;
    private double m_X;

}
//public class Coord3D
