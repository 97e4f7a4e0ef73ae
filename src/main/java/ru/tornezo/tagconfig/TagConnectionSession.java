/*
 * Drives one GATT connection through a fixed read sequence: firmware version, pairing, MTU,
 * allowed powers, radio settings, factory info and an optional battery status. It then hands the
 * results to Listener.ready, or reports a single failure through Listener.failed. The owner calls
 * start(), forwards GATT read and MTU callbacks to read(...) and mtu(...), and calls bonded() once
 * pairing finishes. Each entry point checks the current Step and ignores calls that arrive out of
 * order or come from another BluetoothGatt. A main-looper Handler holds one timeout at a time,
 * re-armed at each stage, and close() stops further progress and listener calls.
 */
package ru.tornezo.tagconfig;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ru.tornezo.radio.SecureTagCodec;

    /**
     * BLE-сессия чтения параметров метки: версия прошивки, сопряжение, MTU,
     * допустимые мощности, радиопараметры, заводская идентичность и АКБ.
     */
    final class TagConnectionSession {
        static final UUID DEVICE_INFO =
                UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
        static final UUID FIRMWARE =
                UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

        /**
         * Callbacks run on the thread that called into the session, except that the timeout
         * failure always runs on the main looper.
         */
        interface Listener {
            void status(String text);
            void firmware(String version);
            void needBond();
            void ready(TagProtocol.Configuration configuration, SecureTagCodec.Info info,
                       List<Integer> powers, byte[] batteryPayload, int mtu);
            void failed(String text);
        }

        private enum Step {
            NEW, FIRMWARE, BOND, MTU, POWERS, SETTINGS, INFO, BATTERY, DONE
        }

        private final BluetoothGatt gatt;
        private final Listener listener;
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Reads stage when the timeout fires, so the message names the stage that stalled.
         */
        private final Runnable timeout = () -> fail("Метка не ответила на этапе «" + this.stage
                + "». Повторите BLE-подключение; код сайта ещё не использован.");

        private Step step = Step.NEW;
        private String stage = "подключение";
        private final List<Integer> powers = new ArrayList<>();
        private TagProtocol.Configuration config;
        private SecureTagCodec.Info info;
        private final BluetoothGattService service;
        /**
         * 23 is the default BLE ATT MTU. It stays in use until negotiation or a known
         * pre-connection value replaces it.
         */
        private int mtu = 23;
        private boolean mtuKnown;
        private boolean closed;
        /**
         * Holds the characteristic whose read is outstanding. Callbacks for any other object are
         * not consumed.
         */
        private BluetoothGattCharacteristic pending;

        TagConnectionSession(BluetoothGatt gatt, Listener listener) {
            this.gatt = gatt;
            this.listener = listener;
            // The service may be null here; it is checked only after the firmware version has been
            // read.
            service = gatt.getService(TagProtocol.SERVICE);
        }

        void start() { start(0); }

        /** Известный до подключения MTU используется без повторного согласования. */
        void start(int preconnectionMtu) {
            if (closed || step != Step.NEW) return;
            // A value of at least 23 is taken as already negotiated, so bonded() skips requestMtu.
            // start() passes 0, which forces negotiation.
            if (preconnectionMtu >= 23) { mtu = preconnectionMtu; mtuKnown = true; }
            BluetoothGattService deviceInfo = gatt.getService(DEVICE_INFO);
            // A missing Device Information service makes the private read fail with a
            // missing-characteristic message.
            read(Step.FIRMWARE, deviceInfo == null ? null : deviceInfo.getCharacteristic(FIRMWARE),
                    "чтение версии прошивки");
        }

        /** Вызывается после завершения сопряжения. */
        void bonded() {
            // Valid only after the firmware step has asked for pairing; a repeated call does
            // nothing.
            if (closed || step != Step.BOND) return;
            step = Step.MTU;
            stage = "согласование BLE MTU";
            listener.status("Сопряжение готово. Подготавливаю чтение параметров…");
            // Тайм-аут на согласование MTU.
            arm(30_000L);
            // With a known MTU the callback is invoked directly, so the POWERS read starts inside
            // this call.
            if (mtuKnown) mtu(gatt, mtu, BluetoothGatt.GATT_SUCCESS); else
                try {
                    if (!gatt.requestMtu(247)) fail("Не удалось начать согласование BLE MTU. Повторите подключение.");
                } catch (RuntimeException e) { fail(e.getMessage()); }
        }

        void mtu(BluetoothGatt source, int value, int status) {
            if (closed || source != gatt || step != Step.MTU) return;
            if (status != BluetoothGatt.GATT_SUCCESS || value < 23) {
                fail("Не удалось согласовать BLE MTU: " + status);
                return;
            }
            mtu = value;
            read(Step.POWERS, service.getCharacteristic(TagProtocol.POWERS), "чтение допустимых мощностей");
        }

        boolean read(BluetoothGatt source, BluetoothGattCharacteristic characteristic,
                     byte[] payload, int status) {
            // Returns false for callbacks that belong elsewhere, so the caller can route them. The
            // characteristic is compared by object identity.
            if (closed || source != gatt || pending == null || characteristic != pending) return false;
            // Clearing pending and the timeout first means a second callback for the same read is
            // ignored.
            pending = null;
            handler.removeCallbacks(timeout);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                // The battery read is optional, so an error status finishes the session with a
                // null battery payload.
                if (step == Step.BATTERY) complete(null);
                else fail("Ошибка BLE на этапе «" + stage + "»: " + status
                        + ". Код сайта ещё не использован.");
                return true;
            }
            try {
                switch (step) {
                    case FIRMWARE:
                        String version = payload == null ? "" : new String(payload, StandardCharsets.UTF_8);
                        // Accepts up to 63 bytes shaped like 3.0.0 or 3.0.0-rc.1.
                        if (payload == null || payload.length > 63 || !version.matches(
                                "[0-9]+\\.[0-9]+\\.[0-9]+(?:[-+][A-Za-z0-9.-]+)?")) {
                            throw new IllegalArgumentException("Некорректная версия прошивки");
                        }
                        // The version is reported before the service check, so it is shown even
                        // when the tag is then rejected.
                        listener.firmware(version);
                        if (service == null
                                || service.getCharacteristic(TagProtocol.SETTINGS) == null
                                || service.getCharacteristic(TagProtocol.POWERS) == null
                                || service.getCharacteristic(SecureTagCodec.INFO) == null
                                || service.getCharacteristic(SecureTagCodec.PROOF) == null
                                || service.getCharacteristic(SecureTagCodec.PROFILE) == null) {
                            fail("BLE-сервисы неполные. Нужна прошивка ESP 3.0.0 или новее. "
                                    + "Если она уже установлена, удалите сопряжение метки в Android и подключитесь заново.");
                            return true;
                        }
                        step = Step.BOND;
                        stage = "сопряжение и PIN";
                        // Pairing may need PIN entry, so this stage gets 120 seconds instead of
                        // 30.
                        arm(120_000L);
                        listener.needBond();
                        break;
                    case POWERS:
                        // Each byte is one signed power value, and the list must have 1 to 32
                        // entries.
                        if (payload == null || payload.length == 0 || payload.length > 32)
                            throw new IllegalArgumentException("Некорректный список мощностей");
                        // Drops duplicates and keeps first-seen order: bytes -12, 0, 0, 4 give
                        // [-12, 0, 4].
                        for (byte power : payload) if (!powers.contains((int) power)) powers.add((int) power);
                        read(Step.SETTINGS, service.getCharacteristic(TagProtocol.SETTINGS),
                                "чтение радиопараметров");
                        break;
                    case SETTINGS:
                        config = TagProtocol.decode(payload, true);
                        // The configured power must be one of the allowed values read in the
                        // previous step.
                        if (config == null || !powers.contains(config.powerDbm)) {
                            throw new IllegalArgumentException("Некорректные радиопараметры метки");
                        }
                        read(Step.INFO, service.getCharacteristic(SecureTagCodec.INFO),
                                "чтение заводской идентичности");
                        break;
                    case INFO:
                        info = new SecureTagCodec.Info(payload);
                        // Флаг 0x10: прошивка поддерживает назначение STOP-/TR-.
                        if ((info.flags & 0x10) == 0) {
                            throw new IllegalArgumentException(
                                    "Для назначения STOP-/TR- нужна прошивка ESP 3.0.0 или новее");
                        }
                        BluetoothGattCharacteristic battery =
                                service.getCharacteristic(TagProtocol.STATUS);
                        // Firmware without the status characteristic still completes, with no
                        // battery data.
                        if (battery == null) complete(null);
                        else read(Step.BATTERY, battery, "чтение АКБ");
                        break;
                    case BATTERY:
                        complete(payload == null ? null : payload.clone());
                        break;
                    default:
                        return false;
                }
            } catch (Exception e) {
                // Any exception from decoding or validation, including those thrown above, ends
                // the session here with its message.
                fail("Не удалось завершить BLE-подключение: " + e.getMessage());
            }
            return true;
        }

        private void read(Step next, BluetoothGattCharacteristic characteristic, String text) {
            if (closed) return;
            // Step and stage are set before the null check so that the timeout and error texts
            // name this stage.
            step = next;
            stage = text;
            if (characteristic == null) {
                fail("Нет BLE-характеристики: " + text
                        + ". Переподключите метку; после обновления прошивки может потребоваться "
                        + "удалить старое сопряжение в Android.");
                return;
            }
            pending = characteristic;
            listener.status("Подключено по BLE: " + text + "…");
            arm(30_000L);
            try {
                if (!gatt.readCharacteristic(characteristic)) {
                    // A battery read that cannot start also completes, without battery data.
                    if (next == Step.BATTERY) complete(null);
                    else fail("Не удалось начать BLE-чтение: " + text + ". Повторите подключение.");
                }
            } catch (RuntimeException e) {
                fail(e.getMessage());
            }
        }

        private void complete(byte[] battery) {
            // Closing first cancels the timeout and turns later callbacks into no-ops before ready
            // runs. The powers list is passed on as a copy.
            close();
            listener.ready(config, info, new ArrayList<>(powers), battery, mtu);
        }

        private void arm(long milliseconds) {
            // Only one timeout is ever pending, because each call replaces the previous deadline.
            handler.removeCallbacks(timeout);
            handler.postDelayed(timeout, milliseconds);
        }

        private void fail(String text) {
            // Only the first failure is reported. A null message, such as one from an exception
            // without text, is replaced by a generic one.
            if (closed) return;
            close();
            listener.failed(text == null ? "BLE-подключение не завершено" : text);
        }

        void close() {
            // Calling close() more than once has no extra effect. It does not call the listener or
            // touch the GATT connection.
            closed = true;
            step = Step.DONE;
            pending = null;
            handler.removeCallbacks(timeout);
        }
    }
