// Reference systems: the records of RefSys.csl, the datum shift from WGS84 and the transverse Mercator
// projection that make the projected position (PTL).
#pragma once
#include <string>
#include <vector>

// Error codes of the PTL record (PTLString.java ERR_TRS_*).
enum {
    ERR_TRS_WRONG_PROJECTION_TYPE = -1056763904,
    ERR_TRS_REFSYS_PARAMETER      = -1056763903,
    ERR_TRS_COORD_OUT_OF_SCOPE    = -1056763902,
    ERR_TRS_UNKNOWN_PROJECTION    = -1056763901,
    ERR_TRS_REFSYSTEM_INVALID     = -1056763895,
    ERR_TRS_ELLIPSOID_INVALID     = -1056763894,
    ERR_TRS_DATESHIFT_INVALID     = -1056763893,
    ERR_TRS_PROJECTION_INVALID    = -1056763892,
    ERR_TRS_PARAMETER_INVALID     = -1056763891,
    ERR_TRS_PARAMETER_EMPTY       = -1056763889,
    ERR_TRS_DATESHIFTS_EMPTY      = -1056763888,
    ERR_TRS_BAD_GPS_QUALITY       = -1056763887,
    ERR_TRS_RTCM_FIX_INVALID      = -1056763886
};

const double WGS84_A = 6378137.0;
const double WGS84_INVF = 298.257223563;

struct RefSystem {
    std::string name, country;
    double a = 0, invF = 0;                  // the system's ellipsoid
    double srcA = WGS84_A, srcInvF = WGS84_INVF;  // the ellipsoid of the GNSS positions
    double dx = 0, dy = 0, dz = 0;           // m, from the GNSS datum to the system's datum
    double rx = 0, ry = 0, rz = 0;           // arc seconds, position vector convention
    double ppm = 0;                          // scale correction
    double lon0 = 0, lat0 = 0;               // degrees: central meridian, latitude of origin
    double k0 = 1, fe = 0, fn = 0;           // scale factor, false easting, false northing
    bool south = false;                      // south orientated (westing, southing)
};

// Reads a RefSys.csl file into systems (a system of the same name is replaced); false when the file
// cannot be read or holds no system.
bool refsys_load_csl(const std::string& path, std::vector<RefSystem>& systems);
const RefSystem* refsys_find(const std::vector<RefSystem>& systems, const std::string& name);

// Latitude, longitude (rad) and ellipsoidal height (m) in the GNSS datum -> the same in the system's datum.
// Returns 0 or an ERR_TRS_* code.
int refsys_datum_shift(const RefSystem& sys, double lat, double lon, double h, double out[3]);
// Latitude, longitude (rad) in the system's datum -> northing, easting (m). Returns 0 or an ERR_TRS_* code.
int refsys_project(const RefSystem& sys, double lat, double lon, double& northing, double& easting);
