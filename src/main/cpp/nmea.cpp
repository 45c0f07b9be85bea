// NMEA 0183 parsing: checksum, GGA, RMC, GSA, GST, GSV (single and cycle of all talkers), HDT.
#include "nmea.h"

#include <cctype>
#include <cmath>
#include <cstdio>
#include <cstdlib>

namespace {

const double DEG2RAD = M_PI / 180.0;

std::vector<std::string> fields(const std::string& s)
{
    std::vector<std::string> f;
    size_t end = s.rfind('*');
    std::string body = s.substr(1, end - 1);
    size_t pos = 0;
    for (;;) {
        size_t c = body.find(',', pos);
        f.push_back(body.substr(pos, c == std::string::npos ? std::string::npos : c - pos));
        if (c == std::string::npos) break;
        pos = c + 1;
    }
    return f;
}

bool has(const std::vector<std::string>& f, size_t i) { return i < f.size() && !f[i].empty(); }
double num(const std::vector<std::string>& f, size_t i, double def = 0) { return has(f, i) ? atof(f[i].c_str()) : def; }
int inum(const std::vector<std::string>& f, size_t i, int lo = -99999, int hi = 99999)
{
    double v = num(f, i);
    return v < lo ? lo : v > hi ? hi : (int)v;
}

// ddmm.mmmm (or dddmm.mmmm) with its hemisphere letter -> radians
bool angle(const std::vector<std::string>& f, size_t i, double& rad)
{
    if (!has(f, i) || !has(f, i + 1)) return false;
    double v = atof(f[i].c_str());
    double deg = floor(v / 100.0);
    rad = (deg + (v - deg * 100.0) / 60.0) * DEG2RAD;
    if (f[i + 1] == "S" || f[i + 1] == "W") rad = -rad;
    return true;
}

NTime utc(const std::vector<std::string>& f, size_t i)
{
    NTime t;
    if (!has(f, i) || f[i].size() < 6) return t;
    const std::string& s = f[i];
    t.h = (int8_t)atoi(s.substr(0, 2).c_str());
    t.m = (int8_t)atoi(s.substr(2, 2).c_str());
    t.s = (int8_t)atoi(s.substr(4, 2).c_str());
    t.t = (s.size() > 7 && s[6] == '.') ? (int8_t)(s[7] - '0') : 0;
    t.ok = true;
    return t;
}

// System of a talker: 1 GPS, 2 GLONASS, 4 Galileo, 5 BeiDou, 6 QZSS, 7 IRNSS, 0 mixed (GN), -1 unknown
int talkerSys(const std::string& t)
{
    if (t == "GP") return 1;
    if (t == "GL") return 2;
    if (t == "GA") return 4;
    if (t == "GB" || t == "BD") return 5;
    if (t == "GQ" || t == "QZ") return 6;
    if (t == "GI") return 7;
    if (t == "GN") return 0;
    return -1;
}

// System of one satellite, from its talker's system and the NMEA PRN ranges
int satSys(int tsys, int prn)
{
    if (tsys > 1) return tsys;
    if (tsys < 0) return 0;
    if ((prn >= 33 && prn <= 64) || (prn >= 120 && prn <= 158)) return 3;
    if (prn >= 193 && prn <= 202) return 6;
    if (tsys == 1 || (prn >= 1 && prn <= 32)) return 1;
    if (prn >= 65 && prn <= 96) return 2;
    return 0;
}

} // namespace

void GsvObj::put(std::string& o) const
{
    Rec::put(o);
    uint32_t n = (uint32_t)sats.size();
    o.append(reinterpret_cast<const char*>(&n), sizeof n);
    if (n) o.append(reinterpret_cast<const char*>(sats.data()), n * sizeof(SatInfo));
}

bool GsvObj::get(const char*& p, const char* e)
{
    uint32_t n;
    if (!Rec::get(p, e) || e - p < (long)sizeof n) return false;
    memcpy(&n, p, sizeof n);
    p += sizeof n;
    if ((size_t)(e - p) < n * sizeof(SatInfo)) return false;
    sats.resize(n);
    if (n) memcpy(sats.data(), p, n * sizeof(SatInfo));
    p += n * sizeof(SatInfo);
    return true;
}

NmeaObj* nmea_make(int type)
{
    switch (type) {
    case T_GGA: return new GgaObj;
    case T_RMC: return new RmcObj;
    case T_GSA: return new GsaObj;
    case T_GST: return new GstObj;
    case T_HDT: return new HdtObj;
    case T_PTL: return new PtlObj;
    case T_GSV: return new GsvObj;
    case T_GSVC: { GsvObj* o = new GsvObj; o->type = T_GSVC; return o; }
    default: return new NmeaObj;
    }
}

std::string nmea_serialize(const NmeaObj& o)
{
    std::string out;
    uint32_t hdr[2] = { (uint32_t)o.type, (uint32_t)o.raw.size() };
    out.append(reinterpret_cast<const char*>(hdr), sizeof hdr);
    out += o.raw;
    o.put(out);
    return out;
}

NmeaObj* nmea_deserialize(const std::string& data)
{
    uint32_t hdr[2];
    if (data.size() < sizeof hdr) return nullptr;
    memcpy(hdr, data.data(), sizeof hdr);
    if (data.size() - sizeof hdr < hdr[1]) return nullptr;
    std::unique_ptr<NmeaObj> o(nmea_make((int)hdr[0]));
    o->raw = data.substr(sizeof hdr, hdr[1]);
    const char* p = data.data() + sizeof hdr + hdr[1];
    if (!o->get(p, data.data() + data.size())) return nullptr;
    return o.release();
}

bool nmea_checksum_ok(const std::string& s)
{
    size_t star = s.rfind('*');
    if (s.size() < 6 || s[0] != '$' || star == std::string::npos || star + 3 != s.size()) return false;
    uint8_t x = 0;
    for (size_t i = 1; i < star; ++i) x ^= (uint8_t)s[i];
    return isxdigit((unsigned char)s[star + 1]) && isxdigit((unsigned char)s[star + 2]) &&
           strtol(s.substr(star + 1).c_str(), nullptr, 16) == x;
}

std::string nmea_with_checksum(const std::string& body)
{
    uint8_t x = 0;
    for (char c : body) x ^= (uint8_t)c;
    char cs[8];
    snprintf(cs, sizeof cs, "*%02X\r\n", x);
    return "$" + body + cs;
}

double nmea_seconds_of_day(const std::string& s)
{
    if (s.size() < 7) return -1;
    std::string kind = s.substr(3, 3);
    size_t idx = (kind == "GLL") ? 5 : 1;
    if (kind != "GGA" && kind != "RMC" && kind != "GST" && kind != "GLL" && kind != "ZDA") return -1;
    std::vector<std::string> f = fields(s);
    if (!has(f, idx) || f[idx].size() < 6) return -1;
    const std::string& t = f[idx];
    return atoi(t.substr(0, 2).c_str()) * 3600.0 + atoi(t.substr(2, 2).c_str()) * 60.0 + atof(t.substr(4).c_str());
}

void LineSplitter::feed(const uint8_t* data, size_t len, const std::function<void(const std::string&)>& onLine)
{
    for (size_t i = 0; i < len; ++i) {
        char c = (char)data[i];
        if (c == '\r' || c == '\n') {
            size_t start = m_Buf.rfind('$');
            if (start != std::string::npos) onLine(m_Buf.substr(start));
            m_Buf.clear();
        } else {
            if (m_Buf.size() > 1024) m_Buf.clear();   // no line end: binary data
            m_Buf += c;
        }
    }
}

void NmeaParser::reset()
{
    m_InUse.clear();
    m_Cycle.reset();
    m_Groups.clear();
}

bool NmeaParser::isInUse(int sys, int prn) const
{
    for (const auto& g : m_InUse)
        if (g.second.count(std::make_pair(sys, prn))) return true;
    return false;
}

void NmeaParser::flushCycle(const Emit& emit)
{
    std::unique_ptr<GsvObj> c = std::move(m_Cycle);
    int msgs = 0;
    bool complete = true;
    for (const auto& g : m_Groups) {
        msgs += g.second.first;
        complete = complete && g.second.first == g.second.second;
    }
    m_Groups.clear();
    int inUse = 0;
    for (SatInfo& s : c->sats) {
        s.inUse = isInUse(s.sys, s.prn);
        inUse += s.inUse;
    }
    c->d.msgNr = c->d.msgs = (int8_t)msgs;
    c->d.inView = (int8_t)c->sats.size();
    c->d.inUse = (int8_t)inUse;
    c->d.complete = complete;
    emit(std::move(c));
}

void NmeaParser::sentence(const std::string& line, const Emit& emit)
{
    std::vector<std::string> f = fields(line);
    if (f[0].size() != 5) return;
    std::string talker = f[0].substr(0, 2), kind = f[0].substr(2);
    if (kind != "GSV" && m_Cycle) flushCycle(emit);
    std::string raw = line + "\r\n";

    if (kind == "GGA") {
        std::unique_ptr<GgaObj> o(new GgaObj);
        GgaData& d = o->d;
        d.time = utc(f, 1);
        d.posOk = angle(f, 2, d.lat) && angle(f, 4, d.lon);
        d.quality = inum(f, 6);
        d.sats = inum(f, 7);
        d.hdop = (float)num(f, 8);
        d.alt = num(f, 9);
        d.geoid = (float)num(f, 11);
        d.age = (float)num(f, 13);
        d.station = inum(f, 14);
        o->raw = raw;
        emit(std::move(o));
    } else if (kind == "RMC") {
        std::unique_ptr<RmcObj> o(new RmcObj);
        RmcData& d = o->d;
        d.time = utc(f, 1);
        d.valid = has(f, 2) && f[2] == "A";
        d.posOk = angle(f, 3, d.lat) && angle(f, 5, d.lon);
        d.speed = (float)(num(f, 7) * 0.514444);
        d.course = (float)num(f, 8);
        d.variation = (float)num(f, 10) * ((has(f, 11) && f[11] == "W") ? -1.0f : 1.0f);
        o->raw = raw;
        emit(std::move(o));
    } else if (kind == "GSA") {
        std::unique_ptr<GsaObj> o(new GsaObj);
        GsaData& d = o->d;
        d.selection = (has(f, 1) && f[1] == "M") ? 1 : 0;
        d.fixMode = inum(f, 2);
        d.pdop = (float)num(f, 15);
        d.hdop = (float)num(f, 16);
        d.vdop = (float)num(f, 17);
        int tsys = talkerSys(talker);
        static const int idSys[] = { -1, 1, 2, 4, 5, 6, 7 };
        int id = inum(f, 18);
        if (id >= 1 && id <= 6) tsys = idSys[id];
        std::set<std::pair<int, int>> used;
        int first = 0;
        for (size_t i = 3; i <= 14; ++i)
            if (has(f, i)) {
                int prn = inum(f, i);
                if (!first) first = prn;
                used.insert(std::make_pair(satSys(tsys, prn), prn));
            }
        m_InUse[tsys > 0 ? tsys : satSys(tsys, first) + 100] = used;
        o->raw = raw;
        emit(std::move(o));
    } else if (kind == "GST") {
        std::unique_ptr<GstObj> o(new GstObj);
        GstData& d = o->d;
        d.time = utc(f, 1);
        d.rms = (float)num(f, 2);
        d.major = (float)num(f, 3);
        d.minor = (float)num(f, 4);
        d.orient = (float)num(f, 5);
        d.lat = (float)num(f, 6);
        d.lon = (float)num(f, 7);
        d.alt = (float)num(f, 8);
        o->raw = raw;
        emit(std::move(o));
    } else if (kind == "HDT") {
        std::unique_ptr<HdtObj> o(new HdtObj);
        o->d.heading = (float)num(f, 1);
        o->raw = raw;
        emit(std::move(o));
    } else if (kind == "GSV") {
        std::unique_ptr<GsvObj> o(new GsvObj);
        int msgs = inum(f, 1, 0, 99), nr = inum(f, 2, 0, 99);
        size_t n = f.size() - 4;
        std::string signal = (f.size() > 4 && n % 4 == 1) ? f.back() : "";
        int tsys = talkerSys(talker);
        for (size_t i = 4; i + 3 < f.size(); i += 4) {
            if (!has(f, i)) continue;
            SatInfo s{};
            s.prn = (int16_t)inum(f, i);
            s.elev = (int16_t)inum(f, i + 1);
            s.azim = (int16_t)inum(f, i + 2);
            s.snr = (int16_t)inum(f, i + 3);
            s.sys = (int8_t)satSys(tsys, s.prn);
            s.inUse = isInUse(s.sys, s.prn);
            memcpy(s.talker, talker.c_str(), 3);
            o->sats.push_back(s);
            o->d.inUse += s.inUse;
        }
        o->d.msgs = (int8_t)msgs;
        o->d.msgNr = (int8_t)nr;
        o->d.inView = (int8_t)inum(f, 3, 0, 127);
        o->d.complete = nr == msgs;
        o->raw = raw;

        std::string key = talker + "/" + signal;
        auto g = m_Groups.find(key);
        if (m_Cycle && ((g != m_Groups.end() && nr <= g->second.first) || m_Groups.size() >= 32)) flushCycle(emit);
        if (!m_Cycle) {
            m_Cycle.reset(new GsvObj);
            m_Cycle->type = T_GSVC;
        }
        m_Groups[key] = std::make_pair(nr, msgs);
        m_Cycle->raw += raw;
        for (const SatInfo& s : o->sats) {
            bool dup = false;
            for (SatInfo& c : m_Cycle->sats)
                if (c.sys == s.sys && c.prn == s.prn && !memcmp(c.talker, s.talker, 3)) {
                    if (s.snr > c.snr) c.snr = s.snr;
                    dup = true;
                }
            if (!dup) m_Cycle->sats.push_back(s);
        }
        emit(std::move(o));
    }
}
