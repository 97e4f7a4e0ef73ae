/*
 * Holds one RSSI calibration run for a tag: a snapshot of its configuration, the expected radio
 * address and secure identity, and the collected samples. Discovery, plain and secure packet
 * handlers filter each received packet and report it as ignored, as accepted, or as a sign that
 * the tag has changed. Accepted readings go into measurements. Once an estimate is stable and the
 * live configuration still matches the snapshot, calibrated produces that configuration with the
 * new reference RSSI.
 */
package ru.tornezo.tagconfig;

import java.util.Arrays;

import ru.tornezo.radio.SecureTagCodec;

final class CalibrationJob {
    static final long RADIO_WAIT_MS = 15_000L;
    enum Sample { Ignored, Accepted, Changed }
    enum Phase { Preparing, WaitingForRadio, Measuring, Reconnecting, Saving }
    final TagProtocol.Configuration snapshot;
    final String address;
    final SecureTagCodec.Info identity;
    final long requestedAt;
    SignalMath.Calibration measurements;
    SignalMath.Estimate estimate;
    /**
     * A job starts in Measuring; waitingForRadio builds a copy in WaitingForRadio whose first
     * accepted sample restarts the measurement window.
     */
    Phase phase = Phase.Measuring;

    CalibrationJob(TagProtocol.Configuration snapshot, long requestedAt) {
        // With a null identity, collecting is always false, so every packet handler returns
        // Ignored for jobs built this way.
        this(snapshot, requestedAt, "", null);
    }

    CalibrationJob(TagProtocol.Configuration snapshot, long requestedAt, String address, SecureTagCodec.Info identity) {
        this.snapshot = snapshot;
        this.address = address;
        this.identity = identity;
        this.requestedAt = requestedAt;
        measurements = new SignalMath.Calibration(requestedAt);
    }

    /**
     * Returns a new job rather than changing this one, so the estimate and collected samples are
     * dropped and measurements start at time.
     */
    CalibrationJob waitingForRadio(long time) {
        CalibrationJob job = new CalibrationJob(snapshot, time, address, identity);
        job.phase = Phase.WaitingForRadio;
        return job;
    }

    boolean sameIdentity(SecureTagCodec.Info info) {
        // A job without an identity matches any info, even null. Otherwise the id must equal the
        // snapshot's tagId, and every identity field and both byte arrays must equal the stored
        // ones.
        return identity == null || (info != null && info.managed() && info.id == snapshot.tagId
                && info.role == identity.role && info.suite == identity.suite
                && info.generation == identity.generation && info.revision == identity.revision
                && Arrays.equals(info.hardware, identity.hardware)
                && Arrays.equals(info.publicPoint, identity.publicPoint));
    }

    private boolean collecting(String sender) {
        return identity != null && address.equals(sender)
                && (phase == Phase.WaitingForRadio || phase == Phase.Measuring);
    }

    Sample discovery(String sender, byte[] service, int rssi, long time) {
        if (!collecting(sender) || !SecureTagCodec.isDiscovery(service)) return Sample.Ignored;
        // Byte 3 of the discovery payload is compared with the identity suite; a different id or
        // suite means the tag no longer presents the expected profile.
        if (SecureTagCodec.discoveryId(service) != snapshot.tagId
                || service[3] != identity.suite) return Sample.Changed;
        return add(rssi, time);
    }

    Sample plain(String sender, long packetId, Integer packetPower, int rssi, long time) {
        // Plain packets only count for identities with suite 0; other tags are sampled through
        // secure instead.
        if (!collecting(sender) || identity.suite != 0) return Sample.Ignored;
        if (packetId != snapshot.tagId || !matchesPacket(packetId, packetPower)) return Sample.Changed;
        return add(rssi, time);
    }

    Sample secure(String sender, SecureTagCodec.Packet packet, SecureTagCodec.Reference reference,
                  int rssi, long time) {
        if (!collecting(sender) || identity.suite == 0 || reference == null
                || !reference.publicKey.equals(identity.publicKey)) return Sample.Ignored;
        SecureTagCodec.Header header = packet.header;
        if (header.id != snapshot.tagId || header.suite != identity.suite
                || header.role != identity.role || header.generation != identity.generation
                || header.revision != identity.revision
                || !matchesPacket(header.id, packet.power)) return Sample.Changed;
        return add(rssi, time);
    }

    private Sample add(int rssi, long time) {
        // Samples taken before the job was requested are dropped. In WaitingForRadio, the first
        // valid sample replaces measurements, so the window begins at that sample's time rather
        // than at the request.
        if (!SignalMath.validRssi(rssi) || time < requestedAt) return Sample.Ignored;
        if (phase == Phase.WaitingForRadio) {
            measurements = new SignalMath.Calibration(time);
            phase = Phase.Measuring;
        }
        int before = measurements.samples();
        measurements.add(rssi, time);
        // Accepted only when Calibration.add actually kept the sample, judged by the sample count
        // growing.
        return measurements.samples() > before ? Sample.Accepted : Sample.Ignored;
    }

    boolean matchesPacket(long id, Integer power) {
        // An id of 0 or a null power acts as a wildcard, so id 0 with power equal to
        // snapshot.powerDbm matches.
        return (id == 0L || id == snapshot.tagId)
                && (power == null || power == snapshot.powerDbm);
    }

    boolean canSave(TagProtocol.Configuration current) {
        // Saving needs an extended, writable configuration whose values still equal the snapshot,
        // plus a stable estimate, so any settings change during measurement blocks it.
        return current != null && current.extended && current.writeEnabled
                && snapshot.sameValues(current) && estimate != null && estimate.stable();
    }

    TagProtocol.Configuration calibrated(TagProtocol.Configuration current) {
        if (!canSave(current))
            throw new IllegalStateException("Tag settings changed during calibration");
        return current.withRssi(estimate.reference);
    }
}
