/*
 * Reads and writes a tag's configuration, telemetry and iBeacon byte records. decode turns a
 * 12-byte extended or 8-byte legacy configuration block into a Configuration after range checks
 * and returns null on any mismatch. encode goes the other way and throws instead. Configuration
 * and telemetry fields are little-endian through read16 and read32, while the iBeacon ID is
 * big-endian. The two power readers read their power byte only after the matching ID reader
 * accepts the record.
 */
package ru.tornezo.tagconfig;

import java.util.UUID;

final class TagProtocol {
    static final UUID SERVICE = UUID.fromString("9f3a5c21-7b6d-4e8a-a2c4-1d7e90b5f601");
    static final UUID LEGACY_CONFIG = UUID.fromString("9f3a5c22-7b6d-4e8a-a2c4-1d7e90b5f601");
    static final UUID SETTINGS = UUID.fromString("9f3a5c23-7b6d-4e8a-a2c4-1d7e90b5f601");
    static final UUID STATUS = UUID.fromString("9f3a5c24-7b6d-4e8a-a2c4-1d7e90b5f601");
    static final UUID POWERS = UUID.fromString("9f3a5c25-7b6d-4e8a-a2c4-1d7e90b5f601");
    static final UUID TELEMETRY = UUID.fromString("9f3a5c30-7b6d-4e8a-a2c4-1d7e90b5f601");
    static final byte[] IBEACON_PREFIX = {0x02, 0x15, (byte) 0x9f, 0x3a, 0x5c, 0x21, 0x7b, 0x6d, 0x4e, (byte) 0x8a,
            (byte) 0xa2, (byte) 0xc4, 0x1d, 0x7e, (byte) 0x90, (byte) 0xb5, (byte) 0xf6, 0x01};

    /**
     * Immutable snapshot of one configuration block: extended blocks use tagId, powerDbm, mode and
     * rssiAtOneMeter, legacy blocks use vehicleId and routeId, and result holds byte 11 of a
     * decoded extended block.
     */
    static final class Configuration {
        final boolean extended, writeEnabled;
        final long tagId;
        final int vehicleId, routeId, intervalMs, powerDbm, mode, rssiAtOneMeter, result;

        Configuration(boolean extended, boolean writeEnabled, long tagId, int vehicleId, int routeId,
                      int intervalMs, int powerDbm, int mode, int rssiAtOneMeter, int result) {
            this.extended = extended;
            this.writeEnabled = writeEnabled;
            this.tagId = tagId;
            this.vehicleId = vehicleId;
            this.routeId = routeId;
            this.intervalMs = intervalMs;
            this.powerDbm = powerDbm;
            this.mode = mode;
            this.rssiAtOneMeter = rssiAtOneMeter;
            this.result = result;
        }

        /**
         * Compares the layout, the interval and the fields encode writes for that layout;
         * writeEnabled and result are ignored, so a decoded block can match the configuration that
         * was sent.
         */
        boolean sameValues(Configuration other) {
            if (other == null || extended != other.extended || intervalMs != other.intervalMs) return false;
            return extended
                    ? tagId == other.tagId && powerDbm == other.powerDbm && mode == other.mode
                    && rssiAtOneMeter == other.rssiAtOneMeter
                    : vehicleId == other.vehicleId && routeId == other.routeId;
        }

        /**
         * Returns a copy with a new one-meter RSSI and result reset to 0.
         */
        Configuration withRssi(int rssi) {
            return new Configuration(extended, writeEnabled, tagId, vehicleId, routeId, intervalMs,
                    powerDbm, mode, rssi, 0);
        }
    }

    static Configuration decode(byte[] data, boolean extended) {
        // Byte 0 must be 1 and the length must fit the layout; bit 0 of byte 1 is the
        // write-enabled flag.
        if (data == null || data.length != (extended ? 12 : 8) || unsigned(data[0]) != 1) return null;
        if (extended) {
            long id = read32(data, 2); int interval = read16(data, 6);
            int mode = unsigned(data[9]); byte rssi = data[10];
            // Any out-of-range field rejects the whole block rather than clamping it; the power
            // byte at offset 8 stays signed, so 0xF4 gives -12 dBm.
            if (id == 0 || interval < 100 || interval > 10_000 || mode > 2 || rssi < -127 || rssi > -1) return null;
            return new Configuration(true, (data[1] & 1) != 0, id, 0, 0, interval, data[8], mode, rssi, unsigned(data[11]));
        }
        // Legacy layout has the vehicle at offset 2, the route at 4 and the interval at 6, each a
        // little-endian u16; the vehicle number is also used as tagId and the RSSI defaults to
        // -59.
        int vehicle = read16(data, 2), interval = read16(data, 6);
        if (vehicle == 0 || interval < 100 || interval > 5_000) return null;
        return new Configuration(false, (data[1] & 1) != 0, vehicle, vehicle, read16(data, 4),
                interval, 0, 0, -59, 0);
    }

    static byte[] encode(Configuration config) {
        if (config.intervalMs < 100 || config.intervalMs > (config.extended ? 10_000 : 5_000))
            throw new IllegalArgumentException("Invalid interval");
        // Bytes not set below stay 0, including byte 1 and, for extended blocks, byte 11.
        byte[] data = new byte[config.extended ? 12 : 8]; data[0] = 1;
        if (config.extended) {
            // tagId must fit an unsigned 32-bit value and be nonzero, matching the id == 0
            // rejection in decode.
            if (config.tagId < 1 || config.tagId > 0xffff_ffffL || config.powerDbm < -128
                    || config.powerDbm > 127 || config.mode < 0 || config.mode > 2
                    || config.rssiAtOneMeter < -127 || config.rssiAtOneMeter > -1)
                throw new IllegalArgumentException("Invalid radio settings");
            write32(data, 2, config.tagId); write16(data, 6, config.intervalMs);
            data[8] = (byte) config.powerDbm; data[9] = (byte) config.mode; data[10] = (byte) config.rssiAtOneMeter;
            return data;
        }
        if (config.vehicleId < 1 || config.vehicleId > 0xffff || config.routeId < 0 || config.routeId > 0xffff)
            throw new IllegalArgumentException("Invalid legacy settings");
        write16(data, 2, config.vehicleId); write16(data, 4, config.routeId); write16(data, 6, config.intervalMs);
        return data;
    }

    static long telemetryId(byte[] data) {
        // A telemetry record is 10 bytes with marker 1 in byte 0 and a little-endian u32 ID at
        // offset 1; 0 means the bytes are not telemetry.
        return data != null && data.length == 10 && data[0] == 1 ? read32(data, 1) : 0;
    }

    /**
     * Reads the tag identifier from an iBeacon record: type=0x02, length=0x15,
     * UUID=SERVICE, major.minor=big-endian u32 tag ID, then measured power.
     */
    static long iBeaconId(byte[] data) {
        if (data == null || data.length != 23) return 0;
        for (int i = 0; i < IBEACON_PREFIX.length; i++)
            if (data[i] != IBEACON_PREFIX[i]) return 0;
        // Bytes 12 34 56 78 at offsets 18..21 give 0x12345678.
        return ((long) unsigned(data[18]) << 24) | ((long) unsigned(data[19]) << 16)
                | ((long) unsigned(data[20]) << 8) | unsigned(data[21]);
    }

    static Integer iBeaconMeasuredPower(byte[] data) {
        if (iBeaconId(data) == 0) return null;
        int value = data[22];
        // Measured power must be between -127 and -1; a byte of 0 or -128 yields null.
        return value < -127 || value >= 0 ? null : value;
    }

    /**
     * The power is byte 8 read as a signed value.
     */
    static Integer telemetryPower(byte[] data) { return telemetryId(data) != 0 ? (int) data[8] : null; }

    /**
     * Little-endian: bytes 0x10, 0x27 give 0x2710, which is 10000; the caller must keep p + 1
     * inside the array.
     */
    static int read16(byte[] d, int p) { return unsigned(d[p]) | (unsigned(d[p + 1]) << 8); }

    static long read32(byte[] d, int p) {
        return (long) unsigned(d[p]) | ((long) unsigned(d[p + 1]) << 8)
                | ((long) unsigned(d[p + 2]) << 16) | ((long) unsigned(d[p + 3]) << 24);
    }

    private static void write16(byte[] d, int p, int value) { d[p] = (byte) value; d[p + 1] = (byte) (value >> 8); }

    private static void write32(byte[] d, int p, long value) {
        // Writes the low four bytes, least significant first; any higher bits are dropped.
        for (int i = 0; i < 4; i++) d[p + i] = (byte) (value >> (8 * i));
    }

    /**
     * Masking removes sign extension, so 0xFF reads as 255, not -1.
     */
    static int unsigned(byte value) { return value & 0xff; }
}
