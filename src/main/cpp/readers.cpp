// The server's input readers: demo file replayed at the receiver's pace, external feed (phone GPS strings,
// Bluetooth byte chunks), serial port (termios raw), FTDI USB device through libusb on Android's file
// descriptor. Also the device writes, command sending with its answer wait and the board identification.
#include <fcntl.h>
#include <poll.h>
#include <termios.h>
#include <unistd.h>
#include <algorithm>
#include <cerrno>
#include <chrono>
#include <cstring>

#include "boards.h"
#include "server.h"
#include "trace.h"

namespace {

std::atomic<bool> g_UsbDebug{false};

NmeaServer* S(jlong p) { return reinterpret_cast<NmeaServer*>(p); }

// A reader starts: status 1 once data can flow.
void begin(NmeaServer* srv, int src)
{
    srv_begin_input(srv);
    srv->rdStop = false;
    srv->source = src;
    srv_status(srv, 1, src, 0, "");
}

void finish(NmeaServer* srv, int src)
{
    srv->source = 0;
    srv_status(srv, 2, src, 0, "");
}

bool broken(NmeaServer* srv, int src, const std::string& what)
{
    trace_log(TRACE_ERROR, "NMEADataServer", "startReader", "%s: %s", what.c_str(), strerror(errno));
    srv_status(srv, 3, src, 0, "");
    return false;
}

bool writeAll(int fd, const uint8_t* p, size_t n)
{
    while (n) {
        ssize_t w = write(fd, p, n);
        if (w < 0 && (errno == EAGAIN || errno == EINTR)) {
            pollfd pf{ fd, POLLOUT, 0 };
            if (poll(&pf, 1, 1000) <= 0) return false;
            continue;
        }
        if (w <= 0) return false;
        p += w;
        n -= (size_t)w;
    }
    return true;
}

// ---- demo file: one epoch after the other, paced by the sentence times; starts again at its end
void fileLoop(NmeaServer* srv, FILE* f)
{
    using clock = std::chrono::steady_clock;
    auto due = clock::now();
    double lastT = -1;
    bool any = false;
    char line[1024];
    while (!srv->rdStop) {
        if (!fgets(line, sizeof line, f)) {
            if (!any) break;
            rewind(f);
            any = false;
            lastT = -1;
            due += std::chrono::seconds(1);
            continue;
        }
        any = true;
        std::string s(line);
        while (!s.empty() && (s.back() == '\n' || s.back() == '\r')) s.pop_back();
        double t = nmea_checksum_ok(s) ? nmea_seconds_of_day(s) : -1;
        if (t >= 0 && t != lastT) {   // a new epoch
            if (lastT >= 0) {
                double d = t - lastT;
                if (d < 0) d += 86400;
                if (d > 10) d = 1;
                due += std::chrono::duration_cast<clock::duration>(std::chrono::duration<double>(d));
            }
            lastT = t;
            if (due < clock::now() - std::chrono::seconds(2)) due = clock::now();
            std::unique_lock<std::mutex> lk(srv->sleepMx);
            if (srv->sleepCv.wait_until(lk, due, [srv] { return srv->rdStop.load(); })) break;
        }
        srv_input(srv, SRC_FILE, reinterpret_cast<const uint8_t*>(line), strlen(line));
    }
    fclose(f);
    finish(srv, SRC_FILE);
}

// ---- serial port
speed_t baudConst(long b)
{
    switch (b) {
    case 1200: return B1200;
    case 2400: return B2400;
    case 4800: return B4800;
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    case 230400: return B230400;
    case 460800: return B460800;
    case 921600: return B921600;
    default: return 0;
    }
}

void serialLoop(NmeaServer* srv, int fd)
{
    uint8_t buf[1024];
    while (!srv->rdStop) {
        pollfd p{ fd, POLLIN, 0 };
        int r = poll(&p, 1, 200);
        if (r < 0 && errno != EINTR) break;
        if (r <= 0) continue;
        ssize_t n = read(fd, buf, sizeof buf);
        if (n > 0) srv_input(srv, SRC_PORT, buf, (size_t)n);
        else if (n == 0 || (errno != EAGAIN && errno != EINTR)) break;   // hung up
    }
    {
        std::lock_guard<std::mutex> lk(srv->devMx);
        close(srv->serialFd);
        srv->serialFd = -1;
        srv->serialDev.clear();
    }
    finish(srv, SRC_PORT);
}

// ---- FTDI USB: bulk-in 0x81 (two modem-status bytes lead every packet), bulk-out 0x02
const int FTDI_VENDOR = 0x0403;

bool ftdiCtrl(libusb_device_handle* h, uint8_t req, uint16_t value, uint16_t index)
{
    return libusb_control_transfer(h, LIBUSB_REQUEST_TYPE_VENDOR | LIBUSB_ENDPOINT_OUT, req, value, index, nullptr, 0,
                                   1000) >= 0;
}

// Baud divisor of the FT232R/FT232BM family: 3 MHz / baud in eighths
uint32_t ftdiDivisor(long baud)
{
    static const uint8_t frac[8] = { 0, 3, 2, 4, 1, 5, 6, 7 };
    uint32_t div3 = (uint32_t)((48000000L + baud) / (2 * baud));
    uint32_t div = (div3 >> 3) | ((uint32_t)frac[div3 & 7] << 14);
    if (div == 1) div = 0;
    else if (div == 0x4001) div = 1;
    return div;
}

// Takes the device of Android's descriptor and sets the FTDI chip up for baud, 8N1, no flow control.
libusb_device_handle* ftdiOpen(libusb_context* ctx, int fd, long baud)
{
    libusb_device_handle* h = nullptr;
    if (libusb_wrap_sys_device(ctx, (intptr_t)fd, &h) != 0) return nullptr;
    libusb_set_auto_detach_kernel_driver(h, 1);
    uint32_t div = ftdiDivisor(baud);
    if (libusb_claim_interface(h, 0) == 0 &&
        ftdiCtrl(h, 0, 0, 0) &&                                          // reset
        ftdiCtrl(h, 0, 1, 0) && ftdiCtrl(h, 0, 2, 0) &&                  // purge rx, tx
        ftdiCtrl(h, 1, 0x0303, 0) &&                                     // DTR and RTS on
        ftdiCtrl(h, 2, 0, 0) &&                                          // no flow control
        ftdiCtrl(h, 3, (uint16_t)(div & 0xFFFF), (uint16_t)(div >> 16)) &&   // baud
        ftdiCtrl(h, 4, 8, 0) &&                                          // 8 data bits, no parity, 1 stop bit
        ftdiCtrl(h, 9, 16, 0))                                           // latency timer 16 ms
        return h;
    libusb_close(h);
    return nullptr;
}

void usbLoop(NmeaServer* srv, libusb_device_handle* h, int mps)
{
    std::vector<uint8_t> buf((size_t)mps * 16), data;
    while (!srv->rdStop) {
        int got = 0;
        int r = libusb_bulk_transfer(h, 0x81, buf.data(), (int)buf.size(), &got, 200);
        if (r != 0 && r != LIBUSB_ERROR_TIMEOUT) {
            trace_log(TRACE_ERROR, "NMEADataServer", "usbReader", "%s", libusb_error_name(r));
            break;
        }
        data.clear();
        for (int off = 0; off < got; off += mps) {
            int n = std::min(mps, got - off);
            if (n > 2) data.insert(data.end(), buf.begin() + off + 2, buf.begin() + off + n);
        }
        if (!data.empty()) srv_input(srv, SRC_USB, data.data(), data.size());
    }
    libusb_context* ctx;
    {
        std::lock_guard<std::mutex> lk(srv->devMx);
        ctx = srv->usbCtx;
        srv->usb = nullptr;
        srv->usbCtx = nullptr;
    }
    libusb_release_interface(h, 0);
    libusb_close(h);   // the descriptor stays Java's
    libusb_exit(ctx);
    finish(srv, SRC_USB);
}

bool writeDevice(NmeaServer* srv, const std::string& data)
{
    const uint8_t* p = reinterpret_cast<const uint8_t*>(data.data());
    if (srv->source == SRC_USB) return srv_write_usb(srv, p, data.size());
    std::lock_guard<std::mutex> lk(srv->devMx);
    return srv->source == SRC_PORT && srv->serialFd >= 0 && writeAll(srv->serialFd, p, data.size());
}

// Sends data to the device and waits up to ms for the answer text: 0 OK, 1 timeout (data came, no
// answer), 2 no response (nothing came), 3 error (no device to write to).
int command(NmeaServer* srv, const std::string& data, const std::string* ack, int ms, const std::atomic<bool>* abort)
{
    std::lock_guard<std::mutex> cmd(srv->cmdMx);
    {
        std::lock_guard<std::mutex> lk(srv->watchMx);
        srv->watch.clear();
        srv->watching = ack != nullptr;
    }
    if (!data.empty() && !writeDevice(srv, data)) {
        std::lock_guard<std::mutex> lk(srv->watchMx);
        srv->watching = false;
        return 3;
    }
    if (!ack) return 0;
    std::unique_lock<std::mutex> lk(srv->watchMx);
    bool found = srv->watchCv.wait_for(lk, std::chrono::milliseconds(ms), [&] {
        return srv->watch.find(*ack) != std::string::npos || (abort && *abort);
    }) && srv->watch.find(*ack) != std::string::npos;
    srv->watching = false;
    return found ? 0 : srv->watch.empty() ? 2 : 1;
}

void stopScan(NmeaServer* srv)
{
    if (!srv->scanThread.joinable()) return;
    {
        std::lock_guard<std::mutex> lk(srv->watchMx);
        srv->scanStop = true;
    }
    srv->watchCv.notify_all();
    srv->scanThread.join();
}

} // namespace

void readers_stop(NmeaServer* srv)
{
    stopScan(srv);
    if (srv->rdThread.joinable()) {
        {
            std::lock_guard<std::mutex> lk(srv->sleepMx);
            srv->rdStop = true;
        }
        srv->sleepCv.notify_all();
        srv->rdThread.join();
    } else if (int src = srv->source) {
        finish(srv, src);   // external feed
    }
}

bool srv_write_usb(NmeaServer* srv, const uint8_t* data, size_t len)
{
    std::lock_guard<std::mutex> lk(srv->devMx);
    for (size_t off = 0; srv->usb && off < len;) {
        int sent = 0;
        if (libusb_bulk_transfer(srv->usb, 0x02, const_cast<uint8_t*>(data) + off, (int)(len - off), &sent, 1000) != 0)
            return false;
        off += (size_t)sent;
    }
    return srv->usb != nullptr;
}

bool srv_write_serial(NmeaServer* srv, const std::string& device, const uint8_t* data, size_t len)
{
    std::lock_guard<std::mutex> lk(srv->devMx);
    if (srv->serialFd >= 0 && device == srv->serialDev) return writeAll(srv->serialFd, data, len);
    int fd = open(device.c_str(), O_WRONLY | O_NOCTTY | O_NONBLOCK);
    if (fd < 0) return false;
    bool ok = writeAll(fd, data, len);
    close(fd);
    return ok;
}

extern "C" {

JNIEXPORT void JNICALL Java_de_eltarix_coreapk_NMEADataServer_jniSetLibUsbDebugLevel(JNIEnv*, jclass, jboolean on)
{
    g_UsbDebug = on;
    libusb_set_option(nullptr, LIBUSB_OPTION_LOG_LEVEL, on ? LIBUSB_LOG_LEVEL_DEBUG : LIBUSB_LOG_LEVEL_NONE);
}

JNIEXPORT void JNICALL Java_de_eltarix_coreapk_NMEADataServer_jniStopCurrentReader(JNIEnv*, jobject, jlong p)
{
    if (!p) return;
    std::lock_guard<std::mutex> lk(S(p)->rdMx);
    readers_stop(S(p));
}

JNIEXPORT jboolean JNICALL Java_de_eltarix_coreapk_NMEADataServer_jniStartFileReader(JNIEnv* env, jobject, jlong p,
                                                                                    jstring path)
{
    NmeaServer* srv = S(p);
    if (!srv) return JNI_FALSE;
    std::lock_guard<std::mutex> lk(srv->rdMx);
    readers_stop(srv);
    std::string name = jni_str(env, path);
    FILE* f = fopen(name.c_str(), "rb");
    if (!f) return broken(srv, SRC_FILE, name);
    begin(srv, SRC_FILE);
    srv->rdThread = std::thread(fileLoop, srv, f);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_de_eltarix_coreapk_NMEADataServer_jniStartExternalListener(JNIEnv*, jobject, jlong p,
                                                                                          jboolean bluetooth)
{
    NmeaServer* srv = S(p);
    if (!srv) return JNI_FALSE;
    std::lock_guard<std::mutex> lk(srv->rdMx);
    readers_stop(srv);
    begin(srv, bluetooth ? SRC_BLUETOOTH : SRC_EXTERNAL);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_de_eltarix_coreapk_NMEADataServer_jniAddExternalNmeaData(JNIEnv* env, jobject, jlong p,
                                                                                        jstring text, jbyteArray buf,
                                                                                        jint len)
{
    NmeaServer* srv = S(p);
    int src = srv ? srv->source.load() : 0;
    if (src != SRC_BLUETOOTH && src != SRC_EXTERNAL) return JNI_FALSE;
    if (text) {
        std::string s = jni_str(env, text);
        srv_input(srv, src, reinterpret_cast<const uint8_t*>(s.data()), s.size());
    } else if (buf && len > 0) {
        std::vector<uint8_t> v((size_t)std::min(len, env->GetArrayLength(buf)));
        env->GetByteArrayRegion(buf, 0, (jsize)v.size(), reinterpret_cast<jbyte*>(v.data()));
        srv_input(srv, src, v.data(), v.size());
    }
    return JNI_TRUE;
}

// Called as (ptr, port number, port name, baud): the device is /dev/tty<name><number>.
JNIEXPORT jboolean JNICALL Java_de_eltarix_coreapk_NMEADataServer_jniStartSerialReader(JNIEnv* env, jobject, jlong p,
                                                                                      jint portNr, jstring portName,
                                                                                      jlong baud)
{
    NmeaServer* srv = S(p);
    if (!srv) return JNI_FALSE;
    std::lock_guard<std::mutex> lk(srv->rdMx);
    readers_stop(srv);
    std::string dev = "/dev/tty" + jni_str(env, portName) + std::to_string(portNr);
    speed_t speed = baudConst((long)baud);
    int fd = open(dev.c_str(), O_RDWR | O_NOCTTY | O_NONBLOCK);
    termios t;
    if (fd < 0 || !speed || tcgetattr(fd, &t) != 0) {
        if (fd >= 0) close(fd);
        return broken(srv, SRC_PORT, dev + " baud " + std::to_string(baud));
    }
    cfmakeraw(&t);
    t.c_cflag &= ~(CSIZE | CSTOPB | PARENB | CRTSCTS);
    t.c_cflag |= CS8 | CLOCAL | CREAD;
    t.c_cc[VMIN] = 0;
    t.c_cc[VTIME] = 0;
    cfsetispeed(&t, speed);
    cfsetospeed(&t, speed);
    if (tcsetattr(fd, TCSANOW, &t) != 0) {
        close(fd);
        return broken(srv, SRC_PORT, dev);
    }
    {
        std::lock_guard<std::mutex> dl(srv->devMx);
        srv->serialFd = fd;
        srv->serialDev = dev;
    }
    trace_log(TRACE_INFO, "NMEADataServer", "startSerialReader", "%s [baud=%ld]", dev.c_str(), (long)baud);
    begin(srv, SRC_PORT);
    srv->rdThread = std::thread(serialLoop, srv, fd);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_de_eltarix_coreapk_NMEADataServer_jniStartUSBReader(JNIEnv* env, jobject, jlong p,
                                                                                   jint vendorId, jint productId,
                                                                                   jlong baud, jint fd, jstring path)
{
    NmeaServer* srv = S(p);
    if (!srv) return JNI_FALSE;
    std::lock_guard<std::mutex> lk(srv->rdMx);
    readers_stop(srv);
    char what[160];
    snprintf(what, sizeof what, "USB %04X:%04X fd=%d %s", vendorId, productId, fd, jni_str(env, path).c_str());
    libusb_context* ctx = nullptr;
    if (vendorId != FTDI_VENDOR || baud <= 0) return broken(srv, SRC_USB, std::string(what) + " not supported");
    libusb_set_option(nullptr, LIBUSB_OPTION_NO_DEVICE_DISCOVERY);
    if (libusb_init(&ctx) != 0) return broken(srv, SRC_USB, what);
    libusb_set_option(ctx, LIBUSB_OPTION_LOG_LEVEL, g_UsbDebug ? LIBUSB_LOG_LEVEL_DEBUG : LIBUSB_LOG_LEVEL_NONE);
    libusb_device_handle* h = ftdiOpen(ctx, fd, (long)baud);
    if (!h) {
        libusb_exit(ctx);
        return broken(srv, SRC_USB, what);
    }
    int mps = libusb_get_max_packet_size(libusb_get_device(h), 0x81);
    {
        std::lock_guard<std::mutex> dl(srv->devMx);
        srv->usbCtx = ctx;
        srv->usb = h;
    }
    trace_log(TRACE_INFO, "NMEADataServer", "startUSBReader", "%s baud=%ld packet=%d", what, (long)baud, mps);
    begin(srv, SRC_USB);
    srv->rdThread = std::thread(usbLoop, srv, h, mps > 2 ? mps : 64);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_de_eltarix_coreapk_NMEADataServer_jniSendCommand(JNIEnv* env, jobject, jlong p,
                                                                            jstring cmd, jstring ack, jint ms)
{
    if (!p || !cmd) return 3;
    std::string a = jni_str(env, ack);
    return command(S(p), jni_str(env, cmd), ack ? &a : nullptr, ms, nullptr);
}

// Identifies the board on the open USB or serial device: each board of boards.xml with an identify entry
// gets its query, and the first whose answer holds its match text is reported as status 9.
JNIEXPORT jboolean JNICALL Java_de_eltarix_coreapk_NMEADataServer_jniScan10xxDeviceName(JNIEnv* env, jobject, jlong p,
                                                                                       jstring cfgPath)
{
    NmeaServer* srv = S(p);
    BoardsFile boards;
    if (!srv || !boards.load(jni_str(env, cfgPath))) return JNI_FALSE;
    std::lock_guard<std::mutex> lk(srv->rdMx);
    if (srv->source != SRC_USB && srv->source != SRC_PORT) return JNI_FALSE;
    stopScan(srv);
    srv->scanStop = false;
    srv->scanThread = std::thread([srv, boards] {
        for (const Board& b : boards.boards) {
            if (b.match.empty()) continue;
            if (command(srv, b.query, &b.match, 1500, &srv->scanStop) == 0) {
                srv_status(srv, 9, 0, 0, b.product.empty() ? b.id : b.product);
                return;
            }
            if (srv->scanStop) return;
        }
        trace_log(TRACE_INFO, "NMEADataServer", "scan10xxDeviceName", "no board identified");
    });
    return JNI_TRUE;
}

}
