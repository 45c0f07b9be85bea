// Reference systems: RefSys.csl, datum shift, transverse Mercator projection and the RefSystems natives.
#include "jniutil.h"
#include "refsys.h"
#include "util.h"

#include <jni.h>

#include <algorithm>
#include <cmath>
#include <fstream>
#include <locale>
#include <sstream>

namespace {

const double PI = 3.14159265358979323846;
const double DEG = PI / 180.0;
const double ARCSEC = PI / 648000.0;

// Locale-independent number ('.' as decimal point whatever the process locale says).
bool toDouble(const std::string& s, double& v)
{
    std::istringstream is(s);
    is.imbue(std::locale::classic());
    is >> v;
    if (is.fail()) return false;
    is >> std::ws;
    return is.eof() && std::isfinite(v);
}

// One line: name;country;a;1/f;dx;dy;dz;rx;ry;rz;ppm;central meridian;latitude of origin;k0;FE;FN
bool parseLine(const std::string& line, RefSystem& rs)
{
    std::vector<std::string> f;
    std::istringstream is(line);
    std::string item;
    while (std::getline(is, item, ';')) f.push_back(trim(item));
    if (f.size() < 16 || f[0].empty()) return false;
    rs.name = f[0];
    rs.country = f[1];
    double* v[] = { &rs.a, &rs.invF, &rs.dx, &rs.dy, &rs.dz, &rs.rx, &rs.ry, &rs.rz, &rs.ppm,
                    &rs.lon0, &rs.lat0, &rs.k0, &rs.fe, &rs.fn };
    for (size_t i = 0; i < 14; ++i)
        if (!toDouble(f[i + 2], *v[i])) return false;
    return true;
}

void toEcef(double a, double invF, double lat, double lon, double h, double x[3])
{
    double f = 1.0 / invF, e2 = f * (2.0 - f);
    double s = std::sin(lat), c = std::cos(lat);
    double n = a / std::sqrt(1.0 - e2 * s * s);
    x[0] = (n + h) * c * std::cos(lon);
    x[1] = (n + h) * c * std::sin(lon);
    x[2] = (n * (1.0 - e2) + h) * s;
}

void fromEcef(double a, double invF, const double x[3], double out[3])
{
    double f = 1.0 / invF, e2 = f * (2.0 - f);
    double p = std::hypot(x[0], x[1]);
    double lat = std::atan2(x[2], p * (1.0 - e2));
    for (int i = 0; i < 10; ++i) {
        double s = std::sin(lat);
        double n = a / std::sqrt(1.0 - e2 * s * s);
        double h = p * std::cos(lat) + x[2] * s - a * std::sqrt(1.0 - e2 * s * s);
        double next = std::atan2(x[2], p * (1.0 - e2 * n / (n + h)));
        bool done = std::fabs(next - lat) < 1e-14;
        lat = next;
        if (done) break;
    }
    double s = std::sin(lat);
    out[0] = lat;
    out[1] = std::atan2(x[1], x[0]);
    out[2] = p * std::cos(lat) + x[2] * s - a * std::sqrt(1.0 - e2 * s * s);
}

// Transverse Mercator after Krueger, n-series to n^6 (Karney 2011, eq. 35): the northing without false
// northing and latitude-of-origin term, and the easting without false easting, both before scaling.
void krueger(double invF, double a, double lat, double dlon, double& xi, double& eta, double& bigA)
{
    double f = 1.0 / invF, e = std::sqrt(f * (2.0 - f)), n = f / (2.0 - f);
    double n2 = n * n, n3 = n2 * n, n4 = n3 * n, n5 = n4 * n, n6 = n5 * n;
    bigA = a / (1.0 + n) * (1.0 + n2 / 4.0 + n4 / 64.0 + n6 / 256.0);
    const double al[6] = {
        n / 2.0 - 2.0 * n2 / 3.0 + 5.0 * n3 / 16.0 + 41.0 * n4 / 180.0 - 127.0 * n5 / 288.0 + 7891.0 * n6 / 37800.0,
        13.0 * n2 / 48.0 - 3.0 * n3 / 5.0 + 557.0 * n4 / 1440.0 + 281.0 * n5 / 630.0 - 1983433.0 * n6 / 1935360.0,
        61.0 * n3 / 240.0 - 103.0 * n4 / 140.0 + 15061.0 * n5 / 26880.0 + 167603.0 * n6 / 181440.0,
        49561.0 * n4 / 161280.0 - 179.0 * n5 / 168.0 + 6601661.0 * n6 / 7257600.0,
        34729.0 * n5 / 80640.0 - 3418889.0 * n6 / 1995840.0,
        212378941.0 * n6 / 319334400.0 };
    double s = std::sin(lat);
    double t = std::sinh(std::atanh(s) - e * std::atanh(e * s));   // tan of the conformal latitude
    double xi1 = std::atan2(t, std::cos(dlon));
    double eta1 = std::atanh(std::sin(dlon) / std::sqrt(1.0 + t * t));
    xi = xi1;
    eta = eta1;
    for (int j = 1; j <= 6; ++j) {
        xi += al[j - 1] * std::sin(2.0 * j * xi1) * std::cosh(2.0 * j * eta1);
        eta += al[j - 1] * std::cos(2.0 * j * xi1) * std::sinh(2.0 * j * eta1);
    }
}

bool ellipsoidOk(double a, double invF) { return a > 6000000.0 && a < 7000000.0 && invF > 100.0; }

} // namespace

bool refsys_load_csl(const std::string& path, std::vector<RefSystem>& systems)
{
    std::ifstream in(path);
    if (!in) return false;
    bool any = false;
    std::string line;
    while (std::getline(in, line)) {
        line = trim(line);
        if (line.empty() || line[0] == '#') continue;
        RefSystem rs;
        if (!parseLine(line, rs)) continue;
        auto it = std::find_if(systems.begin(), systems.end(), [&](const RefSystem& o) { return o.name == rs.name; });
        if (it != systems.end()) *it = rs;
        else systems.push_back(rs);
        any = true;
    }
    return any;
}

const RefSystem* refsys_find(const std::vector<RefSystem>& systems, const std::string& name)
{
    for (const RefSystem& rs : systems)
        if (rs.name == name) return &rs;
    return nullptr;
}

int refsys_datum_shift(const RefSystem& sys, double lat, double lon, double h, double out[3])
{
    if (!ellipsoidOk(sys.a, sys.invF) || !ellipsoidOk(sys.srcA, sys.srcInvF)) return ERR_TRS_ELLIPSOID_INVALID;
    // No shift (e.g. ETRS89 systems): the coordinates are taken as they are, as for WGS84 and GRS 1980.
    if (sys.dx == 0 && sys.dy == 0 && sys.dz == 0 && sys.rx == 0 && sys.ry == 0 && sys.rz == 0 && sys.ppm == 0) {
        out[0] = lat; out[1] = lon; out[2] = h;
        return 0;
    }
    double x[3];
    toEcef(sys.srcA, sys.srcInvF, lat, lon, h, x);
    // Position vector convention (EPSG 9606): X' = T + (1 + s) * R * X with the small-angle matrix
    // R = [1 -rz ry; rz 1 -rx; -ry rx 1].
    double m = 1.0 + sys.ppm * 1e-6;
    double rx = sys.rx * ARCSEC, ry = sys.ry * ARCSEC, rz = sys.rz * ARCSEC;
    double y[3] = {
        sys.dx + m * (x[0] - rz * x[1] + ry * x[2]),
        sys.dy + m * (rz * x[0] + x[1] - rx * x[2]),
        sys.dz + m * (-ry * x[0] + rx * x[1] + x[2]) };
    fromEcef(sys.a, sys.invF, y, out);
    if (!std::isfinite(out[0]) || !std::isfinite(out[1]) || !std::isfinite(out[2])) return ERR_TRS_DATESHIFT_INVALID;
    return 0;
}

int refsys_project(const RefSystem& sys, double lat, double lon, double& northing, double& easting)
{
    if (!ellipsoidOk(sys.a, sys.invF)) return ERR_TRS_ELLIPSOID_INVALID;
    if (!(sys.k0 > 0.0)) return ERR_TRS_PROJECTION_INVALID;
    double dlon = std::remainder(lon - sys.lon0 * DEG, 2.0 * PI);
    if (std::fabs(dlon) >= PI / 2.0 || std::fabs(lat) >= PI / 2.0) return ERR_TRS_COORD_OUT_OF_SCOPE;
    double xi, eta, bigA, xi0, eta0;
    krueger(sys.invF, sys.a, lat, dlon, xi, eta, bigA);
    krueger(sys.invF, sys.a, sys.lat0 * DEG, 0.0, xi0, eta0, bigA);
    double n = sys.k0 * bigA * (xi - xi0), e = sys.k0 * bigA * eta;
    if (!std::isfinite(n) || !std::isfinite(e)) return ERR_TRS_COORD_OUT_OF_SCOPE;
    northing = sys.south ? sys.fn - n : sys.fn + n;
    easting = sys.south ? sys.fe - e : sys.fe + e;
    return 0;
}

// --- de.eltarix.coreapk.RefSystems ---

namespace {

typedef std::vector<RefSystem> RefSystemList;

RefSystemList* list(jlong ptr) { return reinterpret_cast<RefSystemList*>(ptr); }

// null when there is nothing to list: Java then shows an empty, modifiable list.
jobjectArray toArray(JNIEnv* env, const std::vector<std::string>& v)
{
    return v.empty() ? nullptr : jni_string_array(env, v);
}

} // namespace

extern "C" {

JNIEXPORT jlong JNICALL Java_de_eltarix_coreapk_RefSystems_jniCreate(JNIEnv*, jobject)
{
    return reinterpret_cast<jlong>(new RefSystemList());
}

JNIEXPORT void JNICALL Java_de_eltarix_coreapk_RefSystems_jniDestroy(JNIEnv*, jobject, jlong ptr)
{
    delete list(ptr);
}

JNIEXPORT jlong JNICALL Java_de_eltarix_coreapk_RefSystems_jniClone(JNIEnv*, jobject, jlong ptr)
{
    return ptr ? reinterpret_cast<jlong>(new RefSystemList(*list(ptr))) : 0;
}

JNIEXPORT jboolean JNICALL Java_de_eltarix_coreapk_RefSystems_jniLoadRefSystems(JNIEnv* env, jobject, jlong ptr, jstring path)
{
    if (!ptr || !path) return JNI_FALSE;
    RefSystemList loaded;
    if (!refsys_load_csl(jni_str(env, path), loaded)) return JNI_FALSE;
    list(ptr)->swap(loaded);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_de_eltarix_coreapk_RefSystems_jniLoadRefSystemsExtra(JNIEnv* env, jobject, jlong ptr, jstring path)
{
    if (!ptr || !path) return JNI_FALSE;
    return refsys_load_csl(jni_str(env, path), *list(ptr)) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobjectArray JNICALL Java_de_eltarix_coreapk_RefSystems_jniGetSystemCountryList(JNIEnv* env, jobject, jlong ptr)
{
    std::vector<std::string> v;
    if (ptr)
        for (const RefSystem& rs : *list(ptr))
            if (!rs.country.empty() && std::find(v.begin(), v.end(), rs.country) == v.end()) v.push_back(rs.country);
    std::sort(v.begin(), v.end());
    return toArray(env, v);
}

JNIEXPORT jobjectArray JNICALL Java_de_eltarix_coreapk_RefSystems_jniGetSystemNamesList(JNIEnv* env, jobject, jlong ptr)
{
    std::vector<std::string> v;
    if (ptr)
        for (const RefSystem& rs : *list(ptr)) v.push_back(rs.name);
    return toArray(env, v);
}

JNIEXPORT jobjectArray JNICALL Java_de_eltarix_coreapk_RefSystems_jniGetSystemNamesOfCountry(JNIEnv* env, jobject, jlong ptr, jstring country)
{
    std::vector<std::string> v;
    std::string c = jni_str(env, country);
    if (ptr)
        for (const RefSystem& rs : *list(ptr))
            if (rs.country == c) v.push_back(rs.name);
    return toArray(env, v);
}

} // extern "C"
