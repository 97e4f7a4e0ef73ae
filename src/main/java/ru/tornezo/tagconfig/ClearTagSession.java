/*
 * Drives one clearing run over an already connected GATT link. It negotiates the MTU, optionally
 * gets a release challenge from the provisioning server, writes the clear command, and confirms
 * that the tag reports an empty profile with unchanged hardware and public point. The tag then
 * signs the challenge. Each BLE and server stage advances step, and callbacks act only when they
 * match the current step and characteristic. Network calls run on a single worker thread and hand
 * results back through the main-thread handler. A timeout is re-armed for each stage, and the
 * first failure or completion closes the session so later callbacks are ignored.
 */
package ru.tornezo.tagconfig;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import ru.tornezo.provision.ProvisioningClient;
import ru.tornezo.radio.SecureTagCodec;

final class ClearTagSession {
    interface Listener {
        void status(String message);

        void failed(String message);

        void cleared(SecureTagCodec.Info info, boolean releasedOnServer);
    }

    /**
     * Stages in the order they run; NETWORK is used both before clearing and for the final server
     * release.
     */
    private enum Step { MTU, NETWORK, CLEAR_WRITE, CLEAR_READ, INFO, PROOF_WRITE, PROOF_READ, DONE }

    private final Context context;
    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic clear;
    private final BluetoothGattCharacteristic info;
    private final BluetoothGattCharacteristic proof;
    private final SecureTagCodec.Info original;
    private final String slot;
    private final boolean server;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Fires when a stage is not confirmed in time; the tag may already be cleared, so the message
     * asks to reconnect and repeat.
     */
    private final Runnable timeout = () -> fail(
            "Операция не подтверждена. Метка могла быть очищена; переподключитесь и повторите очистку для завершения отвязки.");
    private Step step = Step.MTU;
    /**
     * Set before CLEAR_WRITE. It holds 32 bytes from the server, or is generated locally when
     * there is no server binding or the server already released the tag; the tag signs it in the
     * proof step.
     */
    private byte[] challenge;
    private SecureTagCodec.Info clearedInfo;
    /**
     * True when the server reported the tag as already released, which skips finishRelease after
     * the proof.
     */
    private boolean alreadyReleased;
    private boolean closed;

    ClearTagSession(Context context, BluetoothGatt gatt, String slot,
                    SecureTagCodec.Info original, Listener listener) {
        this.context = context.getApplicationContext();
        this.gatt = gatt;
        this.slot = slot;
        this.original = original;
        this.listener = listener;
        // Whether this phone holds a server binding for slot; this decides if the server takes
        // part at all.
        server = ProvisioningClient.bound(context, slot);
        BluetoothGattService service = gatt.getService(TagProtocol.SERVICE);
        clear = service.getCharacteristic(SecureTagCodec.CLEAR);
        info = service.getCharacteristic(SecureTagCodec.INFO);
        proof = service.getCharacteristic(SecureTagCodec.PROOF);
    }

    void start() {
        start(0);
    }

    void start(int negotiatedMtu) {
        // Flag 0x20 marks firmware that supports clearing.
        if (clear == null || info == null || proof == null
                || (original.flags & 0x20) == 0) {
            fail("Для очистки обновите прошивку ESP до 3.1.0");
            return;
        }
        // A managed tag can only be released when this phone has server binding data for it.
        if (original.managed() && !server) {
            fail("На этом телефоне нет данных серверной привязки. Сначала подключите "
                    + "эту метку новым кодом её объекта.");
            return;
        }
        listener.status("Подготавливаю безопасную очистку…");
        arm(30000L);
        // A known MTU of at least 23 is passed straight to the mtu handler instead of negotiating
        // again; otherwise 247 is requested and the answer arrives through mtu.
        if (negotiatedMtu >= 23) mtu(gatt, negotiatedMtu, BluetoothGatt.GATT_SUCCESS);
        else if (!gatt.requestMtu(247)) fail("Не удалось запросить BLE MTU");
    }

    void mtu(BluetoothGatt gatt, int mtu, int status) {
        // Ignores events for another connection or after the MTU stage, so a late or repeated MTU
        // callback cannot restart the flow.
        if (closed || gatt != this.gatt || step != Step.MTU) return;
        // The MTU must be at least 131, otherwise the session fails before anything is written.
        if (status != BluetoothGatt.GATT_SUCCESS || mtu < 131) {
            fail("Недостаточный BLE MTU для подтверждения очистки");
            return;
        }
        if (!server) {
            challenge = SecureTagCodec.challenge();
            startClear();
            return;
        }
        step = Step.NETWORK;
        listener.status("Проверяю право отвязки на сервере…");
        arm(45000L);
        worker.execute(() -> {
            try {
                JSONObject response = ProvisioningClient.beginRelease(context, slot);
                // The server's binding must match the tag. That means the same factory id, a
                // generation not older than the tag's, and, for managed tags, the same object id.
                if (!original.factoryId.equals(response.getString("factory_id"))
                        || original.generation > response.getLong("generation")
                        || (original.managed() && !Objects.equals(
                        original.objectId, response.getString("object_id")))) {
                    throw new IllegalStateException("Сохранённая привязка относится к другому назначению. "
                            + "Сначала подключите метку актуальным кодом объекта.");
                }
                boolean alreadyReleased = response.optBoolean("released");
                byte[] nextChallenge = alreadyReleased
                        ? SecureTagCodec.challenge()
                        : Base64.getDecoder().decode(response.getString("challenge"));
                // Only a 32-byte challenge is accepted, whether generated or decoded from the
                // server.
                if (nextChallenge.length != 32) {
                    throw new IllegalStateException("Некорректный запрос сервера");
                }
                main.post(() -> {
                    // A timeout may have closed the session while the request ran; in that case
                    // the result is dropped.
                    if (closed) return;
                    this.alreadyReleased = alreadyReleased;
                    challenge = nextChallenge;
                    startClear();
                });
            } catch (Exception e) {
                main.post(() -> fail("До очистки не дошло: " + e.getMessage()));
            }
        });
    }

    private void startClear() {
        step = Step.CLEAR_WRITE;
        write(clear, new byte[]{'R', 'C', 'C', '1'},
                "Удаляю назначение метки, сохраняя DEV, PIN и индивидуальный ключ…");
    }

    /**
     * Returns true when the write belonged to the current step, so the caller can route other
     * writes elsewhere.
     */
    boolean written(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (closed || gatt != this.gatt) return false;
        if (step == Step.CLEAR_WRITE && characteristic == clear) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("BLE не подтвердил команду очистки: " + status);
                return true;
            }
            step = Step.CLEAR_READ;
            read(clear, "Проверяю результат очистки…");
            return true;
        }
        if (step == Step.PROOF_WRITE && characteristic == proof) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail("BLE не подтвердил запрос подписи: " + status);
                return true;
            }
            step = Step.PROOF_READ;
            read(proof, "Читаю подписанное подтверждение…");
            return true;
        }
        return false;
    }

    boolean read(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                 byte[] value, int status) {
        // Reads that don't match the current step and characteristic return false without touching
        // the timeout.
        if (closed || gatt != this.gatt
                || !((step == Step.CLEAR_READ && characteristic == clear)
                || (step == Step.INFO && characteristic == info)
                || (step == Step.PROOF_READ && characteristic == proof))) return false;
        // Each branch below either re-arms through read, write or arm, completes, or fails, so no
        // stale timeout outlives its stage.
        main.removeCallbacks(timeout);
        try {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                throw new IllegalStateException("Ошибка BLE-чтения: " + status);
            }
            if (step == Step.CLEAR_READ) {
                // The clear result must be exactly two bytes, 1 then 0; anything else counts as
                // not cleared.
                if (value == null || value.length != 2 || value[0] != 1 || value[1] != 0) {
                    throw new IllegalStateException("Метка не подтвердила удаление профиля");
                }
                step = Step.INFO;
                read(info, "Проверяю, что рабочий ID удалён…");
            } else if (step == Step.INFO) {
                clearedInfo = new SecureTagCodec.Info(value);
                // The cleared tag must be unmanaged, with id 0, role 0 and no object id, while its
                // hardware and public point stay those of the original info.
                if (clearedInfo.managed() || clearedInfo.id != 0
                        || clearedInfo.role != 0 || clearedInfo.objectId != null
                        || !Arrays.equals(clearedInfo.publicPoint, original.publicPoint)
                        || !Arrays.equals(clearedInfo.hardware, original.hardware)) {
                    throw new IllegalStateException("Метка не очищена или индивидуальная идентичность изменилась");
                }
                step = Step.PROOF_WRITE;
                write(proof, challenge, "Запрашиваю подпись пустого профиля…");
            } else {
                // A proof that fails verification throws, and the catch below turns that into a
                // failed session.
                clearedInfo.verifyProof(value, challenge, new byte[32]);
                if (!server) {
                    complete();
                    return true;
                }
                // The raw signed proof, Base64-encoded, becomes the token sent to finishRelease.
                String token = Base64.getEncoder().encodeToString(value);
                step = Step.NETWORK;
                listener.status("Отвязываю очищенную метку на сервере…");
                arm(45000L);
                worker.execute(() -> {
                    try {
                        // If the server already reported the release, no finish call is made and
                        // completion follows directly.
                        if (!alreadyReleased) ProvisioningClient.finishRelease(context, slot, token);
                        main.post(() -> {
                            if (!closed) complete();
                        });
                    } catch (Exception e) {
                        main.post(() -> fail("Метка очищена, но отвязка сервера не подтверждена. "
                                + "Повторите очистку. " + e.getMessage()));
                    }
                });
            }
        } catch (Exception e) {
            fail(e.getMessage());
        }
        return true;
    }

    private void complete() {
        try {
            // Server-bound sessions drop the stored release data before closing; the listener's
            // releasedOnServer flag is simply server.
            if (server) ProvisioningClient.forgetReleased(context, slot);
            close();
            listener.cleared(clearedInfo, server);
        } catch (Exception e) {
            fail(e.getMessage());
        }
    }

    private void write(BluetoothGattCharacteristic characteristic, byte[] value, String status) {
        if (closed) return;
        listener.status(status);
        // Each write or read re-arms a 30-second timeout covering the callback it waits for.
        arm(30000L);
        try {
            // Only a SUCCESS result from starting the write lets the session continue. Any
            // other result fails.
            if (gatt.writeCharacteristic(characteristic, value,
                    BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                    != BluetoothStatusCodes.SUCCESS) {
                fail("Не удалось начать BLE-запись");
            }
        } catch (RuntimeException e) {
            fail(e.getMessage());
        }
    }

    private void read(BluetoothGattCharacteristic characteristic, String status) {
        if (closed) return;
        listener.status(status);
        arm(30000L);
        try {
            // A false return means the read never started, and the session fails at once.
            if (!gatt.readCharacteristic(characteristic)) fail("Не удалось начать BLE-чтение");
        } catch (RuntimeException e) {
            fail(e.getMessage());
        }
    }

    private void arm(long delayMillis) {
        // Removing first keeps at most one pending timeout, restarting the wait for every stage.
        main.removeCallbacks(timeout);
        main.postDelayed(timeout, delayMillis);
    }

    private void fail(String message) {
        if (closed) return;
        // Closing before notifying makes fail idempotent: later callbacks, timeouts or posted
        // results see closed and do nothing.
        close();
        listener.failed(message == null ? "Очистка не подтверждена" : message);
    }

    void close() {
        closed = true;
        step = Step.DONE;
        main.removeCallbacks(timeout);
        // shutdown lets a running request finish, but the closed checks discard whatever it posts.
        worker.shutdown();
    }
}
