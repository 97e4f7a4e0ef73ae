/*
 * Runs one secure BLE enrollment of a tag as a step machine. It negotiates the MTU, reads the
 * tag's info, writes a random challenge and reads back a proof, then sends both to the
 * provisioning server on a background executor to claim, bind or calibrate. It writes the returned
 * signed profile, reads back the profile and the radio settings, and reports a second proof tied
 * to the profile hash to the server. The owner must forward the GATT MTU, read and write callbacks
 * to mtu, read and written; each one acts only when the gatt and the current step match. One
 * timeout is rearmed for each pending operation, and fail or close ends the session so that late
 * callbacks and posted results are dropped.
 */
package ru.tornezo.tagconfig;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import ru.tornezo.provision.ProvisioningClient;
import ru.tornezo.radio.SecureTagCodec;

/** Один защищённый BLE-сеанс привязки метки, записи профиля и подтверждения. */
final class SecureEnrollmentSession {
    /**
     * failed is reported at most once because fail closes the session first; applied comes only
     * after the server accepted the confirmation proof.
     */
    interface Listener { void status(String value); void applied(SecureTagCodec.Profile profile, SecureTagCodec.Info info); void failed(String value); }
    private final Context context;
    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic infoCharacteristic, proofCharacteristic, profileCharacteristic, radioCharacteristic;
    private final String slot, code;
    private final List<Integer> powers;
    private final CalibrationJob calibration;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the server calls in order, off the thread that delivers BLE callbacks.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * The message warns that the profile may already be on the tag, because a timeout can fire
     * after the profile write.
     */
    private final Runnable timeout = () -> fail("Нет подтверждения операции. Профиль мог быть записан: подключитесь и повторите обновление с сайта.");
    /**
     * Steps run in declared order; DONE is set only by close, so no callback matches after that.
     */
    private enum Step { MTU, INFO, BIND_WRITE, BIND_READ, NETWORK, PROFILE_WRITE, PROFILE_READ, RADIO_READ, CONFIRM_WRITE, CONFIRM_READ, CONFIRM_NETWORK, DONE }
    private Step step = Step.MTU;
    /**
     * The raw info bytes are kept to send to the server; challenge is replaced by a fresh one for
     * the confirmation proof.
     */
    private byte[] infoBytes, challenge;
    private SecureTagCodec.Info info;
    private SecureTagCodec.Profile profile;
    private boolean closed;

    /**
     * Without calibration, the server call is a claim when code is non-null and a bind otherwise.
     */
    SecureEnrollmentSession(Context context, BluetoothGatt gatt, String slot, String code, List<Integer> powers, Listener listener) { this(context, gatt, slot, code, powers, listener, null); }
    /**
     * powers is copied, so later changes to the caller's list do not affect the check of the
     * profile power.
     */
    SecureEnrollmentSession(Context context, BluetoothGatt gatt, String slot, String code, List<Integer> powers, Listener listener, CalibrationJob calibration) { this.context = context.getApplicationContext(); this.gatt = gatt; this.slot = slot; this.code = code; this.powers = new ArrayList<>(powers); this.listener = listener; this.calibration = calibration;
        // Any characteristic may be null here; start rejects the session before any I/O in that
        // case.
        BluetoothGattService service = gatt.getService(TagProtocol.SERVICE); infoCharacteristic = service.getCharacteristic(SecureTagCodec.INFO); proofCharacteristic = service.getCharacteristic(SecureTagCodec.PROOF); profileCharacteristic = service.getCharacteristic(SecureTagCodec.PROFILE); radioCharacteristic = service.getCharacteristic(TagProtocol.SETTINGS);
    }

    void start() { start(0); }
    /**
     * An MTU of 23 or more is taken as already negotiated and used directly; otherwise 247 is
     * requested and mtu continues the flow when the callback arrives.
     */
    void start(int mtu) {
        if (infoCharacteristic == null || proofCharacteristic == null || profileCharacteristic == null || radioCharacteristic == null) { fail("Неполные BLE-сервисы: нужна прошивка ESP32-S3 3.0.0 или новее"); return; }
        listener.status("Подготовка защищённой BLE-записи…"); arm(30_000);
        if (mtu >= 23) mtu(gatt, mtu, BluetoothGatt.GATT_SUCCESS); else if (!gatt.requestMtu(247)) fail("Не удалось запросить MTU для профиля метки");
    }

    /**
     * The profile needs an MTU of at least 193; for example, a negotiated 185 fails. The step
     * guard keeps a repeated MTU callback from restarting the session.
     */
    @android.annotation.SuppressLint("MissingPermission") void mtu(BluetoothGatt source, int negotiated, int status) {
        if (closed || source != gatt || step != Step.MTU) return;
        if (status != BluetoothGatt.GATT_SUCCESS || negotiated < 193) fail("BLE MTU меньше 193: профиль с ID объекта не записан");
        else { step = Step.INFO; read(infoCharacteristic, "Читаю аппаратную идентичность метки…"); }
    }

    /**
     * Returns true when the read belongs to this session's current step, so the caller can route
     * other reads elsewhere; the proof characteristic is read in two different steps.
     */
    boolean read(BluetoothGatt source, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        if (closed || source != gatt) return false;
        boolean ours = (step == Step.INFO && characteristic == infoCharacteristic) || ((step == Step.BIND_READ || step == Step.CONFIRM_READ) && characteristic == proofCharacteristic)
                || (step == Step.PROFILE_READ && characteristic == profileCharacteristic) || (step == Step.RADIO_READ && characteristic == radioCharacteristic);
        if (!ours) return false;
        // The timeout is cleared here, and the next read, write or network stage arms a new one.
        main.removeCallbacks(timeout);
        if (status != BluetoothGatt.GATT_SUCCESS) { fail("Ошибка защищённого BLE-чтения: " + status); return true; }
        try {
            // The step moves to BIND_WRITE before the write starts, so the written callback finds
            // the matching step.
            if (step == Step.INFO) { infoBytes = value.clone(); info = new SecureTagCodec.Info(value); challenge = SecureTagCodec.challenge(); step = Step.BIND_WRITE;
                // Bit 0x10 of the info flags must be set. With calibration, the tag identity must
                // be unchanged and the estimate must exist and be stable.
                if ((info.flags & 0x10) == 0) fail("Для постоянного DEV- и назначения STOP-/TR- обновите прошивку метки до 3.0.0");
                else if (calibration != null && (!calibration.sameIdentity(info) || calibration.estimate == null || !calibration.estimate.stable())) fail("Метка или её назначение изменились. Калибровка не записана.");
                else write(proofCharacteristic, challenge, "Проверяю подпись физической метки…");
            } else if (step == Step.BIND_READ) {
                // With a null hash, the proof covers only the binding challenge; the confirmation
                // check later passes the profile body hash. A mismatch throws and ends in fail.
                info.verifyProof(value, challenge, null);
                // In the NETWORK step no GATT callback matches, so stray reads or writes are
                // ignored during the server call.
                JSONObject body = new JSONObject().put("info", Base64.getEncoder().encodeToString(infoBytes)).put("proof", Base64.getEncoder().encodeToString(value)).put("profile_format", 3).put("legacy_geotag", true); step = Step.NETWORK;
                listener.status("Получаю подписанный профиль с сайта…"); arm(45_000);
                network.execute(() -> {
                    try {
                        JSONObject reply;
                        if (calibration != null) {
                            TagProtocol.Configuration c = calibration.snapshot;
                            JSONObject measured = new JSONObject().put("tag_id", c.tagId).put("revision", info.revision).put("generation", info.generation)
                                    .put("power_dbm", c.powerDbm).put("interval_ms", c.intervalMs).put("beacon_mode", c.mode).put("radio_suite", info.suite).put("role", info.role);
                            // Calibration sends the measured settings and the estimated reference
                            // RSSI along with the info and proof.
                            reply = ProvisioningClient.calibrate(context, slot, body, measured, calibration.estimate.reference);
                        } else
                            reply = code == null ? ProvisioningClient.bindRadio(context, slot, body) : ProvisioningClient.claim(context, slot, code, "auto", body);
                        // The envelope is parsed against this tag's info. Its power must be in the
                        // supported list; for example, 8 dBm is rejected if powers is [-12, 0, 4].
                        SecureTagCodec.Profile verified = new SecureTagCodec.Profile(Base64.getDecoder().decode(reply.getJSONObject("radio").getString("envelope")), info);
                        if (!powers.contains(verified.power)) throw new IllegalArgumentException("Метка не поддерживает " + verified.power + " dBm. Исправьте профиль на сайте.");
                        // For calibration, every profile field must equal the snapshot or the tag
                        // info, and the RSSI must equal the estimated reference.
                        if (calibration != null && (verified.id != calibration.snapshot.tagId || verified.power != calibration.snapshot.powerDbm || verified.interval != calibration.snapshot.intervalMs
                                || verified.mode != calibration.snapshot.mode || verified.rssi != calibration.estimate.reference || verified.suite != info.suite
                                || verified.role != info.role || verified.generation != info.generation || !Objects.equals(verified.objectId, info.objectId)))
                            throw new IllegalStateException("Профиль сайта не подтвердил калибровку и неизменность остальных параметров");
                        // The result is applied on the main thread, and dropped if the session
                        // failed or timed out meanwhile.
                        main.post(() -> { if (closed) return; profile = verified; step = Step.PROFILE_WRITE;
                            write(profileCharacteristic, profile.envelope, "Записываю профиль: " + SecureTagCodec.roleName(profile.role) + " · " + SecureTagCodec.suiteName(profile.suite)); });
                    } catch (Exception e) { main.post(() -> fail(e.getMessage())); }
                });
            } else if (step == Step.PROFILE_READ) {
                // verifyApplied throws unless the stored profile bytes match; the radio settings
                // are then read to check the values actually in effect.
                profile.verifyApplied(value); step = Step.RADIO_READ; read(radioCharacteristic, "Проверяю фактически применённые радиопараметры…");
            } else if (step == Step.RADIO_READ) {
                // The settings must decode, report result 0, and match the profile's id, interval,
                // power, RSSI at one metre and mode.
                TagProtocol.Configuration applied = TagProtocol.decode(value, true);
                if (applied == null || applied.result != 0 || applied.tagId != profile.id || applied.intervalMs != profile.interval || applied.powerDbm != profile.power || applied.rssiAtOneMeter != profile.rssi || applied.mode != profile.mode)
                    throw new IllegalStateException("Чтение обратно не подтвердило параметры профиля");
                // A fresh challenge is used for the second proof, which then covers the applied
                // profile.
                challenge = SecureTagCodec.challenge(); step = Step.CONFIRM_WRITE; write(proofCharacteristic, challenge, "Запрашиваю подпись применённого профиля…");
            } else {
                // Only CONFIRM_READ reaches this branch. The proof must bind both the new
                // challenge and the profile body hash.
                info.verifyProof(value, challenge, profile.bodyHash); String proof = Base64.getEncoder().encodeToString(value);
                step = Step.CONFIRM_NETWORK; listener.status("Подтверждаю применение серверу…"); arm(45_000);
                network.execute(() -> {
                    // close runs before applied, so any later callback or the timeout finds the
                    // session closed.
                    try { ProvisioningClient.confirmRadio(context, slot, proof); main.post(() -> { if (closed) return; close(); listener.applied(profile, info); }); }
                    catch (Exception e) { main.post(() -> fail("Профиль записан, но подтверждение сайта не получено. Повторите обновление. " + e.getMessage())); }
                });
            }
        } catch (Exception e) { fail(e.getMessage()); }
        // A read that was ours returns true even when it ended in fail.
        return true;
    }

    /**
     * Each successful write advances to the read of the same characteristic; a write in any other
     * step is consumed with no action.
     */
    boolean written(BluetoothGatt source, BluetoothGattCharacteristic characteristic, int status) {
        if (closed || source != gatt || (characteristic != proofCharacteristic && characteristic != profileCharacteristic)) return false;
        if (status != BluetoothGatt.GATT_SUCCESS) { fail("Ошибка защищённой BLE-записи: " + status); return true; }
        if (step == Step.BIND_WRITE) { step = Step.BIND_READ; read(proofCharacteristic, "Читаю доказательство владения ключом…"); }
        else if (step == Step.PROFILE_WRITE) { step = Step.PROFILE_READ; read(profileCharacteristic, "Проверяю сохранение профиля…"); }
        else if (step == Step.CONFIRM_WRITE) { step = Step.CONFIRM_READ; read(proofCharacteristic, "Читаю подписанное подтверждение метки…"); }
        return true;
    }

    /**
     * The write arms a 30 s timeout; a runtime exception thrown by the call also ends the session.
     */
    @android.annotation.SuppressLint("MissingPermission") private void write(BluetoothGattCharacteristic characteristic, byte[] value, String message) {
        if (closed) return; listener.status(message); arm(30_000);
        // Any result but SUCCESS means the write was not queued.
        try { if (gatt.writeCharacteristic(characteristic, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) != BluetoothStatusCodes.SUCCESS) fail("Не удалось начать BLE-запись"); }
        catch (RuntimeException e) { fail(e.getMessage()); }
    }
    @android.annotation.SuppressLint("MissingPermission") private void read(BluetoothGattCharacteristic characteristic, String message) {
        if (closed) return; listener.status(message); arm(30_000);
        // false means the read was not started; the timeout already armed is then cancelled by
        // fail.
        try { if (!gatt.readCharacteristic(characteristic)) fail("Не удалось начать BLE-чтение"); }
        catch (RuntimeException e) { fail(e.getMessage()); }
    }
    /**
     * Removing the old timeout first keeps at most one timeout pending.
     */
    private void arm(long millis) { main.removeCallbacks(timeout); main.postDelayed(timeout, millis); }
    /**
     * A null message, such as from an exception with no text, becomes a generic failure text.
     */
    private void fail(String value) { if (closed) return; close(); listener.failed(value == null ? "Операция не подтверждена" : value); }
    /**
     * shutdown does not interrupt a running server call, but its posted result is dropped by the
     * closed checks. The gatt is not closed here.
     */
    void close() { closed = true; step = Step.DONE; main.removeCallbacks(timeout); network.shutdown(); }
}
