// The server's NTRIP client (NMEADataServer natives): NTRIP 1.0 connection to a caster, auto-connect and the
// reconnect / stop rules, and what becomes of the received corrections: saved to a file, routed to the device
// (USB, serial, Bluetooth listeners), framed as RTCM 3 for the message list and the reference-system part.
#include "jniutil.h"
#include "ntrip.h"
#include "rtcm.h"
#include "server_hooks.h"
#include "trace.h"
#include "util.h"

#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <sys/socket.h>
#include <unistd.h>

#include <algorithm>
#include <cerrno>
#include <chrono>
#include <cmath>
#include <condition_variable>
#include <cstdio>
#include <map>
#include <memory>
#include <mutex>
#include <thread>
#include <vector>

namespace ntrip {

int connectTcp(const std::string& host, uint16_t port, int timeoutMs, const std::atomic<bool>* cancel)
{
    addrinfo hints{};
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    addrinfo* res = nullptr;
    if (host.empty() || getaddrinfo(host.c_str(), std::to_string(port).c_str(), &hints, &res) != 0) return -1;
    int fd = -1;
    int64_t end = now_ms() + timeoutMs;
    for (addrinfo* a = res; a && fd < 0; a = a->ai_next) {
        fd = socket(a->ai_family, a->ai_socktype | SOCK_CLOEXEC, a->ai_protocol);
        if (fd < 0) continue;
        int flags = fcntl(fd, F_GETFL);
        fcntl(fd, F_SETFL, flags | O_NONBLOCK);
        int rc = connect(fd, a->ai_addr, a->ai_addrlen);
        if (rc != 0 && errno == EINPROGRESS) {
            while (now_ms() < end && !(cancel && *cancel)) {
                pollfd pf{fd, POLLOUT, 0};
                int n = poll(&pf, 1, 200);
                if (n > 0) {
                    int err = 0;
                    socklen_t l = sizeof err;
                    getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &l);
                    rc = err ? -1 : 0;
                    break;
                }
                if (n < 0 && errno != EINTR) break;
            }
        }
        if (rc != 0) { close(fd); fd = -1; continue; }
        fcntl(fd, F_SETFL, flags);
        timeval tv{10, 0};
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
    }
    freeaddrinfo(res);
    return fd;
}

bool readUntil(int fd, std::string& buf, const char* until, int timeoutMs, const std::atomic<bool>* cancel)
{
    const size_t ulen = std::char_traits<char>::length(until);
    size_t from = 0;
    int64_t end = now_ms() + timeoutMs;
    char chunk[4096];
    while (buf.find(until, from) == std::string::npos) {
        from = buf.size() >= ulen ? buf.size() - ulen + 1 : 0;
        if (now_ms() >= end || (cancel && *cancel)) return false;
        pollfd pf{fd, POLLIN, 0};
        int n = poll(&pf, 1, 200);
        if (n < 0 && errno != EINTR) return false;
        if (n <= 0) continue;
        ssize_t r = recv(fd, chunk, sizeof chunk, 0);
        if (r <= 0) return false;
        buf.append(chunk, size_t(r));
    }
    return true;
}

static std::string base64(const std::string& in)
{
    static const char* tab = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    std::string out;
    size_t i = 0;
    for (; i + 2 < in.size(); i += 3) {
        uint32_t v = (uint8_t(in[i]) << 16) | (uint8_t(in[i + 1]) << 8) | uint8_t(in[i + 2]);
        out += tab[v >> 18]; out += tab[(v >> 12) & 63]; out += tab[(v >> 6) & 63]; out += tab[v & 63];
    }
    if (i + 1 == in.size()) {
        uint32_t v = uint8_t(in[i]) << 16;
        out += tab[v >> 18]; out += tab[(v >> 12) & 63]; out += "==";
    } else if (i + 2 == in.size()) {
        uint32_t v = (uint8_t(in[i]) << 16) | (uint8_t(in[i + 1]) << 8);
        out += tab[v >> 18]; out += tab[(v >> 12) & 63]; out += tab[(v >> 6) & 63]; out += '=';
    }
    return out;
}

std::string request(const std::string& mount, const std::string& user, const std::string& pwd)
{
    std::string m = (!mount.empty() && mount[0] == '/') ? mount.substr(1) : mount;
    std::string r = "GET /" + m + " HTTP/1.0\r\nUser-Agent: NTRIP CoreApk/1.3.6.2\r\nAccept: */*\r\n"
                    "Connection: close\r\n";
    if (!user.empty()) r += "Authorization: Basic " + base64(user + ":" + pwd) + "\r\n";
    return r + "\r\n";
}

double distanceM(double lat1, double lon1, double lat2, double lon2)
{
    double dLat = lat2 - lat1, dLon = lon2 - lon1;
    double h = std::sin(dLat / 2) * std::sin(dLat / 2) +
               std::cos(lat1) * std::cos(lat2) * std::sin(dLon / 2) * std::sin(dLon / 2);
    return 2 * 6371000.0 * std::asin(std::sqrt(std::min(1.0, h)));
}

}  // namespace ntrip

namespace {

const int kSource = 0x10;           // status param1: the TCP/IP source bit
const int kGgaIntervalMs = 10000;   // how often the position goes to the caster
const int kNoDataMs = 60000;        // a stream silent this long counts as dropped
const double kStaticMetres = 2.0;   // moving less than this counts as static
enum { ROUTE_NONE, ROUTE_USB, ROUTE_SERIAL, ROUTE_BT };

struct Params {
    std::string host;
    uint16_t port = 0;
    std::string mount, user, pwd;
    bool sendGga = false;
    bool operator==(const Params& o) const
    {
        return host == o.host && port == o.port && mount == o.mount && user == o.user && pwd == o.pwd &&
               sendGga == o.sendGga;
    }
};

struct Pos {
    bool ok = false;
    double lat = 0, lon = 0;
};

enum class End { Failed, Refused, Stopped, Dropped, Reconnect, Static };

struct State {
    NmeaServer* srv = nullptr;
    std::mutex ctl;                 // serialises starting and stopping the worker
    std::mutex m;                   // guards the fields below
    std::condition_variable cv;
    std::thread worker;
    std::atomic<bool> stop{false};
    bool running = false;
    Params params;                  // of the running worker
    bool autoOn = false;
    int reconnTime = 0, reconnDist = 0, stopStatic = 0;
    int route = ROUTE_NONE;
    std::string serialDev;
    FILE* save = nullptr;
    int sock = -1;
};

// What came in on one connection.
struct Rx {
    RtcmFramer framer;
    std::map<int, unsigned> counts;
    bool dirty = false;
    int64_t lastList = 0;
};

std::mutex g_statesLock;
std::map<NmeaServer*, std::shared_ptr<State>> g_states;

std::shared_ptr<State> stateOf(NmeaServer* srv)
{
    std::lock_guard<std::mutex> g(g_statesLock);
    auto& st = g_states[srv];
    if (!st) { st = std::make_shared<State>(); st->srv = srv; }
    return st;
}

double distM(const Pos& a, const Pos& b)
{
    return ntrip::distanceM(a.lat, a.lon, b.lat, b.lon);
}

Pos lastPos(NmeaServer* srv, std::string* sentence = nullptr)
{
    Pos p;
    std::string s;
    double h = 0;
    p.ok = srv_last_gga(srv, s, p.lat, p.lon, h);
    if (sentence) *sentence = s;
    return p;
}

// The message list as a small JSON text: message number -> count since the connection started.
void listTick(State& st, Rx& rx, bool force)
{
    int64_t now = now_ms();
    if (!rx.dirty || (!force && now - rx.lastList < 1000)) return;
    std::string json = "{";
    for (auto& c : rx.counts) {
        if (json.size() > 1) json += ',';
        json += "\"" + std::to_string(c.first) + "\":" + std::to_string(c.second);
    }
    json += "}";
    rx.dirty = false;
    rx.lastList = now;
    srv_rtcm_msgs(st.srv, json);
}

void received(State& st, Rx& rx, const uint8_t* d, size_t n)
{
    int route;
    std::string dev;
    {
        std::lock_guard<std::mutex> g(st.m);
        route = st.route;
        dev = st.serialDev;
        if (st.save) { fwrite(d, 1, n, st.save); fflush(st.save); }
    }
    if (route == ROUTE_USB) srv_write_usb(st.srv, d, n);
    else if (route == ROUTE_SERIAL) srv_write_serial(st.srv, dev, d, n);
    else if (route == ROUTE_BT) srv_rtcm_raw(st.srv, d, n);
    bool added = false;
    rx.framer.feed(d, n, [&](int number, const uint8_t* payload, size_t len) {
        if (rx.counts[number]++ == 0) added = true;
        rx.dirty = true;
        refsys_rtcm_message(st.srv, number, payload, len);
    });
    listTick(st, rx, added);
}

bool startsWith(const std::string& s, const char* p) { return s.compare(0, std::char_traits<char>::length(p), p) == 0; }

// One connection: request, answer, then the stream until it ends or a rule ends it.
End session(State& st, const Params& p, bool& connected, Pos& still)
{
    connected = false;
    trace_log(TRACE_INFO, "NtripClient", "connect", "%s:%u/%s gga=%d", p.host.c_str(), p.port, p.mount.c_str(), p.sendGga);
    int fd = ntrip::connectTcp(p.host, p.port, 10000, &st.stop);
    if (fd < 0) {
        if (st.stop) return End::Stopped;
        srv_status(st.srv, 6, kSource, 0, "");
        return End::Failed;
    }
    {
        std::lock_guard<std::mutex> g(st.m);
        if (st.stop) { close(fd); return End::Stopped; }
        st.sock = fd;
    }
    auto closeSock = [&] {
        std::lock_guard<std::mutex> g(st.m);
        st.sock = -1;
        close(fd);
    };

    std::string buf;
    int refused = -1;       // status param2 of a refusal: 1 wrong mount point, 2 login refused, 3 other
    size_t dataStart = 0;
    bool ok = send_all(fd, ntrip::request(p.mount, p.user, p.pwd)) &&
              ntrip::readUntil(fd, buf, "\r\n", 10000, &st.stop);
    if (ok) {
        std::string line = buf.substr(0, buf.find("\r\n"));
        std::string code = startsWith(line, "HTTP/1.") && line.size() >= 12 ? line.substr(9, 3) : "";
        if (startsWith(line, "ICY 200")) {
            dataStart = line.size() + 2;
        } else if (code == "200") {
            ok = ntrip::readUntil(fd, buf, "\r\n\r\n", 10000, &st.stop);
            size_t e = buf.find("\r\n\r\n");
            std::string head = buf.substr(0, e);
            std::transform(head.begin(), head.end(), head.begin(), ::tolower);
            if (head.find("gnss/sourcetable") != std::string::npos) refused = 1;
            dataStart = e + 4;
        } else if (startsWith(line, "SOURCETABLE") || code == "404" ||
                   line.find("Bad Mountpoint") != std::string::npos) {
            refused = 1;
        } else if (code == "401" || code == "403" || line.find("Bad Password") != std::string::npos) {
            refused = 2;
        } else {
            refused = 3;
        }
        if (refused >= 0) trace_log(TRACE_ERROR, "NtripClient", "answer", "%s", line.c_str());
    }
    if (!ok || refused >= 0) {
        closeSock();
        if (st.stop) return End::Stopped;
        srv_status(st.srv, 6, kSource, ok ? refused : 0, "");
        return ok && refused != 3 ? End::Refused : End::Failed;
    }

    connected = true;
    srv_status(st.srv, 4, kSource, 0, "");
    Rx rx;
    if (buf.size() > dataStart) received(st, rx, (const uint8_t*)buf.data() + dataStart, buf.size() - dataStart);

    int64_t start = now_ms(), lastData = start, lastGga = -1, lastCheck = start - 1000, staticSince = start;
    Pos atConnect;
    still = Pos();
    End end = End::Dropped;
    uint8_t chunk[4096];
    while (true) {
        if (st.stop) { end = End::Stopped; break; }
        pollfd pf{fd, POLLIN, 0};
        int n = poll(&pf, 1, 250);
        int64_t now = now_ms();
        if (n < 0 && errno != EINTR) break;
        if (n > 0) {
            ssize_t r = recv(fd, chunk, sizeof chunk, 0);
            if (r <= 0) { if (st.stop) end = End::Stopped; break; }
            lastData = now;
            received(st, rx, chunk, size_t(r));
        }
        listTick(st, rx, false);
        if (now - lastCheck < 1000) continue;
        lastCheck = now;
        if (now - lastData > kNoDataMs) break;

        int reconnTime, reconnDist, stopStatic;
        {
            std::lock_guard<std::mutex> g(st.m);
            reconnTime = st.reconnTime;
            reconnDist = st.reconnDist;
            stopStatic = st.stopStatic;
        }
        std::string gga;
        Pos cur = lastPos(st.srv, &gga);
        if (p.sendGga && cur.ok && (lastGga < 0 || now - lastGga >= kGgaIntervalMs)) {
            if (!send_all(fd, gga)) break;
            lastGga = now;
        }
        if (reconnTime > 0 && now - start >= reconnTime * 1000LL) { end = End::Reconnect; break; }
        if (!cur.ok) continue;
        if (!atConnect.ok) atConnect = cur;
        if (reconnDist > 0 && distM(atConnect, cur) > reconnDist) { end = End::Reconnect; break; }
        if (!still.ok || distM(still, cur) > kStaticMetres) { still = cur; staticSince = now; }
        else if (stopStatic > 0 && now - staticSince >= stopStatic * 1000LL) { end = End::Static; break; }
    }
    closeSock();
    listTick(st, rx, true);
    srv_status(st.srv, 5, kSource, 0, "");
    return end;
}

// The worker: connects, and while auto-connect is on keeps reconnecting (5 s doubling to 60 s after failures,
// none after a wrong mount point or login; after a stop for standing still, once the position moves again).
void run(std::shared_ptr<State> sp, Params p)
{
    State& st = *sp;
    int backoff = 5;
    while (!st.stop) {
        bool connected;
        Pos still;
        End e = session(st, p, connected, still);
        if (st.stop || e == End::Stopped || e == End::Refused) break;   // a refusal repeats: no retry
        if (connected) backoff = 5;
        if (e == End::Reconnect) continue;
        std::unique_lock<std::mutex> lk(st.m);
        if (!st.autoOn) break;
        if (e == End::Static) {
            while (!st.stop && st.autoOn) {
                st.cv.wait_for(lk, std::chrono::seconds(1));
                lk.unlock();
                Pos cur = lastPos(st.srv);
                lk.lock();
                if (cur.ok && distM(still, cur) > kStaticMetres) break;
            }
        } else {
            st.cv.wait_for(lk, std::chrono::seconds(backoff), [&] { return st.stop || !st.autoOn; });
            backoff = std::min(backoff * 2, 60);
        }
        if (!st.autoOn) break;
    }
    std::lock_guard<std::mutex> g(st.m);
    st.running = false;
}

// Both with st.ctl held.
void stopWorker(State& st)
{
    {
        std::lock_guard<std::mutex> g(st.m);
        st.stop = true;
        if (st.sock >= 0) shutdown(st.sock, SHUT_RDWR);
    }
    st.cv.notify_all();
    if (st.worker.joinable()) st.worker.join();
    st.stop = false;
}

void startWorker(const std::shared_ptr<State>& sp, const Params& p)
{
    stopWorker(*sp);
    {
        std::lock_guard<std::mutex> g(sp->m);
        sp->running = true;
        sp->params = p;
    }
    sp->worker = std::thread(run, sp, p);
}

Params params(JNIEnv* env, jstring host, jshort port, jstring mount, jstring user, jstring pwd, jboolean sendGga)
{
    Params p;
    p.host = jni_str(env, host);
    p.port = uint16_t(port);        // Java narrows the port to short; ports above 32767 arrive negative
    p.mount = jni_str(env, mount);
    p.user = jni_str(env, user);
    p.pwd = jni_str(env, pwd);
    p.sendGga = sendGga;
    return p;
}

NmeaServer* server(jlong ptr) { return reinterpret_cast<NmeaServer*>(ptr); }

bool setRoute(jlong ptr, int route, const std::string& dev)
{
    if (!ptr) return false;
    auto st = stateOf(server(ptr));
    std::lock_guard<std::mutex> g(st->m);
    st->route = route;
    st->serialDev = dev;
    return true;
}

void setRule(jlong ptr, int State::*field, jshort value)
{
    if (!ptr) return;
    auto st = stateOf(server(ptr));
    std::lock_guard<std::mutex> g(st->m);
    (*st).*field = value > 0 ? value : 0;
}

}  // namespace

void ntrip_server_destroyed(NmeaServer* srv)
{
    std::shared_ptr<State> st;
    {
        std::lock_guard<std::mutex> g(g_statesLock);
        auto it = g_states.find(srv);
        if (it == g_states.end()) return;
        st = it->second;
        g_states.erase(it);
    }
    std::lock_guard<std::mutex> c(st->ctl);
    {
        std::lock_guard<std::mutex> g(st->m);
        st->autoOn = false;
    }
    stopWorker(*st);
    std::lock_guard<std::mutex> g(st->m);
    if (st->save) fclose(st->save);
    st->save = nullptr;
}

extern "C" {

JNIEXPORT jboolean JNICALL Java_de_eltarix_coreapk_NMEADataServer_jniLoadNtripData(
    JNIEnv* env, jobject, jlong ptr, jstring host, jshort port, jstring mount, jstring user, jstring pwd,
    jboolean sendGga)
{
    if (!ptr) return JNI_FALSE;
    Params p = params(env, host, port, mount, user, pwd, sendGga);
    if (p.host.empty() || p.port == 0) return JNI_FALSE;
    auto st = stateOf(server(ptr));
    std::lock_guard<std::mutex> c(st->ctl);
    startWorker(st, p);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_de_eltarix_coreapk_NMEADataServer_jniStopNtripData(JNIEnv*, jobject, jlong ptr)
{
    if (!ptr) return;
    auto st = stateOf(server(ptr));
    std::lock_guard<std::mutex> c(st->ctl);
    stopWorker(*st);
}

JNIEXPORT void JNICALL Java_de_eltarix_coreapk_NMEADataServer_jniSetNtripAutoConnect(
    JNIEnv* env, jobject, jlong ptr, jstring host, jshort port, jstring mount, jstring user, jstring pwd,
    jboolean sendGga)
{
    if (!ptr) return;
    Params p = params(env, host, port, mount, user, pwd, sendGga);
    if (p.host.empty() || p.port == 0) return;
    auto st = stateOf(server(ptr));
    std::lock_guard<std::mutex> c(st->ctl);
    bool same;
    {
        std::lock_guard<std::mutex> g(st->m);
        st->autoOn = true;
        same = st->running && st->params == p;
    }
    if (!same) startWorker(st, p);
}

JNIEXPORT void JNICALL Java_de_eltarix_coreapk_NMEADataServer_jniStopNtripAutoConnect(JNIEnv*, jobject, jlong ptr)
{
    if (!ptr) return;
    auto st = stateOf(server(ptr));
    {
        std::lock_guard<std::mutex> g(st->m);
        st->autoOn = false;
    }
    st->cv.notify_all();
}

JNIEXPORT void JNICALL Java_de_eltarix_coreapk_NMEADataServer_jniSetNtripReconnectOnDist(
    JNIEnv*, jobject, jlong ptr, jshort metres)
{
    setRule(ptr, &State::reconnDist, metres);
}

JNIEXPORT void JNICALL Java_de_eltarix_coreapk_NMEADataServer_jniSetNtripReconnectOnTime(
    JNIEnv*, jobject, jlong ptr, jshort seconds)
{
    setRule(ptr, &State::reconnTime, seconds);
}

JNIEXPORT void JNICALL Java_de_eltarix_coreapk_NMEADataServer_jniSetNtripStopIfStatic(
    JNIEnv*, jobject, jlong ptr, jshort seconds)
{
    setRule(ptr, &State::stopStatic, seconds);
}

JNIEXPORT void JNICALL Java_de_eltarix_coreapk_NMEADataServer_jniSaveNtripData(
    JNIEnv* env, jobject, jlong ptr, jstring fileName)
{
    if (!ptr) return;
    std::string path = jni_str(env, fileName);
    auto st = stateOf(server(ptr));
    std::lock_guard<std::mutex> g(st->m);
    if (st->save) fclose(st->save);
    st->save = path.empty() ? nullptr : fopen(path.c_str(), "ab");
}

JNIEXPORT jboolean JNICALL Java_de_eltarix_coreapk_NMEADataServer_jniRouteRTCMtoBT(JNIEnv*, jobject, jlong ptr)
{
    return setRoute(ptr, ROUTE_BT, "");
}

// Called as (3, "HSL"): the device /dev/ttyHSL3.
JNIEXPORT jboolean JNICALL Java_de_eltarix_coreapk_NMEADataServer_jniRouteRTCMtoSerial(
    JNIEnv* env, jobject, jlong ptr, jint portNr, jstring devType)
{
    return setRoute(ptr, ROUTE_SERIAL, "/dev/tty" + jni_str(env, devType) + std::to_string(portNr));
}

// Called with the USB source bit 4.
JNIEXPORT jboolean JNICALL Java_de_eltarix_coreapk_NMEADataServer_jniRouteRTCMtoUSB(JNIEnv*, jobject, jlong ptr, jshort)
{
    return setRoute(ptr, ROUTE_USB, "");
}

JNIEXPORT void JNICALL Java_de_eltarix_coreapk_NMEADataServer_jniStopRTCMRouting(JNIEnv*, jobject, jlong ptr)
{
    setRoute(ptr, ROUTE_NONE, "");
}

}  // extern "C"
