/*
 * Parses and checks the tag's Bluetooth formats described below, and builds the objects the app
 * trusts for one tag. Info is parsed from an INFO read and supplies the tag's public key.
 * verifyProof then checks a PROOF read against a fresh value from challenge(). Profile parses a
 * site envelope before it is written to PROFILE, then checks the read-back by body hash. For
 * broadcasts, header exposes the clear part of a Secure frame, and decode authenticates and
 * decrypts it against a stored Reference; Packet.newer compares boot and sequence against a
 * watermark to drop replays.
 */
package ru.tornezo.radio;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Secure formats of the tag. All numbers are little-endian; ids, generations, revisions, boot and
 * sequence counters are unsigned 32-bit.
 *
 * <p>Advertising, service data of {@link #SERVICE}:
 * <ul>
 * <li>discovery, 8 bytes: 0xD1, version 1, role, suite, id (0 while unassigned);</li>
 * <li>Secure, 49 bytes: a 24-byte header 0x5E, version 1, role, suite (1 or 2), id, generation,
 * revision, boot, sequence; then AES-GCM (the profile's 128- or 256-bit radio key, nonce = boot,
 * sequence, id; the header as associated data) over 9 bytes: RSSI at 1 m, power (both signed dBm),
 * flags (bit 0: battery known), millivolts (16 bits), percent, firmware major, minor, patch; then
 * the 16-byte tag.</li>
 * </ul>
 *
 * <p>INFO characteristic: version 1, flags (0x10 STOP-/TR- assignment, 0x20 clearing), role, suite,
 * id, generation, revision, 6-byte factory number (DEV- and 12 hex digits), 8 bytes of hardware
 * identity, the tag's own P-256 public point (65 bytes, uncompressed), the object id's length and
 * its UTF-8 bytes (length 0 while unassigned).
 *
 * <p>PROOF characteristic: a 32-byte challenge is written; the read gives 128 bytes: the challenge,
 * the hash of the profile now applied (32 zero bytes when none), and the tag's ECDSA P-256
 * signature (SHA-256, r and s as 32 bytes each) over "TGP1", the factory number, the challenge
 * and that hash.
 *
 * <p>PROFILE characteristic: the site's envelope is written: a body (version 1, suite, role, beacon
 * mode, id, generation, revision, interval in ms (16 bits), power, RSSI at 1 m, factory number,
 * key length (0, 16 or 32) and key, object id length and UTF-8 bytes) followed by the site's
 * ECDSA P-256 signature over the body, r and s as 32 bytes each. The tag checks that signature;
 * the read gives 1 and the SHA-256 of the applied body, or 0 and 32 zero bytes.
 *
 * <p>CLEAR characteristic: "RCC1" is written; the read gives 1, 0 once the assignment and radio
 * keys are gone.
 */
public final class SecureTagCodec {
    public static final UUID SERVICE = UUID.fromString("9f3a5c40-7b6d-4e8a-a2c4-1d7e90b5f601");
    public static final UUID INFO = UUID.fromString("9f3a5c41-7b6d-4e8a-a2c4-1d7e90b5f601");
    public static final UUID PROOF = UUID.fromString("9f3a5c42-7b6d-4e8a-a2c4-1d7e90b5f601");
    public static final UUID PROFILE = UUID.fromString("9f3a5c43-7b6d-4e8a-a2c4-1d7e90b5f601");
    public static final UUID CLEAR = UUID.fromString("9f3a5c44-7b6d-4e8a-a2c4-1d7e90b5f601");

    /**
     * INFO_FIXED counts 1 version, 1 flags, 1 role, 1 suite, 12 for id, generation and revision, 6
     * factory, 8 hardware and 65 point bytes, which is 95, plus the object id length byte at index
     * 95. FRAME_LENGTH is 24 header bytes, 9 ciphertext bytes and a 16-byte tag.
     */
    private static final int DISCOVERY_LENGTH = 8, HEADER_LENGTH = 24, FRAME_LENGTH = 49, INFO_FIXED = 96;
    private static final byte[] PROOF_LABEL = "TGP1".getBytes(StandardCharsets.US_ASCII);
    private static final SecureRandom RANDOM = new SecureRandom();

    private SecureTagCodec() {}

    /**
     * verifyProof compares the echoed challenge, so a proof read for an earlier random value fails
     * against a new one.
     */
    public static byte[] challenge() { byte[] value = new byte[32]; RANDOM.nextBytes(value); return value; }

    public static String hex(byte[] value) {
        StringBuilder text = new StringBuilder(value.length * 2);
        // Masking with 0xff makes a negative byte print as two digits, so (byte) -1 gives "ff" and
        // not "ffffffff"; output is lower case.
        for (byte b : value) text.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return text.toString();
    }

    public static byte[] unhex(String text) {
        // Each byte takes two digits, so odd lengths are refused; a pair that is not hex makes
        // parseInt throw NumberFormatException. Example: "0aff" gives {0x0a, (byte) 0xff}.
        if (text.length() % 2 != 0) throw new IllegalArgumentException("Нечётная длина hex");
        byte[] value = new byte[text.length() / 2];
        for (int i = 0; i < value.length; i++) value[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return value;
    }

    public static String roleName(int role) {
        // Every role other than 0 and 1 gets the transport name.
        return role == 0 ? "Без назначения" : role == 1 ? "Остановка STOP-" : "Транспорт TR-";
    }

    public static String suiteName(int suite) {
        // Suite 0 carries no key; suites 1 and 2 fix the AES key length that decode and Profile
        // require.
        switch (suite) {
            case 0: return "Beacon / iBeacon без подписи";
            case 1: return "Secure AES-128";
            case 2: return "Secure AES-256";
            default: return "Неизвестный протокол " + suite;
        }
    }

    public static boolean isDiscovery(byte[] frame) {
        // Only the marker and version are checked; role, suite and id are taken as sent.
        return frame != null && frame.length == DISCOVERY_LENGTH && (frame[0] & 0xff) == 0xD1 && frame[1] == 1;
    }

    /**
     * Returns 0 both for an unassigned tag and for a frame that is not discovery, so the result
     * alone cannot tell them apart.
     */
    public static long discoveryId(byte[] frame) { return isDiscovery(frame) ? u32(frame, 4) : 0; }

    /** The readable header of a Secure frame; null for discovery frames and anything else. */
    public static Header header(byte[] frame) {
        // Suite 0 is refused because only suites 1 and 2 are encrypted. Nothing here is
        // authenticated: the fields are readable by anyone and count only after decode succeeds.
        if (frame == null || frame.length != FRAME_LENGTH || (frame[0] & 0xff) != 0x5E || frame[1] != 1
                || (frame[3] != 1 && frame[3] != 2)) return null;
        // Offsets are id 4, generation 8, revision 12, boot 16 and sequence 20; the suite byte is
        // 1 or 2 by the check above.
        return new Header(u32(frame, 4), frame[2] & 0xff, frame[3], u32(frame, 8), u32(frame, 12), u32(frame, 16), u32(frame, 20));
    }

    public static Packet decode(byte[] frame, Reference reference) throws GeneralSecurityException {
        Header header = header(frame);
        if (header == null) throw new IllegalArgumentException("Не защищённый кадр");
        // Compared before decryption, so a frame from an older generation or revision of the
        // profile is refused with its own message and not with a tag failure.
        if (header.id != reference.id || header.suite != reference.suite || header.role != reference.role
                || header.generation != reference.generation || header.revision != reference.revision)
            throw new IllegalArgumentException("Кадр не соответствует сохранённому профилю");
        // Suite 1 needs a 16-byte key; suite 2, the only other value header lets through, needs
        // 32.
        if (reference.key == null || reference.key.length != (reference.suite == 1 ? 16 : 32))
            throw new IllegalArgumentException("Радиоключ профиля повреждён");
        // The 12-byte nonce is frame bytes 16..23 (boot, then sequence) followed by bytes 4..7
        // (id), so it repeats under one key only if a tag reuses a boot and sequence pair.
        byte[] nonce = new byte[12];
        System.arraycopy(frame, 16, nonce, 0, 8);
        System.arraycopy(frame, 4, nonce, 8, 4);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(reference.key, "AES"), new GCMParameterSpec(128, nonce));
        // The whole 24-byte header is associated data, so changing any clear field, boot and
        // sequence included, makes doFinal throw AEADBadTagException.
        cipher.updateAAD(frame, 0, HEADER_LENGTH);
        // The 25 bytes from offset 24 are 9 ciphertext bytes plus the 16-byte tag; on success
        // exactly 9 plain bytes come back.
        byte[] plain = cipher.doFinal(frame, HEADER_LENGTH, FRAME_LENGTH - HEADER_LENGTH);
        // Telemetry is range-checked even after authentication: RSSI at 1 m must be -127..-1 dBm,
        // so a byte of 0 or -128 fails, and percent must be at most 100.
        if (plain[0] < -127 || plain[0] > -1 || (plain[5] & 0xff) > 100)
            throw new IllegalArgumentException("Некорректная телеметрия кадра");
        return new Packet(header, plain);
    }

    public static final class Header {
        /**
         * Unsigned 32-bit values are kept in long, so 0xFFFFFFFF reads as 4294967295 and not -1.
         */
        public final long id, generation, revision, boot, sequence;
        public final int role, suite;

        Header(long id, int role, int suite, long generation, long revision, long boot, long sequence) {
            this.id = id; this.role = role; this.suite = suite; this.generation = generation;
            this.revision = revision; this.boot = boot; this.sequence = sequence;
        }
    }

    public static final class Packet {
        public final Header header;
        public final int rssiAtOneMeter, power, flags, millivolts, percent;
        private final int major, minor, patch;

        Packet(Header header, byte[] plain) {
            this.header = header;
            // RSSI and power keep the byte's sign; flags is unsigned, and its bit 0 says whether
            // the battery values are known.
            rssiAtOneMeter = plain[0]; power = plain[1]; flags = plain[2] & 0xff;
            // Millivolts is little-endian: bytes 0x2C, 0x0B give 0x0B2C = 2860 mV.
            millivolts = (plain[3] & 0xff) | (plain[4] & 0xff) << 8; percent = plain[5] & 0xff;
            major = plain[6] & 0xff; minor = plain[7] & 0xff; patch = plain[8] & 0xff;
        }

        /**
         * Example: plain bytes 1, 4, 0 give "1.4.0".
         */
        public String firmware() { return major + "." + minor + "." + patch; }

        /** Later than the given watermark: a later boot, or a later sequence within the same boot. */
        public boolean newer(long boot, long sequence) {
            // && binds tighter than ||. Against a watermark of boot 5, sequence 9: boot 5 sequence
            // 10 is newer, boot 5 sequence 9 is not, boot 6 sequence 0 is newer, and boot 4
            // sequence 999 is not.
            return header.boot > boot || header.boot == boot && header.sequence > sequence;
        }
    }

    /** What the phone trusts of one assigned tag: its profile's identity, public point and radio key. */
    public static final class Reference {
        public final long id, generation, revision;
        public final int suite, role;
        public final byte[] publicPoint, key;
        public final PublicKey publicKey;

        public Reference(long id, int suite, int role, long generation, long revision, byte[] publicPoint, byte[] key)
                throws GeneralSecurityException {
            this.id = id; this.suite = suite; this.role = role; this.generation = generation; this.revision = revision;
            // The arrays are cloned, so later changes to the caller's arrays do not alter the
            // reference; publicKey throws IllegalArgumentException for a point that is not 65
            // bytes in uncompressed form.
            this.publicPoint = publicPoint.clone(); this.key = key.clone();
            publicKey = publicKey(publicPoint);
        }

        /** The replay watermark belongs to one tag (its key pair) under one working id. */
        public String watermarkKey() { return "wm-" + id + "-" + hex(publicPoint); }
    }

    public static final class Info {
        public final int flags, role, suite;
        public final long id, generation, revision;
        public final String factoryId, objectId;
        public final byte[] hardware, publicPoint;
        public final PublicKey publicKey;
        private final byte[] factory;

        public Info(byte[] value) throws GeneralSecurityException {
            // The last fixed byte (index 95) is the object id length, and the total must be
            // exactly 96 plus it; an object id of 7 UTF-8 bytes needs 103 bytes.
            if (value == null || value.length < INFO_FIXED || value[0] != 1
                    || value.length != INFO_FIXED + (value[INFO_FIXED - 1] & 0xff))
                throw new IllegalArgumentException("Некорректная идентичность метки");
            flags = value[1] & 0xff; role = value[2] & 0xff; suite = value[3] & 0xff;
            id = u32(value, 4); generation = u32(value, 8); revision = u32(value, 12);
            // The raw 6 bytes are kept for the proof signature and for Profile's comparison; bytes
            // 01 02 0a 0b 0c 0d become "DEV-01020A0B0C0D".
            factory = Arrays.copyOfRange(value, 16, 22);
            factoryId = "DEV-" + hex(factory).toUpperCase(Locale.ROOT);
            hardware = Arrays.copyOfRange(value, 22, 30);
            // Bytes 30..94 hold the 65-byte point; publicKey refuses it unless the first byte is
            // 4.
            publicPoint = Arrays.copyOfRange(value, 30, 95);
            publicKey = publicKey(publicPoint);
            // An unassigned tag (length byte 0) yields null, not an empty string.
            objectId = value.length == INFO_FIXED ? null : new String(value, INFO_FIXED, value.length - INFO_FIXED, StandardCharsets.UTF_8);
        }

        /**
         * Role 0 is the unassigned tag.
         */
        public boolean managed() { return role != 0; }

        /**
         * Throws unless the proof is this tag's signature over the challenge and the profile hash it
         * carries. A null profileHash accepts any applied profile; otherwise the carried hash must
         * equal it (32 zero bytes: the empty profile after clearing).
         */
        public void verifyProof(byte[] proof, byte[] challenge, byte[] profileHash) throws GeneralSecurityException {
            // 128 bytes are 32 of challenge, 32 of profile hash and 64 of signature.
            if (proof == null || proof.length != 128 || challenge == null || challenge.length != 32)
                throw new SignatureException("Некорректное доказательство метки");
            // MessageDigest.isEqual takes the same time wherever the first differing byte is.
            if (!MessageDigest.isEqual(Arrays.copyOfRange(proof, 0, 32), challenge))
                throw new SignatureException("Доказательство метки относится к другому запросу");
            if (profileHash != null && !MessageDigest.isEqual(Arrays.copyOfRange(proof, 32, 64), profileHash))
                throw new SignatureException("Метка подписала другой профиль");
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(publicKey);
            // The signed message is "TGP1", the 6-byte factory number, then proof bytes 0..63
            // (challenge and hash), so the signature also ties the proof to this factory number.
            verifier.update(PROOF_LABEL);
            verifier.update(factory);
            verifier.update(proof, 0, 64);
            // Bytes 64..127 hold raw r and s, converted to the DER form that Signature expects.
            if (!verifier.verify(rawToDer(proof, 64))) throw new SignatureException("Подпись метки не подтверждена");
        }
    }

    /** A site profile envelope for one tag, parsed; the tag itself checks the site's signature. */
    public static final class Profile {
        public final long id, generation, revision;
        public final int suite, role, power, interval, mode, rssi;
        public final byte[] key128, key256, envelope, bodyHash;
        public final String objectId;

        public Profile(byte[] envelope, Info info) throws GeneralSecurityException {
            // 92 bytes is the minimum: 27 fixed body bytes, the object id length byte and the
            // 64-byte signature, which is not checked here.
            if (envelope == null || envelope.length < 28 + 64 || envelope[0] != 1)
                throw new IllegalArgumentException("Некорректный профиль сайта");
            // The last 64 bytes are the site's signature; everything before them is the body.
            int bodyLength = envelope.length - 64;
            suite = envelope[1] & 0xff; role = envelope[2] & 0xff; mode = envelope[3] & 0xff;
            id = u32(envelope, 4); generation = u32(envelope, 8); revision = u32(envelope, 12);
            // The interval is read little-endian; power and RSSI keep the byte's sign.
            interval = (envelope[16] & 0xff) | (envelope[17] & 0xff) << 8; power = envelope[18]; rssi = envelope[19];
            // Bytes 20..25 must equal the factory number from this tag's INFO, so an envelope
            // issued for another tag is refused before it is written.
            if (!Arrays.equals(Arrays.copyOfRange(envelope, 20, 26), info.factory))
                throw new IllegalArgumentException("Профиль сайта выписан для другой метки");
            int keyLength = envelope[26] & 0xff, objectAt = 27 + keyLength;
            // Example: suite 1 with object id "S1" gives keyLength 16 and objectAt 43, so the body
            // must be 43 + 1 + 2 = 46 bytes and the envelope 110. Suites above 2 map to -1, which
            // no length byte equals. The objectAt >= bodyLength test comes first, so the length
            // byte is never read from the signature.
            if (keyLength != (suite == 0 ? 0 : suite == 1 ? 16 : suite == 2 ? 32 : -1) || objectAt >= bodyLength
                    || objectAt + 1 + (envelope[objectAt] & 0xff) != bodyLength)
                throw new IllegalArgumentException("Некорректный радиоключ или ID объекта в профиле");
            // Id and role must be non-zero, mode 0..2, interval 100..10000 ms and RSSI -127..-1
            // dBm.
            if (id == 0 || role == 0 || mode > 2 || interval < 100 || interval > 10_000 || rssi < -127 || rssi > -1)
                throw new IllegalArgumentException("Некорректные радиопараметры профиля");
            // For suites 1 and 2 exactly one of key128 and key256 is set; for suite 0 both are
            // null.
            key128 = suite == 1 ? Arrays.copyOfRange(envelope, 27, objectAt) : null;
            key256 = suite == 2 ? Arrays.copyOfRange(envelope, 27, objectAt) : null;
            objectId = new String(envelope, objectAt + 1, envelope[objectAt] & 0xff, StandardCharsets.UTF_8);
            // A copy is kept, so the bytes later written match the bytes that were checked and
            // hashed.
            this.envelope = envelope.clone();
            // Only the body is hashed, not the signature, which is the hash the PROFILE read-back
            // reports.
            bodyHash = MessageDigest.getInstance("SHA-256").digest(Arrays.copyOf(envelope, bodyLength));
        }

        /** The PROFILE read-back must say "applied" and name this profile's body. */
        public void verifyApplied(byte[] value) {
            // 33 bytes: the applied flag, then the 32-byte hash; a read of 0 with a zero hash
            // means nothing is applied.
            if (value == null || value.length != 33 || value[0] != 1
                    || !MessageDigest.isEqual(Arrays.copyOfRange(value, 1, 33), bodyHash))
                throw new IllegalStateException("Метка не подтвердила сохранение профиля");
        }
    }

    private static long u32(byte[] d, int p) {
        // Example: bytes 01 00 00 80 give 0x80000001 = 2147483649; masking with 0xffL stops the
        // high byte from sign-extending.
        return (d[p] & 0xffL) | (d[p + 1] & 0xffL) << 8 | (d[p + 2] & 0xffL) << 16 | (d[p + 3] & 0xffL) << 24;
    }

    private static PublicKey publicKey(byte[] point) throws GeneralSecurityException {
        // 65 bytes led by 4 is the uncompressed form: x at 1..32 and y at 33..64.
        if (point == null || point.length != 65 || point[0] != 4) throw new IllegalArgumentException("Некорректный открытый ключ метки");
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        // BigInteger(1, …) reads each coordinate as an unsigned big-endian number.
        ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(point, 1, 33)), new BigInteger(1, Arrays.copyOfRange(point, 33, 65)));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, parameters.getParameterSpec(ECParameterSpec.class)));
    }

    /** ECDSA signatures travel as r and s of 32 bytes each; the platform verifies DER. */
    private static byte[] rawToDer(byte[] value, int offset) {
        // toByteArray gives the minimal two's-complement form: a value with its top bit set gains
        // a leading 0 (33 bytes), and leading zero bytes are dropped, which is what a DER INTEGER
        // needs.
        byte[] r = new BigInteger(1, Arrays.copyOfRange(value, offset, offset + 32)).toByteArray();
        byte[] s = new BigInteger(1, Arrays.copyOfRange(value, offset + 32, offset + 64)).toByteArray();
        byte[] der = new byte[6 + r.length + s.length];
        // Every length fits in one byte, at most 4 + 33 + 33 = 70. Example: a 33-byte r and a
        // 32-byte s give a 71-byte result with der[1] = 69.
        der[0] = 0x30; der[1] = (byte) (4 + r.length + s.length);
        der[2] = 0x02; der[3] = (byte) r.length; System.arraycopy(r, 0, der, 4, r.length);
        der[4 + r.length] = 0x02; der[5 + r.length] = (byte) s.length; System.arraycopy(s, 0, der, 6 + r.length, s.length);
        return der;
    }
}
