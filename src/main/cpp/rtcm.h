// RTCM 3 framing: 0xD3, 6 reserved bits, 10-bit payload length, payload, CRC-24Q over header and payload.
#pragma once
#include <cstddef>
#include <cstdint>
#include <functional>
#include <vector>

uint32_t rtcm_crc24q(const uint8_t* data, size_t len);

// Collects the complete messages out of a byte stream, resynchronising after garbage or a bad CRC.
class RtcmFramer {
public:
    // number = the first 12 bits of the payload; payload without frame header and CRC.
    using Handler = std::function<void(int number, const uint8_t* payload, size_t len)>;
    void feed(const uint8_t* data, size_t len, const Handler& onMessage);
    void reset() { m_Buf.clear(); }
private:
    std::vector<uint8_t> m_Buf;
};
