// NtripClient natives: the known casters (casters.xml) and a caster's stream table (its NTRIP source table).
#include "jniutil.h"
#include "ntrip.h"
#include "util.h"

#include <unistd.h>

#include <algorithm>
#include <cctype>
#include <cmath>
#include <fstream>
#include <sstream>
#include <vector>

namespace {

struct TableClient {
    std::string casterPath;     // the casters.xml last loaded, used when Java passes null
};

std::string unescapeXml(const std::string& s)
{
    static const char* ents[][2] = {{"&amp;", "&"}, {"&lt;", "<"}, {"&gt;", ">"}, {"&quot;", "\""}, {"&apos;", "'"}};
    std::string r;
    for (size_t i = 0; i < s.size();) {
        bool hit = false;
        for (auto& e : ents)
            if (s.compare(i, std::char_traits<char>::length(e[0]), e[0]) == 0) {
                r += e[1];
                i += std::char_traits<char>::length(e[0]);
                hit = true;
                break;
            }
        if (!hit) r += s[i++];
    }
    return r;
}

// The attribute value of name in the text of one element tag, "" when it is missing.
std::string attr(const std::string& tag, const std::string& name)
{
    size_t i = 0;
    while (i < tag.size()) {
        while (i < tag.size() && isspace((unsigned char)tag[i])) ++i;
        size_t n0 = i;
        while (i < tag.size() && tag[i] != '=' && !isspace((unsigned char)tag[i])) ++i;
        std::string key = tag.substr(n0, i - n0);
        while (i < tag.size() && (tag[i] == '=' || isspace((unsigned char)tag[i]))) ++i;
        if (i >= tag.size() || (tag[i] != '"' && tag[i] != '\'')) { ++i; continue; }
        char q = tag[i++];
        size_t v0 = i;
        while (i < tag.size() && tag[i] != q) ++i;
        if (key == name) return unescapeXml(tag.substr(v0, i - v0));
        ++i;
    }
    return std::string();
}

// Decimal number without the locale: "48.13" -> 48.13; false when it is not one.
bool parseNumber(const std::string& s, double& out)
{
    size_t i = 0;
    bool neg = false;
    if (i < s.size() && (s[i] == '-' || s[i] == '+')) neg = s[i++] == '-';
    double v = 0, scale = 1;
    bool digits = false, dot = false;
    for (; i < s.size(); ++i) {
        if (s[i] == '.' && !dot) { dot = true; continue; }
        if (s[i] < '0' || s[i] > '9') return false;
        digits = true;
        if (dot) scale /= 10;
        v = v * 10 + (s[i] - '0');
    }
    out = (neg ? -v : v) * scale;
    return digits;
}

// Kilometres with three decimals, without the locale (Java reads it with Double.valueOf).
std::string formatKm(double km)
{
    long long m = llround(km * 1000);
    if (m < 1) m = 1;                    // a known distance stays > 0
    std::string frac = std::to_string(m % 1000);
    return std::to_string(m / 1000) + "." + std::string(3 - frac.size(), '0') + frac;
}

std::vector<std::string> split(const std::string& s, char sep)
{
    std::vector<std::string> r;
    size_t a = 0, b;
    while ((b = s.find(sep, a)) != std::string::npos) { r.push_back(s.substr(a, b - a)); a = b + 1; }
    r.push_back(s.substr(a));
    return r;
}

}  // namespace

extern "C" {

JNIEXPORT jlong JNICALL Java_de_eltarix_coreapk_NtripClient_jniCreate(JNIEnv*, jobject)
{
    return reinterpret_cast<jlong>(new TableClient());
}

JNIEXPORT void JNICALL Java_de_eltarix_coreapk_NtripClient_jniDestroy(JNIEnv*, jobject, jlong ptr)
{
    delete reinterpret_cast<TableClient*>(ptr);
}

// casters.xml: <caster host="" port="" identifier="" generator="" country=""/> elements; 5 strings each.
JNIEXPORT jobjectArray JNICALL Java_de_eltarix_coreapk_NtripClient_jniLoadCasterTable(
    JNIEnv* env, jobject, jlong ptr, jstring path)
{
    if (!ptr) return nullptr;
    TableClient* c = reinterpret_cast<TableClient*>(ptr);
    std::string file = path ? jni_str(env, path) : c->casterPath;
    std::ifstream in(file, std::ios::binary);
    if (file.empty() || !in) return nullptr;
    c->casterPath = file;
    std::stringstream ss;
    ss << in.rdbuf();
    std::string xml = ss.str();
    for (size_t a; (a = xml.find("<!--")) != std::string::npos;) {
        size_t b = xml.find("-->", a);
        xml.erase(a, b == std::string::npos ? std::string::npos : b + 3 - a);
    }
    std::vector<std::string> out;
    for (size_t pos = 0; (pos = xml.find("<caster", pos)) != std::string::npos;) {
        size_t end = xml.find('>', pos);
        if (end == std::string::npos) break;
        std::string tag = xml.substr(pos + 7, end - pos - 7);
        pos = end;
        if (tag.empty() || !isspace((unsigned char)tag[0])) continue;   // e.g. <casters>
        for (const char* name : {"host", "port", "identifier", "generator", "country"}) out.push_back(attr(tag, name));
    }
    return jni_string_array(env, out);
}

// Downloads the source table of host:port ("GET /") and gives 6 strings per STR line: network, identifier,
// mount point, generator, country, distance in km from lat/lon (radians; -1/-1 = no position -> "-1").
JNIEXPORT jobjectArray JNICALL Java_de_eltarix_coreapk_NtripClient_jniLoadStreamTable(
    JNIEnv* env, jobject, jlong ptr, jstring host, jshort port, jdouble lat, jdouble lon)
{
    if (!ptr) return nullptr;
    int fd = ntrip::connectTcp(jni_str(env, host), uint16_t(port), 10000, nullptr);
    if (fd < 0) return nullptr;
    std::string buf;
    if (send_all(fd, ntrip::request("", "", ""))) ntrip::readUntil(fd, buf, "ENDSOURCETABLE", 20000, nullptr);
    close(fd);
    bool http200 = buf.compare(0, 7, "HTTP/1.") == 0 && buf.size() >= 12 && buf.compare(9, 3, "200") == 0;
    if (buf.compare(0, 15, "SOURCETABLE 200") != 0 && !http200) return nullptr;

    const bool havePos = !(lat == -1.0 && lon == -1.0);
    std::vector<std::string> out;
    for (std::string line : split(buf, '\n')) {
        if (!line.empty() && line.back() == '\r') line.pop_back();
        if (line.compare(0, 4, "STR;") != 0) continue;
        std::vector<std::string> f = split(line, ';');
        f.resize(std::max<size_t>(f.size(), 14));
        std::string dist = "-1";
        double sLat, sLon;
        if (havePos && parseNumber(f[9], sLat) && parseNumber(f[10], sLon) && (sLat != 0 || sLon != 0)) {
            sLat *= M_PI / 180;
            sLon *= M_PI / 180;
            dist = formatKm(ntrip::distanceM(lat, lon, sLat, sLon) / 1000);
        }
        for (const std::string& s : {f[7], f[2], f[1], f[13], f[8], dist}) out.push_back(s);
    }
    return jni_string_array(env, out);
}

}  // extern "C"
