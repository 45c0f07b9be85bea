// NTRIP helpers shared by the server's NTRIP client (ntrip.cpp) and the table loader (ntrip_client.cpp).
#pragma once
#include <atomic>
#include <cstdint>
#include <string>

namespace ntrip {

// Connects to host:port within timeoutMs; gives up early when cancel becomes true. Returns the socket or -1.
int connectTcp(const std::string& host, uint16_t port, int timeoutMs, const std::atomic<bool>* cancel);
// Reads into buf until it holds `until` (or the peer closes / timeoutMs passes); true when found.
bool readUntil(int fd, std::string& buf, const char* until, int timeoutMs, const std::atomic<bool>* cancel);
// "GET /<mount> HTTP/1.0" with User-Agent and, when user is not empty, Basic authorisation.
std::string request(const std::string& mount, const std::string& user, const std::string& pwd);
// Great-circle distance in metres between two positions given in radians.
double distanceM(double lat1, double lon1, double lat2, double lon2);

}
