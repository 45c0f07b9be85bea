// NMEA sentence objects (the native side of NMEAString and its subclasses), their parser and the
// serialisation that carries them from the server to its clients.
#pragma once
#include <cstdint>
#include <cstring>
#include <functional>
#include <map>
#include <memory>
#include <set>
#include <string>
#include <utility>
#include <vector>

// Type ids = the NMEA listener bits of NMEADataClient (SUB_NMEA_*).
enum NmeaType { T_NONE = 0, T_GGA = 0x02, T_GSA = 0x08, T_GSV = 0x10, T_GSVC = 0x20, T_GST = 0x40,
                T_RMC = 0x100, T_HDT = 0x200, T_PTL = 0x400 };

struct NTime { int8_t h = 0, m = 0, s = 0, t = 0; bool ok = false; };

struct NmeaObj {
    int type = T_NONE;
    std::string raw;                       // the sentence(s) with CR LF
    virtual ~NmeaObj() {}
    virtual NmeaObj* clone() const { return new NmeaObj(*this); }
    virtual void put(std::string&) const {}
    virtual bool get(const char*&, const char*) { return true; }
};

// A sentence object whose parsed values are one plain struct.
template <int T, class D> struct Rec : NmeaObj {
    D d{};
    Rec() { type = T; }
    NmeaObj* clone() const override { return new Rec(*this); }
    void put(std::string& o) const override { o.append(reinterpret_cast<const char*>(&d), sizeof d); }
    bool get(const char*& p, const char* e) override {
        if (e - p < (long)sizeof d) return false;
        memcpy(&d, p, sizeof d);
        p += sizeof d;
        return true;
    }
};

struct GgaData { NTime time; bool posOk; double lat, lon, alt; int quality, sats, station; float hdop, geoid, age; };
struct RmcData { NTime time; bool posOk, valid; double lat, lon; float speed, course, variation; };
struct GsaData { int selection, fixMode; float pdop, hdop, vdop; };
struct GstData { NTime time; float rms, major, minor, orient, lat, lon, alt; };
struct HdtData { float heading; };
struct PtlData { double local[3]; int error, fix; };
struct GsvHead { int8_t msgNr, msgs, inView, inUse; bool complete; };
struct SatInfo { int16_t prn, elev, azim, snr; int8_t sys; bool inUse; char talker[3]; };

using GgaObj = Rec<T_GGA, GgaData>;
using RmcObj = Rec<T_RMC, RmcData>;
using GsaObj = Rec<T_GSA, GsaData>;
using GstObj = Rec<T_GST, GstData>;
using HdtObj = Rec<T_HDT, HdtData>;
using PtlObj = Rec<T_PTL, PtlData>;

// One GSV sentence (type T_GSV) or a whole cycle of all talkers (type T_GSVC).
struct GsvObj : Rec<T_GSV, GsvHead> {
    std::vector<SatInfo> sats;
    NmeaObj* clone() const override { return new GsvObj(*this); }
    void put(std::string& o) const override;
    bool get(const char*& p, const char* e) override;
};

NmeaObj* nmea_make(int type);
std::string nmea_serialize(const NmeaObj& o);
NmeaObj* nmea_deserialize(const std::string& data);   // nullptr when malformed
bool nmea_checksum_ok(const std::string& s);           // "$...*hh" without CR LF
std::string nmea_with_checksum(const std::string& body); // "$" body "*hh\r\n"
double nmea_seconds_of_day(const std::string& s);      // time of GGA/RMC/GST/GLL/ZDA, -1 when none

// Splits a byte stream into sentences (CR/LF ended, split anywhere).
class LineSplitter {
public:
    void feed(const uint8_t* data, size_t len, const std::function<void(const std::string&)>& onLine);
    void reset() { m_Buf.clear(); }
private:
    std::string m_Buf;
};

// Turns checked sentences into objects; keeps the GSA in-use sets and builds the GSV cycle.
class NmeaParser {
public:
    using Emit = std::function<void(std::unique_ptr<NmeaObj>)>;
    void sentence(const std::string& s, const Emit& emit);
    void reset();
private:
    void flushCycle(const Emit& emit);
    bool isInUse(int sys, int prn) const;
    std::map<int, std::set<std::pair<int, int>>> m_InUse;     // GSA group -> (system, PRN)
    std::unique_ptr<GsvObj> m_Cycle;
    std::map<std::string, std::pair<int, int>> m_Groups;      // talker+signal -> (last nr, count)
};
