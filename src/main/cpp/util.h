// Small helpers shared by the parts of the native core library.
#pragma once
#include <sys/socket.h>
#include <cerrno>
#include <chrono>
#include <cstdint>
#include <string>

// Milliseconds of the monotonic clock.
inline int64_t now_ms()
{
    using namespace std::chrono;
    return duration_cast<milliseconds>(steady_clock::now().time_since_epoch()).count();
}

// Sends all of data (no SIGPIPE); false when the socket fails or is closed.
inline bool send_all(int fd, const std::string& data)
{
    size_t done = 0;
    while (done < data.size()) {
        ssize_t n = send(fd, data.data() + done, data.size() - done, MSG_NOSIGNAL);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) return false;
        done += size_t(n);
    }
    return true;
}

// s without leading and trailing blanks, tabs and line ends.
inline std::string trim(const std::string& s)
{
    size_t b = s.find_first_not_of(" \t\r\n");
    if (b == std::string::npos) return "";
    size_t e = s.find_last_not_of(" \t\r\n");
    return s.substr(b, e - b + 1);
}
