/*
 * Holds the current identity, route, one-metre reference, transmit power and signal history of one
 * observed tag. configure() merges these from saved settings and observe() from received packets.
 * Changes of identity or power clear whatever no longer applies, and each accepted RSSI goes into
 * a SignalMath.Window with a millisecond timestamp.
 */
package ru.tornezo.tagconfig;

    class TagObservation {
        long id; int route; boolean modern;
        Integer reference; Integer advertisingPower;
        SignalMath.Window signal = new SignalMath.Window();
        int rssi; long lastTimestampNanos;
        void configure(TagProtocol.Configuration saved) {
            // Extended settings identify the tag by tagId, and older settings by vehicleId.
            long savedId = saved.extended ? saved.tagId : saved.vehicleId;
            if (id != savedId || modern != saved.extended
                    || (advertisingPower != null && advertisingPower != saved.powerDbm)) {
                // Samples from a different tag, format or power would skew the smoothed level, so
                // the window restarts.
                signal = new SignalMath.Window();
            }
            id = savedId; modern = saved.extended;
            route = saved.routeId;
            reference = modern ? saved.rssiAtOneMeter : null;
            advertisingPower = modern ? saved.powerDbm : null;
        }
        void observe(long packetId, int packetRoute, boolean packetModern, int rssi,
                     long timestampNanos, Integer packetReference,
                     Integer packetAdvertisingPower,
                     TagProtocol.Configuration candidate) {
            // Packets must arrive with strictly increasing timestamps; because the field starts at
            // 0, a first packet stamped 0 or earlier is dropped.
            if (timestampNanos <= lastTimestampNanos) return;
            // При смене расширенного идентификатора прежняя калибровка и история сигнала
            // сбрасываются; метка без расширенного пакета получает идентификатор из
            // сохранённых параметров.
            if (packetModern && modern && id != packetId) {
                reference = null; advertisingPower = null; signal = new SignalMath.Window();
            }
            // A legacy packet never overwrites the identity or route of a tag already known as
            // extended.
            if (packetModern || !modern) { id = packetId; route = packetRoute; modern = packetModern; }
            if (!packetModern && !modern && candidate != null && candidate.extended) {
                id = candidate.tagId; modern = true;
            }
            // При смене мощности передачи прежний RSSI на 1 м больше не годится.
            if (packetAdvertisingPower != null && advertisingPower != null
                    && !packetAdvertisingPower.equals(advertisingPower)) reference = null;
            if (packetAdvertisingPower != null) advertisingPower = packetAdvertisingPower;
            if (packetReference != null) reference = packetReference;
            // Falls back to the saved one-metre RSSI only for the same tag id, and only when the
            // packet's power is unknown or matches the saved power.
            if (reference == null && candidate != null && candidate.extended
                    && candidate.tagId == id && (packetAdvertisingPower == null
                    || packetAdvertisingPower == candidate.powerDbm)) {
                reference = candidate.rssiAtOneMeter;
            }
            this.rssi = rssi; lastTimestampNanos = timestampNanos;
            // Nanoseconds are converted to milliseconds to match the window's one-second buckets.
            signal.add(rssi, timestampNanos / 1_000_000L);
        }
    }
