// RTCM 3 framing of the NTRIP stream.
#include "rtcm.h"

uint32_t rtcm_crc24q(const uint8_t* data, size_t len)
{
    uint32_t crc = 0;
    for (size_t i = 0; i < len; ++i) {
        crc ^= uint32_t(data[i]) << 16;
        for (int b = 0; b < 8; ++b) {
            crc <<= 1;
            if (crc & 0x1000000) crc ^= 0x1864CFB;
        }
    }
    return crc & 0xFFFFFF;
}

void RtcmFramer::feed(const uint8_t* data, size_t len, const Handler& onMessage)
{
    m_Buf.insert(m_Buf.end(), data, data + len);
    size_t pos = 0;
    while (true) {
        while (pos < m_Buf.size() && m_Buf[pos] != 0xD3) ++pos;
        if (m_Buf.size() - pos < 3) break;
        const uint8_t* f = &m_Buf[pos];
        if (f[1] & 0xFC) { ++pos; continue; }            // reserved bits set: not a frame start
        size_t payloadLen = (size_t(f[1] & 0x03) << 8) | f[2];
        size_t total = payloadLen + 6;
        if (m_Buf.size() - pos < total) break;           // wait for the rest
        uint32_t crc = (uint32_t(f[3 + payloadLen]) << 16) | (uint32_t(f[4 + payloadLen]) << 8) | f[5 + payloadLen];
        if (rtcm_crc24q(f, 3 + payloadLen) != crc) { ++pos; continue; }
        if (payloadLen >= 2) onMessage((f[3] << 4) | (f[4] >> 4), f + 3, payloadLen);
        pos += total;
    }
    m_Buf.erase(m_Buf.begin(), m_Buf.begin() + pos);
}
