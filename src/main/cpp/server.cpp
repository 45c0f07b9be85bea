// NMEADataServer: TCP server on 127.0.0.1 for the data clients, the data path from the readers to the
// listeners (raw bytes, parsed sentences, PTL), raw-data saving, the srv_* hooks.
#include <arpa/inet.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <sys/socket.h>
#include <unistd.h>
#include <cerrno>
#include <cstring>
#include <ctime>

#include "server.h"
#include "trace.h"
#include "util.h"

namespace {

const int64_t DATA_MISSING_MS = 5000;

void dispatch(NmeaServer* srv, const NmeaObj& o)
{
    srv_send(srv, GRP_NMEA, (uint32_t)o.type, nmea_serialize(o));
}

// After each GGA: the latest fix for the NTRIP part and the PTL record of the reference-system part.
void afterGga(NmeaServer* srv, const GgaObj& g)
{
    double height = g.d.alt + g.d.geoid;
    if (g.d.posOk && g.d.quality > 0) {
        std::lock_guard<std::mutex> lk(srv->ggaMx);
        srv->ggaRaw = g.raw;
        srv->ggaLat = g.d.lat;
        srv->ggaLon = g.d.lon;
        srv->ggaHeight = height;
    }
    PtlObj p;
    if (!refsys_ptl(srv, g.d.quality, g.d.lat, g.d.lon, height, p.d.local, p.d.error, p.d.fix)) return;
    char body[128];
    snprintf(body, sizeof body, "PTL,%.3f,%.3f,%.3f,%d,%d", p.d.local[0], p.d.local[1], p.d.local[2], p.d.error, p.d.fix);
    p.raw = nmea_with_checksum(body);
    dispatch(srv, p);
}

void serverLoop(NmeaServer* srv)
{
    while (!srv->srvStop) {
        std::vector<pollfd> pfd{ { srv->listenFd, POLLIN, 0 } };
        {
            std::lock_guard<std::mutex> lk(srv->connMx);
            for (const auto& c : srv->conns) pfd.push_back({ c.fd, POLLIN, 0 });
        }
        if (poll(pfd.data(), pfd.size(), 250) > 0) {
            if (pfd[0].revents & POLLIN) {
                int fd = accept(srv->listenFd, nullptr, nullptr);
                if (fd >= 0) {
                    int one = 1;
                    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
                    std::lock_guard<std::mutex> lk(srv->connMx);
                    srv->conns.push_back({ fd, { 0, 0, 0, 0 }, "" });
                }
            }
            for (size_t i = 1; i < pfd.size(); ++i) {
                if (!pfd[i].revents) continue;
                char buf[512];
                ssize_t n = recv(pfd[i].fd, buf, sizeof buf, MSG_DONTWAIT);
                std::lock_guard<std::mutex> lk(srv->connMx);
                auto c = srv->conns.begin();
                while (c != srv->conns.end() && c->fd != pfd[i].fd) ++c;
                if (c == srv->conns.end() || (n < 0 && (errno == EAGAIN || errno == EINTR))) continue;
                bool bad = n <= 0;
                if (n > 0) c->in.append(buf, (size_t)n);
                FrameHdr h;
                while (!bad && c->in.size() >= sizeof h) {   // listener changes
                    memcpy(&h, c->in.data(), sizeof h);
                    if (h.len > 64 || h.group > GRP_RTCM) bad = true;
                    if (bad || c->in.size() < sizeof h + h.len) break;
                    bool remove = h.len > 0 && c->in[sizeof h] != 0;
                    c->in.erase(0, sizeof h + h.len);
                    if (remove) c->mask[h.group] &= ~h.sub;
                    else c->mask[h.group] |= h.sub;
                    bad = !frame_send(c->fd, GRP_ACK, h.group, "");
                }
                if (bad) {
                    close(c->fd);
                    srv->conns.erase(c);
                }
            }
        }
        int src = srv->source;
        if (src && !srv->missingSent && now_ms() - srv->lastDataMs > DATA_MISSING_MS) {
            srv->missingSent = true;
            srv_status(srv, 8, src, 0, "");
        }
    }
    std::lock_guard<std::mutex> lk(srv->connMx);
    for (const auto& c : srv->conns) close(c.fd);
    srv->conns.clear();
    close(srv->listenFd);
    srv->listenFd = -1;
}

void stopServer(NmeaServer* srv)
{
    if (srv->srvThread.joinable()) {
        srv->srvStop = true;
        srv->srvThread.join();
    }
}

} // namespace

bool frame_send(int fd, uint32_t group, uint32_t sub, const std::string& payload)
{
    FrameHdr h{ group, sub, (uint32_t)payload.size() };
    std::string buf(reinterpret_cast<const char*>(&h), sizeof h);
    buf += payload;
    return send_all(fd, buf);
}

void srv_send(NmeaServer* srv, int group, uint32_t bit, const std::string& payload)
{
    std::lock_guard<std::mutex> lk(srv->connMx);
    for (const auto& c : srv->conns) {
        uint32_t m = c.mask[group];
        if (((m & bit) || (group == GRP_NMEA && (m & 1))) && !frame_send(c.fd, (uint32_t)group, bit, payload))
            shutdown(c.fd, SHUT_RDWR);   // the server loop drops it
    }
}

void srv_status(NmeaServer* srv, int code, int param1, int param2, const std::string& param3)
{
    trace_log(TRACE_INFO, "NMEADataServer", "status", "%d p1=0x%X p2=%d %s", code, param1, param2, param3.c_str());
    int32_t p[2] = { param1, param2 };
    srv_send(srv, GRP_STATUS, 1u << (code & 31), std::string(reinterpret_cast<const char*>(p), sizeof p) + param3);
}

void srv_rtcm_raw(NmeaServer* srv, const uint8_t* data, size_t len)
{
    srv_send(srv, GRP_RTCM, 0x01, std::string(reinterpret_cast<const char*>(data), len));
}

void srv_rtcm_msgs(NmeaServer* srv, const std::string& json)
{
    srv_send(srv, GRP_RTCM, 0x02, json);
}

bool srv_last_gga(NmeaServer* srv, std::string& sentence, double& latRad, double& lonRad, double& ellHeight)
{
    std::lock_guard<std::mutex> lk(srv->ggaMx);
    if (srv->ggaRaw.empty()) return false;
    sentence = srv->ggaRaw;
    latRad = srv->ggaLat;
    lonRad = srv->ggaLon;
    ellHeight = srv->ggaHeight;
    return true;
}

void srv_begin_input(NmeaServer* srv)
{
    std::lock_guard<std::mutex> lk(srv->inMx);
    srv->splitter.reset();
    srv->parser.reset();
    srv->lastDataMs = now_ms();
    srv->missingSent = false;
}

void srv_input(NmeaServer* srv, int source, const uint8_t* data, size_t len)
{
    if (!len) return;
    srv->lastDataMs = now_ms();
    srv->missingSent = false;
    srv_send(srv, GRP_RAW, (uint32_t)source, std::string(reinterpret_cast<const char*>(data), len));
    {
        std::lock_guard<std::mutex> lk(srv->watchMx);
        if (srv->watching) {
            srv->watch.append(reinterpret_cast<const char*>(data), len);
            if (srv->watch.size() > 65536) srv->watch.erase(0, srv->watch.size() - 32768);
            srv->watchCv.notify_all();
        }
    }
    std::lock_guard<std::mutex> lk(srv->inMx);
    if (srv->rawFile) {
        fwrite(data, 1, len, srv->rawFile);
        fflush(srv->rawFile);
    }
    srv->splitter.feed(data, len, [srv](const std::string& line) {
        if (!nmea_checksum_ok(line)) {
            trace_log(TRACE_DEBUG, "NMEADataServer", "input", "dropped: %s", line.c_str());
            return;
        }
        srv->parser.sentence(line, [srv](std::unique_ptr<NmeaObj> o) {
            dispatch(srv, *o);
            if (o->type == T_GGA) afterGga(srv, static_cast<const GgaObj&>(*o));
        });
    });
}

extern "C" {

JNIEXPORT jlong JNICALL Java_de_eltarix_coreapk_NMEADataServer_jniCreate(JNIEnv*, jobject)
{
    return reinterpret_cast<jlong>(new NmeaServer);
}

JNIEXPORT void JNICALL Java_de_eltarix_coreapk_NMEADataServer_jniDestroy(JNIEnv*, jobject, jlong p)
{
    NmeaServer* srv = reinterpret_cast<NmeaServer*>(p);
    if (!srv) return;
    {
        std::lock_guard<std::mutex> lk(srv->rdMx);
        readers_stop(srv);
    }
    ntrip_server_destroyed(srv);
    refsys_server_destroyed(srv);
    stopServer(srv);
    if (srv->rawFile) fclose(srv->rawFile);
    delete srv;
}

JNIEXPORT jboolean JNICALL Java_de_eltarix_coreapk_NMEADataServer_jniStartServer(JNIEnv* env, jobject, jlong p,
                                                                                jstring ip, jshort port)
{
    NmeaServer* srv = reinterpret_cast<NmeaServer*>(p);
    if (!srv) return JNI_FALSE;
    if (srv->srvThread.joinable()) return JNI_TRUE;
    std::string addr = ip ? jni_str(env, ip) : "127.0.0.1";
    sockaddr_in sa{};
    sa.sin_family = AF_INET;
    sa.sin_port = htons((uint16_t)port);
    int fd = socket(AF_INET, SOCK_STREAM, 0), one = 1;
    if (fd < 0 || setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one) != 0 || inet_pton(AF_INET, addr.c_str(), &sa.sin_addr) != 1 ||
        bind(fd, reinterpret_cast<sockaddr*>(&sa), sizeof sa) != 0 || listen(fd, 8) != 0) {
        trace_log(TRACE_ERROR, "NMEADataServer", "startServer", "%s:%d: %s", addr.c_str(), (uint16_t)port, strerror(errno));
        if (fd >= 0) close(fd);
        return JNI_FALSE;
    }
    srv->listenFd = fd;
    srv->srvStop = false;
    srv->srvThread = std::thread(serverLoop, srv);
    trace_log(TRACE_INFO, "NMEADataServer", "startServer", "%s:%d", addr.c_str(), (uint16_t)port);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_de_eltarix_coreapk_NMEADataServer_jniStopServer(JNIEnv*, jobject, jlong p)
{
    if (p) stopServer(reinterpret_cast<NmeaServer*>(p));
}

JNIEXPORT void JNICALL Java_de_eltarix_coreapk_NMEADataServer_jniSaveRawData(JNIEnv* env, jobject, jlong p,
                                                                            jstring path, jboolean autoName)
{
    NmeaServer* srv = reinterpret_cast<NmeaServer*>(p);
    if (!srv) return;
    std::lock_guard<std::mutex> lk(srv->inMx);
    if (srv->rawFile) fclose(srv->rawFile);
    srv->rawFile = nullptr;
    if (!path) return;
    std::string name = jni_str(env, path);
    if (autoName) {   // gnss-rawdata-<time>.nmea beside the given file
        time_t now = time(nullptr);
        tm t;
        localtime_r(&now, &t);
        char stamp[40];
        strftime(stamp, sizeof stamp, "gnss-rawdata-%Y%m%d-%H%M%S.nmea", &t);
        size_t slash = name.rfind('/');
        name = (slash == std::string::npos ? std::string() : name.substr(0, slash + 1)) + stamp;
    }
    srv->rawFile = fopen(name.c_str(), "ab");
    trace_log(TRACE_INFO, "NMEADataServer", "saveRawData", "%s%s", name.c_str(), srv->rawFile ? "" : ": can't open");
}

}
