// The reference-system state of each NMEA server: the loaded systems, the active one, antenna height and
// local offset, the RTCM 3.1 transformation messages (1021, 1023, 1025) of its NTRIP stream, the PTL
// computation after each GGA and the transformation natives of NMEADataServer.
#include "jniutil.h"
#include "refsys.h"
#include "server_hooks.h"

#include <jni.h>

#include <algorithm>
#include <cmath>
#include <iomanip>
#include <locale>
#include <map>
#include <mutex>
#include <sstream>
#include <string>
#include <utility>
#include <vector>

namespace {

const double PI = 3.14159265358979323846;
const double ARCSEC = PI / 648000.0;

// RTCM 1021: Helmert / Abridged Molodenski datum shift.
struct Rtcm1021 {
    bool valid = false;
    int sysId = 0;
    std::string source, target;
    int computation = 0, heightInd = 0;
    double dx = 0, dy = 0, dz = 0, r1 = 0, r2 = 0, r3 = 0, ds = 0;   // m, arc seconds, ppm
    double aS = 0, bS = 0, aT = 0, bT = 0;                           // m
};

// RTCM 1025: projection parameters (not LCC2SP, not OM).
struct Rtcm1025 {
    int type = 0;
    double lat0 = 0, lon0 = 0, k0 = 1, fe = 0, fn = 0;                // degrees, -, m
};

// RTCM 1023: residuals, ellipsoidal grid representation (4 x 4 points).
struct Rtcm1023 {
    bool valid = false;
    int sysId = 0;
    bool hor = false, ver = false;
    double phi0 = 0, lam0 = 0, dphi = 0, dlam = 0;                  // arc seconds
    double meanPhi = 0, meanLam = 0, meanH = 0;                     // arc seconds, m
    double res[16][3] = {};                                         // arc seconds, arc seconds, m
    unsigned mjd = 0;
};

struct State {
    std::vector<RefSystem> systems;
    std::string path, active;
    double offset[3] = { 0, 0, 0 };
    double antenna = 0;
    int mode = 0;                // jniParseRTCM31Data: 0 none, 1 SYS, 2 XYZ, 3 XY, 4 Z
    bool useRefSys = false;
    Rtcm1021 helmert;
    std::map<int, Rtcm1025> projections;
    Rtcm1023 grid;
};

std::mutex g_lock;
std::map<NmeaServer*, State> g_states;

State& state(jlong ptr) { return g_states[reinterpret_cast<NmeaServer*>(ptr)]; }

// PTL fix code (1 XYZ, 2 XY, 3 Z, 4 SYS) of a jniParseRTCM31Data mode.
int posFixOf(int mode)
{
    switch (mode) {
    case 1: return 4;
    case 2: return 1;
    case 3: return 2;
    case 4: return 3;
    default: return 0;
    }
}

bool rtcmSystemUsed(const State& st) { return st.mode != 0 && st.useRefSys && st.helmert.valid; }

// The system that the RTCM 1021 (and 1025 of the same system id) describe; 0 or an ERR_TRS_* code.
int rtcmSystem(const State& st, RefSystem& rs)
{
    const Rtcm1021& h = st.helmert;
    rs.name = "NTRIP/RTCM/" + h.target;
    if (!(h.aT > h.bT) || !(h.bT > 0)) return ERR_TRS_ELLIPSOID_INVALID;
    rs.a = h.aT;
    rs.invF = h.aT / (h.aT - h.bT);
    if (h.aS > h.bS && h.bS > 0) {
        rs.srcA = h.aS;
        rs.srcInvF = h.aS / (h.aS - h.bS);
    }
    rs.dx = h.dx; rs.dy = h.dy; rs.dz = h.dz;
    rs.rx = h.r1; rs.ry = h.r2; rs.rz = h.r3;
    rs.ppm = h.ds;
    auto p = st.projections.find(h.sysId);
    if (p == st.projections.end()) return ERR_TRS_PROJECTION_INVALID;
    if (p->second.type != 1 && p->second.type != 2) return ERR_TRS_WRONG_PROJECTION_TYPE;
    rs.lat0 = p->second.lat0; rs.lon0 = p->second.lon0;
    rs.k0 = p->second.k0; rs.fe = p->second.fe; rs.fn = p->second.fn;
    rs.south = p->second.type == 2;
    return 0;
}

// The grid's residuals at a position (rad), bilinear between its 4 x 4 points: arc seconds, arc seconds, m.
void residualsAt(const Rtcm1023& g, double lat, double lon, double out[3])
{
    out[0] = g.meanPhi; out[1] = g.meanLam; out[2] = g.meanH;
    if (!(g.dphi > 0) || !(g.dlam > 0)) return;
    double u = (lat / ARCSEC - g.phi0) / g.dphi, v = (lon / ARCSEC - g.lam0) / g.dlam;
    u = std::min(std::max(u, 0.0), 3.0);
    v = std::min(std::max(v, 0.0), 3.0);
    int i = std::min(int(u), 2), j = std::min(int(v), 2);
    double fu = u - i, fv = v - j;
    for (int k = 0; k < 3; ++k) {
        double r00 = g.res[i * 4 + j][k], r01 = g.res[i * 4 + j + 1][k];
        double r10 = g.res[(i + 1) * 4 + j][k], r11 = g.res[(i + 1) * 4 + j + 1][k];
        out[k] += (1 - fu) * ((1 - fv) * r00 + fv * r01) + fu * ((1 - fv) * r10 + fv * r11);
    }
}

// Which residuals a mode applies: latitude/longitude, height.
void modeParts(int mode, bool& hor, bool& ver)
{
    hor = mode == 2 || mode == 3;
    ver = mode == 2 || mode == 4;
}

bool gridApplies(const State& st)
{
    return st.grid.valid && (st.mode == 2 || st.mode == 3 || st.mode == 4)
           && (!st.helmert.valid || st.grid.sysId == st.helmert.sysId);
}

// MSB-first bit reader over an RTCM payload.
class Bits {
public:
    Bits(const uint8_t* p, size_t len) : m_P(p), m_Bits(len * 8) {}
    uint64_t u(int n)
    {
        if (m_Pos + n > m_Bits) { m_Ok = false; m_Pos = m_Bits; return 0; }
        uint64_t v = 0;
        for (int i = 0; i < n; ++i, ++m_Pos) v = (v << 1) | ((m_P[m_Pos / 8] >> (7 - m_Pos % 8)) & 1);
        return v;
    }
    int64_t s(int n)
    {
        uint64_t v = u(n);
        if (n < 64 && (v >> (n - 1)) & 1) v |= ~uint64_t(0) << n;
        return int64_t(v);
    }
    // ISO 8859-1 characters, returned as UTF-8.
    std::string text(int count)
    {
        std::string r;
        for (int i = 0; i < count; ++i) {
            unsigned c = unsigned(u(8));
            if (c < 0x80) r += char(c);
            else { r += char(0xC0 | (c >> 6)); r += char(0x80 | (c & 0x3F)); }
        }
        return r;
    }
    void skip(int n)
    {
        m_Pos += n;
        if (m_Pos > m_Bits) { m_Ok = false; m_Pos = m_Bits; }
    }
    bool ok() const { return m_Ok; }
private:
    const uint8_t* m_P;
    size_t m_Bits, m_Pos = 0;
    bool m_Ok = true;
};

// Field layouts of RTCM 10403 (DF numbers in the comments); the payload starts with the 12-bit number.
bool parse1021(const uint8_t* p, size_t len, Rtcm1021& m)
{
    Bits b(p, len);
    b.skip(12);
    m.source = b.text(int(b.u(5)));                 // DF143, DF144
    m.target = b.text(int(b.u(5)));                 // DF145, DF146
    m.sysId = int(b.u(8));                          // DF147
    b.skip(10 + 5);                                 // DF148 utilized messages, DF149 plate number
    m.computation = int(b.u(4));                    // DF150
    m.heightInd = int(b.u(2));                      // DF151
    b.skip(19 + 20 + 14 + 14);                      // DF152..DF155 area of validity
    m.dx = b.s(23) * 0.001;                         // DF156..DF158 m
    m.dy = b.s(23) * 0.001;
    m.dz = b.s(23) * 0.001;
    m.r1 = b.s(32) * 0.00002;                       // DF159..DF161 arc seconds
    m.r2 = b.s(32) * 0.00002;
    m.r3 = b.s(32) * 0.00002;
    m.ds = b.s(25) * 0.00001;                       // DF162 ppm
    m.aS = 6370000.0 + b.u(24) * 0.001;             // DF166..DF169 m
    m.bS = 6350000.0 + b.u(25) * 0.001;
    m.aT = 6370000.0 + b.u(24) * 0.001;
    m.bT = 6350000.0 + b.u(25) * 0.001;
    b.skip(3 + 3);                                  // DF214, DF215 quality
    m.valid = b.ok();
    return m.valid;
}

bool parse1025(const uint8_t* p, size_t len, int& sysId, Rtcm1025& m)
{
    Bits b(p, len);
    b.skip(12);
    sysId = int(b.u(8));                            // DF147
    m.type = int(b.u(6));                           // DF170
    m.lat0 = b.s(34) * 0.000000011;                 // DF171 degrees
    m.lon0 = b.s(35) * 0.000000011;                 // DF172 degrees
    m.k0 = (993000.0 + b.u(30) * 0.00001) * 1e-6;   // DF173 ppm
    m.fe = b.u(36) * 0.001;                         // DF174 m
    m.fn = b.s(35) * 0.001;                         // DF175 m
    return b.ok();
}

bool parse1023(const uint8_t* p, size_t len, Rtcm1023& m)
{
    Bits b(p, len);
    b.skip(12);
    m.sysId = int(b.u(8));                          // DF147
    m.hor = b.u(1) != 0;                            // DF190
    m.ver = b.u(1) != 0;                            // DF191
    m.phi0 = b.s(21) * 0.5;                         // DF192 arc seconds
    m.lam0 = b.s(22) * 0.5;                         // DF193
    m.dphi = b.u(12) * 0.5;                         // DF194
    m.dlam = b.u(12) * 0.5;                         // DF195
    m.meanPhi = b.s(8) * 0.001;                     // DF196 arc seconds
    m.meanLam = b.s(8) * 0.001;                     // DF197
    m.meanH = b.s(15) * 0.01;                       // DF198 m
    for (int i = 0; i < 16; ++i) {
        m.res[i][0] = b.s(9) * 0.00003;             // DF199 arc seconds
        m.res[i][1] = b.s(9) * 0.00003;             // DF200
        m.res[i][2] = b.s(9) * 0.001;               // DF201 m
    }
    b.skip(2 + 2 + 3 + 3);                          // DF212, DF213 interpolation, DF216, DF217 quality
    m.mjd = unsigned(b.u(16));                      // DF051
    m.valid = b.ok();
    return m.valid;
}

std::string format(std::initializer_list<double> values, int decimals)
{
    std::ostringstream os;
    os.imbue(std::locale::classic());
    os << std::fixed << std::setprecision(decimals);
    bool first = true;
    for (double v : values) {
        if (!first) os << ' ';
        os << v;
        first = false;
    }
    return os.str();
}

} // namespace

bool refsys_ptl(NmeaServer* srv, int quality, double latRad, double lonRad, double height,
                double out3[3], int& errorCode, int& rtcmPosFix)
{
    std::lock_guard<std::mutex> g(g_lock);
    auto it = g_states.find(srv);
    if (it == g_states.end()) return false;
    const State& st = it->second;
    out3[0] = out3[1] = out3[2] = 0.0;
    errorCode = 0;
    rtcmPosFix = 0;

    RefSystem rs;
    bool fromRtcm = rtcmSystemUsed(st);
    if (fromRtcm) errorCode = rtcmSystem(st, rs);
    else if (!st.active.empty()) {
        const RefSystem* found = refsys_find(st.systems, st.active);
        if (found) rs = *found;
        else errorCode = ERR_TRS_REFSYSTEM_INVALID;
    }
    else return false;

    bool grid = gridApplies(st);
    if (fromRtcm || grid) rtcmPosFix = posFixOf(st.mode);
    // A fix of 1..8 (GPS, DGPS, PPS, RTK fixed, RTK float, estimated, manual, simulation) has a position.
    if (quality < 1 || quality > 8) { errorCode = ERR_TRS_BAD_GPS_QUALITY; return true; }
    if (errorCode != 0) return true;

    double local[3];
    errorCode = refsys_datum_shift(rs, latRad, lonRad, height - st.antenna, local);
    if (errorCode != 0) return true;
    if (grid) {
        bool hor, ver;
        modeParts(st.mode, hor, ver);
        double r[3];
        residualsAt(st.grid, local[0], local[1], r);
        if (hor && st.grid.hor) { local[0] += r[0] * ARCSEC; local[1] += r[1] * ARCSEC; }
        if (ver && st.grid.ver) local[2] += r[2];
    }
    double n, e;
    errorCode = refsys_project(rs, local[0], local[1], n, e);
    if (errorCode != 0) return true;
    out3[0] = n + st.offset[0];
    out3[1] = e + st.offset[1];
    out3[2] = local[2] + st.offset[2];
    return true;
}

void refsys_rtcm_message(NmeaServer* srv, int number, const uint8_t* payload, size_t len)
{
    if (number != 1021 && number != 1023 && number != 1025) return;
    std::string sentence;
    double lat = 0, lon = 0, h = 0;
    bool havePos = number == 1023 && srv_last_gga(srv, sentence, lat, lon, h);   // before taking g_lock
    std::vector<std::pair<int, std::string>> reports;
    {
        std::lock_guard<std::mutex> g(g_lock);
        auto it = g_states.find(srv);
        if (it == g_states.end() || it->second.mode == 0) return;
        State& st = it->second;
        if (number == 1021) {
            Rtcm1021 m;
            if (!parse1021(payload, len, m)) return;
            st.helmert = m;
            reports.emplace_back(7, "NTRIP/RTCM/" + m.target);
            reports.emplace_back(10, format({ m.dx, m.dy, m.dz }, 3) + " " + format({ m.r1, m.r2, m.r3, m.ds }, 5));
        }
        else if (number == 1025) {
            int sysId;
            Rtcm1025 m;
            if (!parse1025(payload, len, sysId, m)) return;
            st.projections[sysId] = m;
        }
        else {
            Rtcm1023 m;
            if (!parse1023(payload, len, m)) return;
            st.grid = m;
            // The residuals used at the current position (without one: at the middle of the grid).
            if (!havePos) {
                lat = (m.phi0 + 1.5 * m.dphi) * ARCSEC;
                lon = (m.lam0 + 1.5 * m.dlam) * ARCSEC;
            }
            double r[3] = { 0, 0, 0 };
            bool hor = false, ver = false;
            if (gridApplies(st)) {
                modeParts(st.mode, hor, ver);
                residualsAt(m, lat, lon, r);
            }
            double a = st.helmert.valid && st.helmert.aT > 0 ? st.helmert.aT : WGS84_A;
            double f = st.helmert.valid && st.helmert.aT > st.helmert.bT ? 1.0 - st.helmert.bT / st.helmert.aT : 1.0 / WGS84_INVF;
            double e2 = f * (2.0 - f), s = std::sin(lat);
            double w = std::sqrt(1.0 - e2 * s * s);
            double mm = 1000.0 * a * (1.0 - e2) / (w * w * w), nn = 1000.0 * a / w;   // radii of curvature, mm
            double dN = hor && m.hor ? r[0] * ARCSEC * mm : 0.0;
            double dE = hor && m.hor ? r[1] * ARCSEC * nn * std::cos(lat) : 0.0;
            double dH = ver && m.ver ? r[2] * 1000.0 : 0.0;
            // [0] system id, [1] PTL fix code, [2] height, [3] east, [4] north residual (mm), [5] MJD
            reports.emplace_back(11, format({ double(m.sysId), double(posFixOf(st.mode)), std::round(dH),
                                              std::round(dE), std::round(dN), double(m.mjd) }, 0));
        }
    }
    for (auto& r : reports) srv_status(srv, r.first, 1, 0, r.second);
}

void refsys_server_destroyed(NmeaServer* srv)
{
    std::lock_guard<std::mutex> g(g_lock);
    g_states.erase(srv);
}

// --- de.eltarix.coreapk.NMEADataServer, transformation ---

extern "C" {

JNIEXPORT jboolean JNICALL Java_de_eltarix_coreapk_NMEADataServer_jniLoadRefSystems(JNIEnv* env, jobject, jlong ptr, jstring path)
{
    if (!ptr || !path) return JNI_FALSE;
    std::string p = jni_str(env, path);
    std::vector<RefSystem> loaded;
    if (!refsys_load_csl(p, loaded)) return JNI_FALSE;
    std::lock_guard<std::mutex> g(g_lock);
    State& st = state(ptr);
    st.systems.swap(loaded);
    st.path = p;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_de_eltarix_coreapk_NMEADataServer_jniSetActiveRefSystem(JNIEnv* env, jobject, jlong ptr, jstring name)
{
    if (!ptr) return JNI_FALSE;
    std::string n = jni_str(env, name);
    std::lock_guard<std::mutex> g(g_lock);
    State& st = state(ptr);
    st.active = n;
    return n.empty() || refsys_find(st.systems, n) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_de_eltarix_coreapk_NMEADataServer_jniGetActiveRefSystem(JNIEnv* env, jobject, jlong ptr)
{
    std::string n;
    if (ptr) {
        std::lock_guard<std::mutex> g(g_lock);
        auto it = g_states.find(reinterpret_cast<NmeaServer*>(ptr));
        if (it != g_states.end())
            n = rtcmSystemUsed(it->second) ? "NTRIP/RTCM/" + it->second.helmert.target : it->second.active;
    }
    return env->NewStringUTF(n.c_str());
}

JNIEXPORT jstring JNICALL Java_de_eltarix_coreapk_NMEADataServer_jniGetRefSystemsPath(JNIEnv* env, jobject, jlong ptr)
{
    std::string p;
    if (ptr) {
        std::lock_guard<std::mutex> g(g_lock);
        auto it = g_states.find(reinterpret_cast<NmeaServer*>(ptr));
        if (it != g_states.end()) p = it->second.path;
    }
    return env->NewStringUTF(p.c_str());
}

JNIEXPORT void JNICALL Java_de_eltarix_coreapk_NMEADataServer_jniSetLocalOffset(JNIEnv*, jobject, jlong ptr, jdouble x, jdouble y, jdouble z)
{
    if (!ptr) return;
    std::lock_guard<std::mutex> g(g_lock);
    State& st = state(ptr);
    st.offset[0] = x;
    st.offset[1] = y;
    st.offset[2] = z;
}

JNIEXPORT jboolean JNICALL Java_de_eltarix_coreapk_NMEADataServer_jniGetLocalOffset(JNIEnv* env, jobject, jlong ptr, jdoubleArray out)
{
    if (!ptr || !out || env->GetArrayLength(out) < 3) return JNI_FALSE;
    double v[3];
    {
        std::lock_guard<std::mutex> g(g_lock);
        State& st = state(ptr);
        v[0] = st.offset[0]; v[1] = st.offset[1]; v[2] = st.offset[2];
    }
    env->SetDoubleArrayRegion(out, 0, 3, v);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_de_eltarix_coreapk_NMEADataServer_jniSetAntennaHeight(JNIEnv*, jobject, jlong ptr, jdouble height)
{
    if (!ptr) return;
    std::lock_guard<std::mutex> g(g_lock);
    state(ptr).antenna = height;
}

JNIEXPORT void JNICALL Java_de_eltarix_coreapk_NMEADataServer_jniParseRTCM31Data(JNIEnv*, jobject, jlong ptr, jint mode, jboolean useRefSys)
{
    if (!ptr) return;
    std::lock_guard<std::mutex> g(g_lock);
    State& st = state(ptr);
    st.mode = mode >= 0 && mode <= 4 ? int(mode) : 0;
    st.useRefSys = useRefSys != JNI_FALSE;
}

} // extern "C"
