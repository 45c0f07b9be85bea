package de.eltarix.GNSSCommander.App;

import java.io.ByteArrayOutputStream;

/** An RTCM 3 frame: 0xD3, 10-bit length, the payload MSB first, CRC-24Q. */
final class Rtcm {
    private final ByteArrayOutputStream payload = new ByteArrayOutputStream();
    private int acc, bits;

    Rtcm(int number) {
        put(number, 12);
    }

    Rtcm put(long value, int count) {
        for (int i = count - 1; i >= 0; i--) {
            acc = acc << 1 | (int) (value >>> i & 1);
            if (++bits == 8) {
                payload.write(acc);
                acc = bits = 0;
            }
        }
        return this;
    }

    Rtcm text(String s) {
        put(s.length(), 5);
        for (char c : s.toCharArray())
            put(c, 8);
        return this;
    }

    byte[] frame() {
        while (bits != 0)
            put(0, 1);
        byte[] p = payload.toByteArray();
        byte[] f = new byte[p.length + 6];
        f[0] = (byte) 0xD3;
        f[1] = (byte) (p.length >> 8);
        f[2] = (byte) p.length;
        System.arraycopy(p, 0, f, 3, p.length);
        int crc = 0;
        for (int i = 0; i < p.length + 3; i++) {
            crc ^= (f[i] & 0xFF) << 16;
            for (int b = 0; b < 8; b++)
                crc = (crc << 1 ^ ((crc & 0x800000) != 0 ? 0x1864CFB : 0)) & 0xFFFFFF;
        }
        f[p.length + 3] = (byte) (crc >> 16);
        f[p.length + 4] = (byte) (crc >> 8);
        f[p.length + 5] = (byte) crc;
        return f;
    }
}
