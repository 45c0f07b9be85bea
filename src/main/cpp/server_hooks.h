// Hooks between the parts of the native core library. The NMEA server (server*.cpp, nmea*.cpp, readers)
// provides the srv_* functions; the NTRIP part (ntrip*.cpp, rtcm*.cpp) the ntrip_* ones; the reference-system
// part (refsys*.cpp) the refsys_* ones. NmeaServer is the object whose address NMEADataServer.jniCreate returns.
#pragma once
#include <cstddef>
#include <cstdint>
#include <string>

struct NmeaServer;

// --- provided by the NMEA server ---
// Reports a status to the status listeners (group 0); param3 is readable through jniGetStatusUpdateParam3
// on the client while its onStatusUpdate callback runs.
void srv_status(NmeaServer* srv, int code, int param1, int param2, const std::string& param3);
// RTCM bytes to the listeners of group 3 mask 0x01 (onRTCMDataRead), e.g. for Bluetooth routing.
void srv_rtcm_raw(NmeaServer* srv, const uint8_t* data, size_t len);
// The RTCM message list text to the listeners of group 3 mask 0x02 (onRTCMDataMsgs).
void srv_rtcm_msgs(NmeaServer* srv, const std::string& json);
// Writes bytes to the open USB device (source bit 4); false when no USB device is open.
bool srv_write_usb(NmeaServer* srv, const uint8_t* data, size_t len);
// Writes bytes to the serial device (e.g. "/dev/ttyHSL3"): through the serial reader's descriptor when that
// device is the open reader, else opened for the write; false on failure.
bool srv_write_serial(NmeaServer* srv, const std::string& device, const uint8_t* data, size_t len);
// The latest GGA with a fix: the sentence with its CR LF, latitude and longitude in radians, ellipsoidal
// height in metres; false when there is none yet.
bool srv_last_gga(NmeaServer* srv, std::string& sentence, double& latRad, double& lonRad, double& ellHeight);

// --- provided by the NTRIP part ---
// Stops the NTRIP connection, auto-connect and routing of that server; called before it is freed.
void ntrip_server_destroyed(NmeaServer* srv);

// --- provided by the reference-system part ---
// After each GGA: computes the projected position. quality = GGA fix digit; height = ellipsoidal height (GGA
// height plus geoid separation). Returns false when no reference system is active (then no PTL is made);
// else fills northing, easting, local height, errorCode (0 ok, else the ERR_TRS_* value of PTLString.java)
// and rtcmPosFix (1 XYZ, 2 XY, 3 Z, 4 SYS, else 0).
bool refsys_ptl(NmeaServer* srv, int quality, double latRad, double lonRad, double height,
                double out3[3], int& errorCode, int& rtcmPosFix);
// Each complete RTCM 3 message received from NTRIP (payload without frame header and CRC; number = its
// first 12 bits). Handles 1021/1023/1025 when jniParseRTCM31Data asked for them.
void refsys_rtcm_message(NmeaServer* srv, int number, const uint8_t* payload, size_t len);
// Drops the reference-system state of that server; called before it is freed.
void refsys_server_destroyed(NmeaServer* srv);
