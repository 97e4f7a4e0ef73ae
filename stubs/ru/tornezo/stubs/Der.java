package ru.tornezo.stubs;

import java.math.BigInteger;
import java.util.Arrays;

/** Part of the stand-in tag and site: ECDSA signatures between the platform's DER and the 64-byte r and s of the tag formats. */
final class Der {
    private Der() {}

    static byte[] toRaw(byte[] der) {
        byte[] raw = new byte[64];
        // Reads each DER length as a single short-form byte and checks no tag bytes; this holds
        // for P-256, whose integers are at most 33 bytes.
        int rLength = der[3], sAt = 4 + rLength;
        copy(Arrays.copyOfRange(der, 4, sAt), raw, 0);
        copy(Arrays.copyOfRange(der, sAt + 2, sAt + 2 + der[sAt + 1]), raw, 32);
        return raw;
    }

    static byte[] fromRaw(byte[] raw) {
        byte[] r = new BigInteger(1, Arrays.copyOfRange(raw, 0, 32)).toByteArray();
        byte[] s = new BigInteger(1, Arrays.copyOfRange(raw, 32, 64)).toByteArray();
        byte[] der = new byte[6 + r.length + s.length];
        der[0] = 0x30; der[1] = (byte) (4 + r.length + s.length);
        der[2] = 2; der[3] = (byte) r.length; System.arraycopy(r, 0, der, 4, r.length);
        der[4 + r.length] = 2; der[5 + r.length] = (byte) s.length; System.arraycopy(s, 0, der, 6 + r.length, s.length);
        return der;
    }

    static void copy(byte[] number, byte[] target, int offset) {
        int length = Math.min(32, number.length);
        System.arraycopy(number, number.length - length, target, offset + 32 - length, length);
    }
}
