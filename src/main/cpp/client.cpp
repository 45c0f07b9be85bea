// NMEADataClient: TCP client of the data server with its own receive thread, which calls the Java object
// back (onStatusUpdate, onGGAChanged, ...). The sentence objects handed over stay alive until a few newer
// ones of their type replaced them, or the client is destroyed; Java reads them borrowed in the callback.
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <sys/socket.h>
#include <unistd.h>
#include <cerrno>
#include <cstring>
#include <deque>
#include <map>

#include "server.h"
#include "trace.h"

namespace {

const size_t KEEP_PER_TYPE = 3;

struct NmeaClient {
    JavaVM* vm = nullptr;
    jobject obj = nullptr;                 // global ref to the Java client
    int fd = -1;
    std::thread rx;
    std::string param3;                    // of the status being reported
    std::mutex ackMx;
    std::condition_variable ackCv;
    uint64_t sent = 0, acked = 0;
    std::map<int, std::deque<NmeaObj*>> keep;
};

NmeaClient* C(jlong p) { return reinterpret_cast<NmeaClient*>(p); }

bool readAll(int fd, char* p, size_t n)
{
    while (n) {
        ssize_t r = recv(fd, p, n, 0);
        if (r < 0 && errno == EINTR) continue;
        if (r <= 0) return false;
        p += r;
        n -= (size_t)r;
    }
    return true;
}

jbyteArray bytes(JNIEnv* env, const std::string& s)
{
    jbyteArray a = env->NewByteArray((jsize)s.size());
    if (a) env->SetByteArrayRegion(a, 0, (jsize)s.size(), reinterpret_cast<const jbyte*>(s.data()));
    return a;
}

void receiveLoop(NmeaClient* c)
{
    JNIEnv* env = nullptr;
    JavaVMAttachArgs args{ JNI_VERSION_1_6, const_cast<char*>("NMEADataClient"), nullptr };
    if (c->vm->AttachCurrentThreadAsDaemon(reinterpret_cast<void**>(&env), &args) != JNI_OK) return;
    jclass cls = env->GetObjectClass(c->obj);
    jmethodID onStatus = env->GetMethodID(cls, "onStatusUpdate", "(III)V"),
              onMissing = env->GetMethodID(cls, "onDataMissing", "(I)V"),
              onRaw = env->GetMethodID(cls, "onRawDataRead", "([B)V"),
              onRtcm = env->GetMethodID(cls, "onRTCMDataRead", "([B)V"),
              onRtcmMsgs = env->GetMethodID(cls, "onRTCMDataMsgs", "(Ljava/lang/String;)V");
    const std::map<int, const char*> names = { { T_GGA, "onGGAChanged" }, { T_GSA, "onGSAChanged" },
        { T_GST, "onGSTChanged" }, { T_GSV, "onGSVChanged" }, { T_GSVC, "onGSVCycleChanged" },
        { T_HDT, "onHDTChanged" }, { T_PTL, "onPTLChanged" }, { T_RMC, "onRMCChanged" } };
    std::map<int, jmethodID> onNmea;
    for (const auto& n : names) onNmea[n.first] = env->GetMethodID(cls, n.second, "(J)V");
    env->ExceptionClear();

    FrameHdr h;
    std::string data;
    while (readAll(c->fd, reinterpret_cast<char*>(&h), sizeof h)) {
        data.resize(h.len);
        if (h.len && !readAll(c->fd, &data[0], h.len)) break;
        if (h.group == GRP_ACK) {
            std::lock_guard<std::mutex> lk(c->ackMx);
            c->acked++;
            c->ackCv.notify_all();
        } else if (h.group == GRP_STATUS && data.size() >= 8) {
            int32_t p[2];
            memcpy(p, data.data(), sizeof p);
            c->param3 = data.substr(8);
            int code = __builtin_ctz(h.sub | 0x80000000u);
            if (code == 8) env->CallVoidMethod(c->obj, onMissing, p[0]);   // data missing
            else env->CallVoidMethod(c->obj, onStatus, code, p[0], p[1]);
        } else if (h.group == GRP_RAW || (h.group == GRP_RTCM && h.sub == 0x01)) {
            jbyteArray a = bytes(env, data);
            env->CallVoidMethod(c->obj, h.group == GRP_RAW ? onRaw : onRtcm, a);
            env->DeleteLocalRef(a);
        } else if (h.group == GRP_RTCM && h.sub == 0x02) {
            jstring s = jni_jstring(env, data);
            env->CallVoidMethod(c->obj, onRtcmMsgs, s);
            env->DeleteLocalRef(s);
        } else if (h.group == GRP_NMEA) {
            NmeaObj* o = nmea_deserialize(data);
            auto m = o ? onNmea.find(o->type) : onNmea.end();
            if (m == onNmea.end()) {
                delete o;
                continue;
            }
            std::deque<NmeaObj*>& k = c->keep[o->type];
            k.push_back(o);
            if (k.size() > KEEP_PER_TYPE) {
                delete k.front();
                k.pop_front();
            }
            env->CallVoidMethod(c->obj, m->second, reinterpret_cast<jlong>(o));
        }
        if (env->ExceptionCheck()) {   // a throwing handler must not end this thread
            env->ExceptionDescribe();
            env->ExceptionClear();
            trace_log(TRACE_ERROR, "NMEADataClient", "callback", "exception in handler of group %u", h.group);
        }
    }
    env->DeleteLocalRef(cls);
    c->vm->DetachCurrentThread();
}

void stopClient(NmeaClient* c)
{
    if (c->fd < 0) return;
    shutdown(c->fd, SHUT_RDWR);
    if (c->rx.joinable()) {
        if (c->rx.get_id() == std::this_thread::get_id()) c->rx.detach();
        else c->rx.join();
    }
    close(c->fd);
    c->fd = -1;
}

} // namespace

extern "C" {

JNIEXPORT jlong JNICALL Java_de_eltarix_coreapk_NMEADataClient_jniCreate(JNIEnv* env, jobject self)
{
    NmeaClient* c = new NmeaClient;
    env->GetJavaVM(&c->vm);
    c->obj = env->NewGlobalRef(self);
    return reinterpret_cast<jlong>(c);
}

JNIEXPORT void JNICALL Java_de_eltarix_coreapk_NMEADataClient_jniDestroy(JNIEnv* env, jobject, jlong p)
{
    NmeaClient* c = C(p);
    if (!c) return;
    stopClient(c);
    env->DeleteGlobalRef(c->obj);
    for (auto& k : c->keep)
        for (NmeaObj* o : k.second) delete o;
    delete c;
}

JNIEXPORT jboolean JNICALL Java_de_eltarix_coreapk_NMEADataClient_jniStartClient(JNIEnv* env, jobject, jlong p,
                                                                                jstring host, jshort port)
{
    NmeaClient* c = C(p);
    if (!c) return JNI_FALSE;
    if (c->fd >= 0) return JNI_TRUE;
    addrinfo hints{}, *res = nullptr;
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_STREAM;
    std::string name = host ? jni_str(env, host) : "127.0.0.1";
    if (getaddrinfo(name.c_str(), std::to_string((uint16_t)port).c_str(), &hints, &res) != 0) return JNI_FALSE;
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    bool ok = fd >= 0 && connect(fd, res->ai_addr, res->ai_addrlen) == 0;
    freeaddrinfo(res);
    if (!ok) {
        trace_log(TRACE_ERROR, "NMEADataClient", "startClient", "%s:%d: %s", name.c_str(), (uint16_t)port, strerror(errno));
        if (fd >= 0) close(fd);
        return JNI_FALSE;
    }
    int one = 1;
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    c->fd = fd;
    c->rx = std::thread(receiveLoop, c);
    return JNI_TRUE;
}

// flag false adds the mask to the group's listeners, true removes it (as every caller passes it).
// Returns when the server has applied it.
JNIEXPORT jboolean JNICALL Java_de_eltarix_coreapk_NMEADataClient_jniModifyListener(JNIEnv*, jobject, jlong p,
                                                                                   jint group, jint mask, jboolean remove)
{
    NmeaClient* c = C(p);
    if (!c || c->fd < 0 || group < GRP_STATUS || group > GRP_RTCM) return JNI_FALSE;
    std::unique_lock<std::mutex> lk(c->ackMx);
    if (!frame_send(c->fd, (uint32_t)group, (uint32_t)mask, std::string(1, remove ? 1 : 0))) return JNI_FALSE;
    uint64_t n = ++c->sent;
    if (c->rx.get_id() == std::this_thread::get_id()) return JNI_TRUE;   // the answer comes to this thread
    return c->ackCv.wait_for(lk, std::chrono::seconds(2), [c, n] { return c->acked >= n; });
}

JNIEXPORT void JNICALL Java_de_eltarix_coreapk_NMEADataClient_jniStopClient(JNIEnv*, jobject, jlong p)
{
    if (p) stopClient(C(p));
}

JNIEXPORT jstring JNICALL Java_de_eltarix_coreapk_NMEADataClient_jniGetStatusUpdateParam3(JNIEnv* env, jobject, jlong p)
{
    return jni_jstring(env, p ? C(p)->param3 : std::string());
}

}
