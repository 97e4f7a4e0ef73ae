/*
 * Plain JUnit tests, without Robolectric, of the rules the jobs rely on: radio settings encoding,
 * signal smoothing and distance, calibration sampling, tag observations, and the Secure formats.
 * The Secure tests build their own EC keys and byte layouts (INFO, proof, profile body, frame), so
 * they check the codec against an independent writer rather than against itself.
 */
package ru.tornezo.tagconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

import org.junit.Test;

import ru.tornezo.radio.SecureTagCodec;

/** The rules the jobs rest on: radio settings, signal statistics, calibration samples, the Secure formats. */
public class RulesTest {
    /**
     * Six-byte factory id used in INFO at offset 16, in the profile body at offset 20, and in the
     * proof's signed data.
     */
    private static final byte[] FACTORY = {1, 2, 3, 4, 5, 6};

    @Test
    public void settingsRoundTripAndRejectOutOfRange() {
        // A full settings record must encode and decode back to the same values.
        TagProtocol.Configuration config = new TagProtocol.Configuration(true, true, 71001, 0, 0, 250, -4, 2, -61, 0);
        TagProtocol.Configuration read = TagProtocol.decode(TagProtocol.encode(config), true);
        assertTrue(config.sameValues(read));
        byte[] data = TagProtocol.encode(config);
        // Overwriting bytes 6 and 7 gives a value decode rejects, and an 11-byte copy is also
        // refused. Both return null rather than throwing.
        data[6] = 99; data[7] = 0;
        assertNull(TagProtocol.decode(data, true));
        assertNull(TagProtocol.decode(Arrays.copyOf(data, 11), true));
        // encode, unlike decode, throws on an out-of-range value such as a one-metre RSSI of 0.
        assertThrows(IllegalArgumentException.class, () -> TagProtocol.encode(config.withRssi(0)));
        // The 8-byte legacy record yields tag id 42 from bytes 2 and 3 (low byte first) and comes
        // out with the default -59 at one metre.
        TagProtocol.Configuration legacy = TagProtocol.decode(new byte[]{1, 0, 42, 0, 7, 0, (byte) 0xf4, 1}, false);
        assertEquals(42, legacy.tagId);
        assertEquals(-59, legacy.rssiAtOneMeter);
        byte[] beacon = Arrays.copyOf(TagProtocol.IBEACON_PREFIX, 23);
        // Bytes 20 and 21 form the beacon id high byte first: 1 × 256 + 2 = 258. Byte 22 is read
        // as a signed measured power, -59.
        beacon[20] = 1; beacon[21] = 2; beacon[22] = -59;
        assertEquals(258, TagProtocol.iBeaconId(beacon));
        assertEquals(Integer.valueOf(-59), TagProtocol.iBeaconMeasuredPower(beacon));
    }

    @Test
    public void calibrationNeedsTenSecondsAndTrimsOutliers() {
        // Nine samples a second apart span only 8 s, so finish() gives no estimate.
        SignalMath.Calibration short9 = new SignalMath.Calibration(0);
        for (int s = 0; s < 9; s++) short9.add(-60, s * 1000L);
        assertNull(short9.finish());
        SignalMath.Calibration calibration = new SignalMath.Calibration(0);
        // Twenty samples over 0 to 19 s: two at -30, two at -90, and sixteen at -60. The estimate
        // is -60 over 20 s, and the extra sample at 30 s does not raise the seconds.
        for (int s = 0; s < 20; s++) calibration.add(s < 2 ? -30 : s >= 18 ? -90 : -60, s * 1000L);
        calibration.add(-10, 30_000L);
        SignalMath.Estimate estimate = calibration.finish();
        assertEquals(-60, estimate.reference);
        assertEquals(20, estimate.seconds);
        assertFalse(estimate.stable());
    }

    @Test
    public void windowTakesMedianWhileFresh() {
        SignalMath.Window window = new SignalMath.Window();
        // The -50 sample is stamped 2500 but added after the one at 3000.
        window.add(-60, 1_000); window.add(-90, 2_000); window.add(-62, 3_000);
        window.add(-50, 2_500);
        assertEquals(-62d, window.smoothed(3_000), 0);
        // Once the newest sample is older than FRESH_MS, smoothed() gives NaN instead of a stale
        // value.
        assertTrue(Double.isNaN(window.smoothed(3_000 + SignalMath.FRESH_MS + 1)));
        // A signal 20 dB below the one-metre reference gives 10 m, as with 10^(20/20). A reference
        // of 0 gives NaN.
        assertEquals(10d, SignalMath.distance(-79, -59), 1e-9);
        assertTrue(Double.isNaN(SignalMath.distance(-79, 0)));
    }

    @Test
    public void observationDropsReferenceWhenPowerChanges() {
        TagObservation tag = new TagObservation();
        // The first observation carries a one-metre reference of -59 and power -4.
        tag.observe(5001, 0, true, -60, 1_000_000L, -59, -4, null);
        assertEquals(Integer.valueOf(-59), tag.reference);
        // This observation is stamped earlier than the first one, and rssi stays -60, so it is not
        // applied.
        tag.observe(5001, 0, true, -61, 500_000L, null, 0, null);
        assertEquals(-60, tag.rssi);
        // A later observation with power 0 instead of -4 drops the stored reference.
        tag.observe(5001, 0, true, -61, 2_000_000L, null, 0, null);
        assertNull(tag.reference);
        // A legacy observation with id 42 does not replace the Secure id 5001 already held.
        tag.observe(42, 7, false, -61, 3_000_000L, null, null, null);
        assertEquals(5001, tag.id);
    }

    @Test
    public void calibrationJobSortsSamples() throws Exception {
        KeyPair keys = keys();
        SecureTagCodec.Info info = new SecureTagCodec.Info(info(keys, 2, 0, 5001));
        TagProtocol.Configuration config = new TagProtocol.Configuration(true, true, 5001, 0, 0, 250, -4, 0, -59, 0);
        // The job starts at 1000 for address "AA" and waits for the radio from 2000, so earlier
        // samples or samples from other addresses are ignored.
        CalibrationJob job = new CalibrationJob(config, 1_000, "AA", info).waitingForRadio(2_000);
        assertEquals(CalibrationJob.Sample.Ignored, job.plain("BB", 5001, -4, -60, 3_000));
        assertEquals(CalibrationJob.Sample.Ignored, job.plain("AA", 5001, -4, -60, 1_500));
        // A sample at a power other than the configured -4 reports Changed rather than being
        // measured.
        assertEquals(CalibrationJob.Sample.Changed, job.plain("AA", 5001, 0, -60, 3_000));
        assertEquals(CalibrationJob.Sample.Accepted, job.plain("AA", 5001, -4, -60, 3_000));
        // Measurement starts at the first accepted sample, 3000, not at the wait start.
        assertEquals(3_000, job.measurements.startedAt);
        // Info carrying another public key is a different identity, even with the same role, suite
        // and id.
        assertFalse(job.sameIdentity(new SecureTagCodec.Info(info(keys(), 2, 0, 5001))));
        assertFalse(job.canSave(config));
    }

    @Test
    public void proofMustCoverChallengeAndProfile() throws Exception {
        KeyPair keys = keys();
        SecureTagCodec.Info info = new SecureTagCodec.Info(info(keys, 0, 0, 0));
        byte[] challenge = SecureTagCodec.challenge(), empty = new byte[32];
        // The proof is signed over the challenge and a 32-byte profile hash.
        byte[] proof = proof(keys, challenge, empty);
        // The same proof passes with null and with the hash it was signed over.
        info.verifyProof(proof, challenge, null);
        info.verifyProof(proof, challenge, empty);
        byte[] other = empty.clone();
        other[0] = 1;
        // Changing one hash byte, using a new challenge, altering byte 32 of the proof, or
        // checking against another key each throws GeneralSecurityException.
        assertThrows(GeneralSecurityException.class, () -> info.verifyProof(proof, challenge, other));
        assertThrows(GeneralSecurityException.class, () -> info.verifyProof(proof, SecureTagCodec.challenge(), null));
        byte[] forged = proof.clone();
        forged[32] = 1;
        assertThrows(GeneralSecurityException.class, () -> info.verifyProof(forged, challenge, null));
        assertThrows(GeneralSecurityException.class, () -> new SecureTagCodec.Info(info(keys(), 0, 0, 0)).verifyProof(proof, challenge, null));
    }

    @Test
    public void profileBelongsToOneTagAndFramesToOneProfile() throws Exception {
        KeyPair keys = keys();
        SecureTagCodec.Info info = new SecureTagCodec.Info(info(keys, 0, 0, 0));
        // Profile body: 28 header bytes, a 16-byte field, then the 9-byte object id. Another 64
        // bytes are appended when the profile is built.
        byte[] body = new byte[28 + 16 + 9];
        // Bytes 4 and 5 hold 0x59 and 0x15 low byte first, so the profile id is 0x1559 = 5465.
        body[0] = 1; body[1] = 1; body[2] = 1; body[4] = 0x59; body[5] = 0x15; body[8] = 1; body[12] = 1;
        body[16] = (byte) 250; body[18] = -4; body[19] = -59;
        System.arraycopy(FACTORY, 0, body, 20, 6);
        // Byte 43 gives the object id length, 9, and the text starts at byte 44.
        body[26] = 16; body[43] = 9;
        System.arraycopy("STOP-1001".getBytes(StandardCharsets.UTF_8), 0, body, 44, 9);
        SecureTagCodec.Profile profile = new SecureTagCodec.Profile(Arrays.copyOf(body, body.length + 64), info);
        assertEquals(5465, profile.id);
        assertEquals("STOP-1001", profile.objectId);
        assertThrows(IllegalStateException.class, () -> profile.verifyApplied(new byte[33]));
        // Changing the first factory byte makes the profile disagree with the INFO it is checked
        // against, so construction throws.
        body[20] = 9;
        assertThrows(IllegalArgumentException.class, () -> new SecureTagCodec.Profile(Arrays.copyOf(body, body.length + 64), info));
        SecureTagCodec.Reference reference = new SecureTagCodec.Reference(5465, 1, 1, 1, 2, info.publicPoint, new byte[16]);
        byte[] frame = new byte[49];
        // The frame header repeats the profile's leading bytes after a 0x5E marker, and header()
        // parses it.
        frame[0] = 0x5E; frame[1] = 1; frame[2] = 1; frame[3] = 1; frame[4] = 0x59; frame[5] = 0x15; frame[8] = 1; frame[12] = 1;
        assertNotNull(SecureTagCodec.header(frame));
        // With byte 12 at 1, decode throws IllegalArgumentException. At 2 it throws
        // GeneralSecurityException instead.
        assertThrows(IllegalArgumentException.class, () -> SecureTagCodec.decode(frame, reference));
        frame[12] = 2;
        assertThrows(GeneralSecurityException.class, () -> SecureTagCodec.decode(frame, reference));
        // hex and unhex must round-trip the 65-byte public point.
        assertArrayEquals(info.publicPoint, SecureTagCodec.unhex(SecureTagCodec.hex(info.publicPoint)));
    }

    private static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    /** INFO as SecureTagCodec documents it, written here independently of the codec. */
    private static byte[] info(KeyPair keys, int role, int suite, long id) {
        byte[] value = new byte[96];
        value[0] = 1; value[1] = 0x30; value[2] = (byte) role; value[3] = (byte) suite;
        for (int i = 0; i < 4; i++) value[4 + i] = (byte) (id >> (8 * i));
        System.arraycopy(FACTORY, 0, value, 16, 6);
        ECPublicKey key = (ECPublicKey) keys.getPublic();
        value[30] = 4;
        put32(key.getW().getAffineX(), value, 31);
        put32(key.getW().getAffineY(), value, 63);
        return value;
    }

    private static void put32(BigInteger number, byte[] target, int offset) {
        // toByteArray may add a leading zero sign byte (33 bytes) or be shorter than 32. Only the
        // low 32 bytes are kept, right-aligned. For example, a 31-byte X lands at offset + 1, and
        // the zero left at offset comes from the new array.
        byte[] bytes = number.toByteArray();
        int length = Math.min(32, bytes.length);
        System.arraycopy(bytes, bytes.length - length, target, offset + 32 - length, length);
    }

    private static byte[] proof(KeyPair keys, byte[] challenge, byte[] profileHash) throws Exception {
        // The P1363 format gives a fixed 64-byte r‖s signature that fits bytes 64 to 127 of the
        // proof.
        Signature signer = Signature.getInstance("SHA256withECDSAinP1363Format");
        signer.initSign(keys.getPrivate());
        byte[] value = new byte[128];
        System.arraycopy(challenge, 0, value, 0, 32);
        System.arraycopy(profileHash, 0, value, 32, 32);
        // The signed data is "TGP1", the factory id, then the challenge and hash in the proof's
        // first 64 bytes.
        signer.update("TGP1".getBytes(StandardCharsets.US_ASCII));
        signer.update(FACTORY);
        signer.update(value, 0, 64);
        System.arraycopy(signer.sign(), 0, value, 64, 64);
        return value;
    }
}
