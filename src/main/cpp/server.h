// The NMEA data server (NMEADataServer's native object): TCP server for the clients, the current input
// reader, NMEA parsing, raw-data saving and command sending. server.cpp has the server and the data path,
// readers.cpp the readers and the device writes, client.cpp the client.
#pragma once
#include <jni.h>
#include <libusb.h>
#include <atomic>
#include <condition_variable>
#include <cstdint>
#include <cstdio>
#include <mutex>
#include <string>
#include <thread>
#include <vector>

#include "jniutil.h"
#include "nmea.h"
#include "server_hooks.h"

// Listener groups and source bits (NMEADataClient)
enum { GRP_STATUS = 0, GRP_RAW = 1, GRP_NMEA = 2, GRP_RTCM = 3, GRP_ACK = 0xFF };
enum { SRC_PORT = 0x01, SRC_FILE = 0x02, SRC_USB = 0x04, SRC_BLUETOOTH = 0x08, SRC_TCPIP = 0x10, SRC_EXTERNAL = 0x20 };

// The framing between server and client: this header, then len payload bytes. Client -> server frames
// change a listener (group, mask, payload = 1 byte flag: 0 add, 1 remove) and are answered by GRP_ACK.
struct FrameHdr { uint32_t group, sub, len; };
bool frame_send(int fd, uint32_t group, uint32_t sub, const std::string& payload);

struct NmeaServer {
    // TCP server and its clients' listener masks
    struct Conn { int fd; uint32_t mask[4]; std::string in; };
    std::mutex connMx;
    std::vector<Conn> conns;
    int listenFd = -1;
    std::thread srvThread;
    std::atomic<bool> srvStop{false};

    // input data path
    std::mutex inMx;
    LineSplitter splitter;
    NmeaParser parser;
    FILE* rawFile = nullptr;
    std::atomic<int64_t> lastDataMs{0};
    std::atomic<bool> missingSent{false};

    std::mutex ggaMx;                      // latest GGA with a fix
    std::string ggaRaw;
    double ggaLat = 0, ggaLon = 0, ggaHeight = 0;

    // current reader
    std::mutex rdMx;                       // serialises start and stop
    std::atomic<int> source{0};            // source bit of the running reader, 0 none
    std::thread rdThread;
    std::atomic<bool> rdStop{false};
    std::mutex sleepMx;
    std::condition_variable sleepCv;

    // open device for writes
    std::mutex devMx;
    int serialFd = -1;
    std::string serialDev;
    libusb_context* usbCtx = nullptr;
    libusb_device_handle* usb = nullptr;

    // command exchange: received data is collected in watch while a command waits for its answer
    std::mutex cmdMx, watchMx;
    std::condition_variable watchCv;
    bool watching = false;
    std::string watch;
    std::thread scanThread;
    std::atomic<bool> scanStop{false};
};

void srv_send(NmeaServer* srv, int group, uint32_t bit, const std::string& payload);
// Bytes received from the current reader: raw listeners, raw file, command answers, NMEA parsing.
void srv_input(NmeaServer* srv, int source, const uint8_t* data, size_t len);
// Prepares the data path for a new reader.
void srv_begin_input(NmeaServer* srv);
// Stops the current reader (and a board scan) synchronously; rdMx must be held.
void readers_stop(NmeaServer* srv);
