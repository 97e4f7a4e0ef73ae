/*
 * Turns raw RSSI readings into a smoothed level, a distance estimate and a calibrated one-metre
 * reference. Window keeps per-second average buckets for roughly the last five seconds and reports
 * their median while the latest sample is at most 15 seconds old. Calibration collects per-second
 * averages over a 30-second run, and finish() reduces them to an Estimate. Both classes share the
 * Bucket running average and the validRssi range check, and both expect millisecond timestamps
 * that do not go backwards.
 */
package ru.tornezo.tagconfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

    /** Правила RSSI для сглаживания сигнала и калибровки. */
    final class SignalMath {

        static final long FRESH_MS = 15_000L;
        static final long CALIBRATION_MS = 30_000L;
        static final int MIN_CALIBRATION_SECONDS = 10;
        static final double MAX_CALIBRATION_SPREAD_DB = 6.0;

        /**
         * Accepts -127 through -1 dBm inclusive, so zero and positive values are treated as
         * missing.
         */
        static boolean validRssi(int value) { return value >= -127 && value <= -1; }

        /**
         * Uses a log-distance model with exponent 2: reference -60 and rssi -80 give 10^(20/20) =
         * 10. The result is NaN when either input is out of range.
         */
        static double distance(double rssi, Integer reference) {
            if (reference == null || !validRssi(reference) || !Double.isFinite(rssi) || rssi < -127d
                    || rssi >= 0d) return Double.NaN;
            return Math.pow(10d, (reference - rssi) / 20d);
        }

        private static final class Bucket {
            double sum; int count;
            void add(int rssi) { sum += rssi; count++; }
            double average() { return sum / count; }
        }

        static final class Window {
            private final Map<Long, Bucket> buckets = new LinkedHashMap<>();
            private long lastAt = Long.MIN_VALUE;
            private int lastRssi;

            void add(int rssi, long at) {
                // Equal timestamps are accepted and merge into the same second. Older or negative
                // timestamps and invalid RSSI values are dropped silently.
                if (validRssi(rssi) && at >= 0 && at >= lastAt) {
                    lastAt = at; lastRssi = rssi;
                    buckets.computeIfAbsent(at / 1_000L, ignored -> new Bucket()).add(rssi);
                    // Prunes seconds that start more than 5 s before this sample: at 12 300 ms the
                    // cutoff is 7 300, so second 7 is removed and second 8 stays.
                    buckets.keySet().removeIf(second -> second * 1_000L < at - 5_000L);
                }
            }
            boolean fresh(long now) { return lastAt != Long.MIN_VALUE && now >= lastAt && now - lastAt <= FRESH_MS; }
            double smoothed(long now) {
                if (!fresh(now)) return Double.NaN;
                List<Double> seconds = new ArrayList<>();
                for (Map.Entry<Long, Bucket> entry : buckets.entrySet()) {
                    // Counts only seconds that start within 5 s of now, so buckets add() has not
                    // yet pruned are still skipped.
                    if (entry.getKey() * 1_000L >= now - 5_000L) seconds.add(entry.getValue().average());
                }
                // When the last sample is fresh but older than the 5-second window, the last raw
                // value is returned.
                if (seconds.isEmpty()) return lastRssi;
                Collections.sort(seconds);
                int middle = seconds.size() / 2;
                // Takes the median of the per-second averages: -80, -70, -65, -60 gives (-70 +
                // -65) / 2 = -67.5.
                return seconds.size() % 2 == 0
                        ? (seconds.get(middle - 1) + seconds.get(middle)) / 2d
                        : seconds.get(middle);
            }
        }

        static final class Estimate {
            final int reference; final double spread; final int samples; final int seconds;
            Estimate(int reference, double spread, int samples, int seconds) {
                this.reference = reference; this.spread = spread; this.samples = samples; this.seconds = seconds;
            }
            boolean stable() { return validRssi(reference) && spread <= MAX_CALIBRATION_SPREAD_DB; }
        }

        static final class Calibration {
            final long startedAt;
            private final Map<Long, Bucket> buckets = new LinkedHashMap<>();
            private long lastAt = Long.MIN_VALUE;
            private int samples;

            Calibration(long startedAt) { this.startedAt = startedAt; }
            void add(int rssi, long at) {
                // Counts only samples inside the 30-second run with strictly increasing
                // timestamps, so at most 30 one-second buckets can exist.
                if (!validRssi(rssi) || at < startedAt || at >= startedAt + CALIBRATION_MS
                        || at <= lastAt) return;
                lastAt = at; samples++;
                buckets.computeIfAbsent((at - startedAt) / 1_000L, ignored -> new Bucket()).add(rssi);
            }
            int samples() { return samples; }
            int secondsWithSignal() { return buckets.size(); }
            Estimate finish() {
                if (buckets.size() < MIN_CALIBRATION_SECONDS) return null;
                List<Double> values = new ArrayList<>();
                for (Bucket b : buckets.values()) values.add(b.average());
                Collections.sort(values);
                // Trims a tenth of the sorted seconds from each end: 10 to 19 seconds drop one per
                // side, and 30 seconds drop three.
                int trim = values.size() / 10;
                List<Double> center = values.subList(trim, values.size() - trim);
                double mean = 0d; for (double v : center) mean += v; mean /= center.size();
                double variance = 0d;
                // Measures the spread over all seconds, trimmed ones included, around the trimmed
                // mean.
                for (double v : values) { double d = v - mean; variance += d * d; }
                // Math.round rounds halves upward, so a mean of -60.5 becomes -60.
                return new Estimate((int) Math.round(mean), Math.sqrt(variance / values.size()), samples, buckets.size());
            }
        }
    }
