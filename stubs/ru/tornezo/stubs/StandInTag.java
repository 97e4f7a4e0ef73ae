package ru.tornezo.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import ru.tornezo.radio.SecureTagCodec;

/**
 * Stand-in for the tag's firmware (a device), joined to Robolectric's Bluetooth shadows: it
 * advertises into the phone's active scans, answers GATT reads and writes on connectGatt, and
 * announces bonding with ACTION_BOND_STATE_CHANGED in place of the system PIN dialog. It speaks
 * the formats documented in SecureTagCodec and TagProtocol.
 */
public final class StandInTag {
    // The firmware's own GATT and advertising identifiers.
    static final UUID SERVICE = UUID.fromString("9f3a5c21-7b6d-4e8a-a2c4-1d7e90b5f601");
    static final UUID SETTINGS = UUID.fromString("9f3a5c23-7b6d-4e8a-a2c4-1d7e90b5f601");
    static final UUID STATUS = UUID.fromString("9f3a5c24-7b6d-4e8a-a2c4-1d7e90b5f601");
    static final UUID POWERS = UUID.fromString("9f3a5c25-7b6d-4e8a-a2c4-1d7e90b5f601");
    static final UUID TELEMETRY = UUID.fromString("9f3a5c30-7b6d-4e8a-a2c4-1d7e90b5f601");
    static final UUID SECURE = SecureTagCodec.SERVICE, INFO = SecureTagCodec.INFO, PROOF = SecureTagCodec.PROOF,
            PROFILE = SecureTagCodec.PROFILE, CLEAR = SecureTagCodec.CLEAR;
    static final UUID DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    static final UUID FIRMWARE = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    public final String factoryId;
    private final Context context;
    private final PublicKey site;
    private final KeyPair keys;
    private final byte[] factory, hardware;
    private final Handler main = new Handler(Looper.getMainLooper());

    public String firmware = "3.1.0", advertisedName;
    public byte[] powers = {-12, -8, -4, 0, 4};
    /** Radio settings; tagId falls back to the factory id's low 32 bits while unassigned. */
    public long tagId;
    public int interval = 250, power = -4, mode = 2, rssiAtOneMeter = -59;
    /** Assignment; role 0 is unassigned and advertises discovery frames only. */
    public int role, suite;
    public long generation, revision;
    public String objectId;
    public byte[] radioKey;
    public int millivolts = 3950, percent = 87;
    /** Old firmware: the 6-byte legacy frame with this route, and no Secure service. */
    public boolean legacy, secureService = true;
    public int route;
    /** What the phone receives: a steady RSSI, or one that swings by this many dB every second. */
    public int rssi = -60, rssiSwing;
    /** Set only to test the phone: frames go out with a broken MAC, or the profile's first frame again. */
    public boolean breakMac, replay;

    private byte[] appliedHash = new byte[32], proof = new byte[0], clearResult = {0, 0}, firstFrame;
    private long boot = 1, sequence;
    private BluetoothGatt gatt;
    private int announcedBond = BluetoothDevice.BOND_NONE;
    private boolean advertising;

    public StandInTag(Context context, String address, PublicKey site) throws Exception {
        this.context = context;
        this.site = site;
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice(address);
        factory = MessageDigest.getInstance("SHA-256").digest(address.getBytes(StandardCharsets.US_ASCII));
        hardware = Arrays.copyOfRange(factory, 6, 14);
        factoryId = "DEV-" + hex(Arrays.copyOf(factory, 6));
        advertisedName = factoryId;
        tagId = factoryDefaultId();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        keys = generator.generateKeyPair();
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setCreatedBond(true);
        shadow.setName(advertisedName);
        shadow.setGattConnectionInterceptor(this::connected);
    }

    private long factoryDefaultId() { return (factory[0] & 0xffL) | (factory[1] & 0xffL) << 8 | (factory[2] & 0xffL) << 16 | 0x10000000L; }

    /** Puts the tag in radio range: it advertises every interval while no phone is connected. */
    public void startAdvertising() {
        if (advertising) return;
        advertising = true;
        main.post(new Runnable() {
            @Override public void run() {
                if (!advertising) return;
                announceBond();
                if (!connected()) advertise();
                main.postDelayed(this, interval);
            }
        });
    }

    public boolean connected() {
        if (gatt == null) return false;
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        return shadow.isConnected() && !shadow.isClosed();
    }

    /** The bond state the system would broadcast once the user has entered the PIN. */
    private void announceBond() {
        int bond = device.getBondState();
        if (bond == announcedBond) return;
        announcedBond = bond;
        // The broadcast carries only the device and its new bond state, without the
        // EXTRA_PREVIOUS_BOND_STATE that Android's own bond broadcast also includes, and it goes
        // out only when the state polled on an advertising tick differs from the last one
        // announced, so it can lag the bond change by up to one interval.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, bond));
    }

    /** One advertisement into every active scan whose filters let it through. */
    private void advertise() {
        long now = SystemClock.elapsedRealtimeNanos();
        int heard = rssiSwing == 0 ? rssi : (now / 1_000_000_000L) % 2 == 0 ? rssi + rssiSwing : rssi - rssiSwing;
        ScanResult result = new ScanResult(device, 0x11, 1, 0, 255, 127, heard, 0, ScanRecord.parseFromBytes(advertisingData()), now);
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            boolean match = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) match |= filter.matches(result);
            // Every result goes to onScanResult as CALLBACK_TYPE_ALL_MATCHES, whatever callback
            // type, scan mode or report delay the scan's settings asked for, whereas Android
            // honors the settings' callback type (first match, match lost) and batches results
            // when a report delay is set.
            if (match && scan.scanCallback() != null) scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private byte[] advertisingData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{2, 0x01, 0x06});
        byte[] name = advertisedName.getBytes(StandardCharsets.US_ASCII);
        out.write(name.length + 1); out.write(0x09); out.writeBytes(name);
        if (legacy) {
            serviceData(out, SERVICE, new byte[]{2, 1, (byte) tagId, (byte) (tagId >> 8), (byte) route, (byte) (route >> 8)});
        } else if (role == 0) {
            serviceData(out, SECURE, new byte[]{(byte) 0xD1, 1, 0, (byte) suite, 0, 0, 0, 0});
        } else if (suite != 0) {
            serviceData(out, SECURE, replay && firstFrame != null ? firstFrame : secureFrame());
        } else {
            if (mode != 1) serviceData(out, TELEMETRY, telemetry());
            if (mode != 0) {
                byte[] beacon = new byte[25];
                beacon[0] = 0x4c; beacon[2] = 0x02; beacon[3] = 0x15;
                System.arraycopy(uuidBytes(SERVICE), 0, beacon, 4, 16);
                for (int i = 0; i < 4; i++) beacon[20 + i] = (byte) (tagId >> (24 - 8 * i));
                beacon[24] = (byte) rssiAtOneMeter;
                out.write(beacon.length + 1); out.write(0xff); out.writeBytes(beacon);
            }
        }
        return out.toByteArray();
    }

    private static void serviceData(ByteArrayOutputStream out, UUID uuid, byte[] data) {
        byte[] reversed = uuidBytes(uuid);
        for (int i = 0; i < 8; i++) { byte b = reversed[i]; reversed[i] = reversed[15 - i]; reversed[15 - i] = b; }
        out.write(17 + data.length); out.write(0x21); out.writeBytes(reversed); out.writeBytes(data);
    }

    private static byte[] uuidBytes(UUID uuid) {
        byte[] value = new byte[16];
        for (int i = 0; i < 8; i++) {
            value[i] = (byte) (uuid.getMostSignificantBits() >> (56 - 8 * i));
            value[8 + i] = (byte) (uuid.getLeastSignificantBits() >> (56 - 8 * i));
        }
        return value;
    }

    /** TagProtocol's 10-byte telemetry: id, percent, millivolts, power, flags (battery known). */
    private byte[] telemetry() {
        byte[] value = new byte[10];
        value[0] = 1; le32(value, 1, tagId); value[5] = (byte) percent;
        value[6] = (byte) millivolts; value[7] = (byte) (millivolts >> 8); value[8] = (byte) power; value[9] = 1;
        return value;
    }

    private byte[] secureFrame() {
        try {
            byte[] frame = new byte[49];
            frame[0] = 0x5E; frame[1] = 1; frame[2] = (byte) role; frame[3] = (byte) suite;
            le32(frame, 4, tagId); le32(frame, 8, generation); le32(frame, 12, revision); le32(frame, 16, boot); le32(frame, 20, ++sequence);
            String[] version = firmware.split("[.+-]");
            byte[] plain = {(byte) rssiAtOneMeter, (byte) power, 1, (byte) millivolts, (byte) (millivolts >> 8), (byte) percent,
                    (byte) Integer.parseInt(version[0]), (byte) Integer.parseInt(version[1]), (byte) Integer.parseInt(version[2])};
            byte[] nonce = new byte[12];
            System.arraycopy(frame, 16, nonce, 0, 8);
            System.arraycopy(frame, 4, nonce, 8, 4);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(radioKey, "AES"), new GCMParameterSpec(128, nonce));
            cipher.updateAAD(frame, 0, 24);
            byte[] sealed = cipher.doFinal(plain);
            System.arraycopy(sealed, 0, frame, 24, sealed.length);
            if (breakMac) frame[48] ^= 1;
            if (firstFrame == null) firstFrame = frame;
            return frame;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void connected(BluetoothGatt connection) {
        gatt = connection;
        ShadowBluetoothGatt shadow = Shadow.extract(connection);
        BluetoothGattService info = new BluetoothGattService(DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(new Characteristic(FIRMWARE));
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : secureService ? new UUID[]{SETTINGS, STATUS, POWERS, INFO, PROOF, PROFILE, CLEAR} : new UUID[]{SETTINGS, STATUS, POWERS})
            service.addCharacteristic(new Characteristic(uuid));
        shadow.addDiscoverableService(info);
        shadow.addDiscoverableService(service);
        shadow.notifyConnection(device.getAddress());
    }

    /** A characteristic whose value is the firmware's answer, and whose writes go to the firmware. */
    private final class Characteristic extends BluetoothGattCharacteristic {
        Characteristic(UUID uuid) {
            super(uuid, PROPERTY_READ | PROPERTY_WRITE, PERMISSION_READ | PERMISSION_WRITE);
        }

        /**
         * Unlike Android's BluetoothGattCharacteristic, whose getValue returns the value cached
         * from the last read or notification, this one computes the firmware's current answer on
         * every call, so the value changes without any readCharacteristic.
         */
        @Override public byte[] getValue() { return read(getUuid()); }

        /**
         * Here setValue hands the bytes to the firmware at once and always returns true, even when
         * the firmware refuses them, whereas on Android setValue only stores the value locally and
         * it reaches the device only through BluetoothGatt.writeCharacteristic.
         */
        @Override public boolean setValue(byte[] value) { write(getUuid(), value); return true; }
    }

    private byte[] read(UUID uuid) {
        if (uuid.equals(FIRMWARE)) return firmware.getBytes(StandardCharsets.UTF_8);
        if (uuid.equals(POWERS)) return powers.clone();
        if (uuid.equals(STATUS)) return telemetry();
        if (uuid.equals(PROOF)) return proof;
        if (uuid.equals(CLEAR)) return clearResult;
        if (uuid.equals(PROFILE)) {
            byte[] value = new byte[33];
            value[0] = (byte) (role == 0 ? 0 : 1);
            System.arraycopy(appliedHash, 0, value, 1, 32);
            return value;
        }
        if (uuid.equals(SETTINGS)) {
            byte[] value = new byte[12];
            value[0] = 1; value[1] = (byte) (device.getBondState() == BluetoothDevice.BOND_BONDED ? 1 : 0);
            le32(value, 2, tagId); value[6] = (byte) interval; value[7] = (byte) (interval >> 8);
            value[8] = (byte) power; value[9] = (byte) mode; value[10] = (byte) rssiAtOneMeter;
            return value;
        }
        return info();
    }

    /** INFO as SecureTagCodec describes it. */
    private byte[] info() {
        byte[] object = objectId == null ? new byte[0] : objectId.getBytes(StandardCharsets.UTF_8);
        byte[] value = new byte[96 + object.length];
        value[0] = 1; value[1] = 0x30; value[2] = (byte) role; value[3] = (byte) suite;
        le32(value, 4, role == 0 ? 0 : tagId); le32(value, 8, generation); le32(value, 12, revision);
        System.arraycopy(factory, 0, value, 16, 6);
        System.arraycopy(hardware, 0, value, 22, 8);
        System.arraycopy(point((ECPublicKey) keys.getPublic()), 0, value, 30, 65);
        value[95] = (byte) object.length;
        System.arraycopy(object, 0, value, 96, object.length);
        return value;
    }

    private void write(UUID uuid, byte[] value) {
        try {
            if (uuid.equals(PROOF) && value.length == 32) proof = prove(value);
            else if (uuid.equals(PROFILE)) apply(value);
            else if (uuid.equals(CLEAR) && Arrays.equals(value, "RCC1".getBytes(StandardCharsets.US_ASCII))) clear();
        } catch (Exception e) {
            // The firmware refuses what it cannot check: its state and read-backs stay as they were.
        }
    }

    private byte[] prove(byte[] challenge) throws Exception {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keys.getPrivate());
        byte[] value = new byte[128];
        System.arraycopy(challenge, 0, value, 0, 32);
        System.arraycopy(appliedHash, 0, value, 32, 32);
        signer.update("TGP1".getBytes(StandardCharsets.US_ASCII));
        signer.update(factory, 0, 6);
        signer.update(value, 0, 64);
        System.arraycopy(Der.toRaw(signer.sign()), 0, value, 64, 64);
        return value;
    }

    /** Applies a site envelope after checking its signature, its tag, its generation and its power. */
    private void apply(byte[] envelope) throws Exception {
        int bodyLength = envelope.length - 64;
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(site);
        verifier.update(envelope, 0, bodyLength);
        if (!verifier.verify(Der.fromRaw(Arrays.copyOfRange(envelope, bodyLength, envelope.length)))) return;
        long newGeneration = u32(envelope, 8);
        int newPower = envelope[18], keyLength = envelope[26] & 0xff, objectAt = 27 + keyLength;
        boolean supported = false;
        for (byte p : powers) supported |= p == newPower;
        if (envelope[0] != 1 || !Arrays.equals(Arrays.copyOfRange(envelope, 20, 26), Arrays.copyOf(factory, 6))
                || newGeneration < generation || !supported) return;
        suite = envelope[1] & 0xff; role = envelope[2] & 0xff; mode = envelope[3] & 0xff;
        tagId = u32(envelope, 4); generation = newGeneration; revision = u32(envelope, 12);
        interval = (envelope[16] & 0xff) | (envelope[17] & 0xff) << 8; power = newPower; rssiAtOneMeter = envelope[19];
        radioKey = keyLength == 0 ? null : Arrays.copyOfRange(envelope, 27, objectAt);
        objectId = new String(envelope, objectAt + 1, envelope[objectAt] & 0xff, StandardCharsets.UTF_8);
        appliedHash = MessageDigest.getInstance("SHA-256").digest(Arrays.copyOf(envelope, bodyLength));
        firstFrame = null;
        clearResult = new byte[]{0, 0};
    }

    /** Drops the assignment and radio keys; DEV, the key pair and the calibration stay. */
    private void clear() {
        role = 0; suite = 0; objectId = null; radioKey = null; firstFrame = null;
        tagId = factoryDefaultId();
        appliedHash = new byte[32];
        clearResult = new byte[]{1, 0};
    }

    static byte[] point(ECPublicKey key) {
        byte[] value = new byte[65];
        value[0] = 4;
        Der.copy(key.getW().getAffineX().toByteArray(), value, 1);
        Der.copy(key.getW().getAffineY().toByteArray(), value, 33);
        return value;
    }

    static void le32(byte[] d, int p, long value) { for (int i = 0; i < 4; i++) d[p + i] = (byte) (value >> (8 * i)); }

    static long u32(byte[] d, int p) {
        return (d[p] & 0xffL) | (d[p + 1] & 0xffL) << 8 | (d[p + 2] & 0xffL) << 16 | (d[p + 3] & 0xffL) << 24;
    }

    static String hex(byte[] value) {
        StringBuilder text = new StringBuilder();
        for (byte b : value) text.append(String.format("%02X", b & 0xff));
        return text.toString();
    }
}
