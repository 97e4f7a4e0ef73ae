/*
 * Runs a single-screen Bluetooth LE tool that scans for tags, lists them as buttons, connects to
 * one over GATT and reads, provisions, clears or calibrates it. The link is driven by one session
 * object at a time: a read session after service discovery, then either an enrollment session that
 * applies a site profile or a clear session. Every GATT, scan and bond event is re-posted to a
 * main-looper handler, so fields such as currentGatt, busy, calibration and the session references
 * are only touched on the main thread. Each handler task first drops events from a replaced link
 * or an older scan generation. Calibration is a phase machine: the link is dropped, advertisements
 * are sampled for a fixed window timed by the once-a-second tick, then the tag is reconnected and
 * the result is saved through the enrollment path. detachGatt is the shared teardown that closes
 * sessions and resets link state, and setControls recomputes button states from those flags after
 * each change.
 */
package ru.tornezo.tagconfig;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import ru.tornezo.provision.ProvisioningClient;
import ru.tornezo.radio.SecureTagCodec;
import ru.tornezo.updates.AppUpdates;

public class MainActivity extends Activity {
    /**
     * Request codes that tell apart the permission prompt and the two settings screens when
     * results come back in onRequestPermissionsResult and onActivityResult.
     */
    private static final int REQUEST_PERMISSIONS = 1001;
    private static final int REQUEST_ENABLE_BT = 1002;
    private static final int REQUEST_ENABLE_LOCATION = 1003;
    /**
     * Most recently created instance. onCreate sets it and onDestroy clears it only if it still
     * points to the same instance, so the static updateBlockReason can inspect live state without
     * holding a reference.
     */
    private static MainActivity liveActivity;
    /**
     * Returns a user-facing reason to block an update while a GATT link is open, an operation is
     * busy or a calibration job exists. Returns null when none of these holds or when no activity
     * is alive.
     */
    static String updateBlockReason() {
        MainActivity active = liveActivity;
        return active != null && (active.currentGatt != null || active.busy || active.calibration != null)
               ? "Сначала завершите настройку или калибровку и отключитесь от BLE-метки."
               : null;
    }
    /**
     * Main-looper handler. Binder-thread callbacks are re-posted here so state is read and written
     * on one thread, and timeouts and the live tick are scheduled on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Tags seen during scanning. The key is the device address, or "broadcast:" plus the id for
     * non-connectable broadcast frames. Insertion order fixes the order of the buttons.
     */
    private final Map<String, FoundTag> foundTags = new LinkedHashMap<>();
    /**
     * One button per device address, created lazily in renderFoundTags and cleared together with
     * foundTags when a scan starts with a cleared list.
     */
    private final Map<String, Button> tagButtons = new LinkedHashMap<>();
    /**
     * Last configuration read or written for each device address. It is passed into each new
     * observation, so estimates can still use it after the link is closed.
     */
    private final Map<String, TagProtocol.Configuration> knownConfigurations = new LinkedHashMap<>();
    /**
     * Power levels reported by the connection session; they are handed on to the enrollment
     * session.
     */
    private final List<Integer> powerLevels = new ArrayList<>();
    private TextView statusText;
    private TextView parametersText;
    private TextView calibrationText;
    private Button scanButton;
    private Button disconnectButton;
    private Button calibrateButton;
    private Button siteButton;
    private Button clearButton;
    private ProgressBar scanProgress;
    private LinearLayout tagList;
    private BluetoothAdapter adapter;
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    /**
     * Open GATT client, or null. Every callback compares its gatt argument with this field to
     * ignore events from a link that was already replaced or detached.
     */
    private BluetoothGatt currentGatt;
    private BluetoothGattCharacteristic configurationCharacteristic;
    private TagProtocol.Configuration currentConfiguration;
    /**
     * Active calibration job, or null when there is none. Its phase decides what the tick, the
     * scan callbacks and the ready callback do.
     */
    private CalibrationJob calibration;
    /**
     * Device to reconnect to after the measurement, because currentGatt is null while
     * advertisements are being sampled.
     */
    private BluetoothDevice calibrationDevice;
    /**
     * Address whose parameters are shown. It is empty until a tag is picked and is kept after a
     * disconnect, so the last readings stay visible.
     */
    private String selectedAddress = "";
    private String firmwareVersion = "Не прочитана";
    private String batteryLabel = "АКБ: измерение не подключено";
    private String identityNotice = "";
    /**
     * Sessions that own the link in turn: connectionSession until ready, then secureEnrollment or
     * clearSession. GATT reads and writes are routed to whichever is non-null, and detachGatt
     * closes and nulls all three.
     */
    private TagConnectionSession connectionSession;
    private SecureEnrollmentSession secureEnrollment;
    private ClearTagSession clearSession;
    /**
     * Identity read on the current link. It is cleared on every detach and gates clearing,
     * calibration and site enrollment.
     */
    private SecureTagCodec.Info securityInfo;
    /**
     * Values shown in the parameters panel. Unlike securityInfo they survive a disconnect: info
     * and profile are reset on each new connection, and the configuration is reset only when
     * another address is selected.
     */
    private SecureTagCodec.Info displayInfo;
    private SecureTagCodec.Profile displayProfile;
    private TagProtocol.Configuration displayConfiguration;
    /**
     * Cache of SecureTagCache lookups keyed by radio id, including null results, so a missing
     * profile is not looked up again for every packet. Entries are removed when a profile is saved
     * or a tag is cleared.
     */
    private final Map<Long, SecureTagCodec.Reference> radioReferences = new LinkedHashMap<>();
    /**
     * One-second rate-limit window for decode attempts. cryptoBucket is the current whole second
     * of elapsedRealtime and cryptoAttempts counts the decodes started within it.
     */
    private long cryptoBucket;
    private int cryptoAttempts;

    /**
     * Once-a-second refresh of the tag list and parameters, which also times calibration. It stops
     * rescheduling itself in the background, and onStart posts it again.
     */
    private final Runnable liveTickRunnable = new Runnable() {
        @Override
        public void run() {
            // Returning without re-posting ends the loop until onStart restarts it.
            if (!foreground) return;
            renderFoundTags();
            renderParameters();
            if (calibration != null && calibration.phase == CalibrationJob.Phase.WaitingForRadio) {
                // Waiting time is measured from requestedAt, which is set when the job entered
                // WaitingForRadio after the 800 ms preparation delay.
                long waited = SystemClock.elapsedRealtime() - calibration.requestedAt;
                calibrationText.setText("Ожидаю трансляцию выбранной метки… Держите телефон на расстоянии 1 м.");
                // Once RADIO_WAIT_MS passes with the job still waiting, it is cancelled. Nothing
                // has been written to the tag at this phase.
                if (waited >= CalibrationJob.RADIO_WAIT_MS) {
                    cancelCalibration("За 15 секунд нет сигнала выбранной метки. Закройте BLE Scanner и другие подключения к ней и повторите. Калибровка не изменена.");
                }
            }
            if (calibration != null && calibration.phase == CalibrationJob.Phase.Measuring) {
                long elapsed = SystemClock.elapsedRealtime() - calibration.measurements.startedAt;
                // Shows whole elapsed seconds capped at 30. For example, 12 500 ms elapsed
                // displays "12 / 30" together with the sample count.
                calibrationText.setText(String.format(Locale.getDefault(), "Калибровка на 1 м: %d / 30 с · отсчётов %d", Math.min(30, elapsed / 1000), calibration.measurements.samples()));
                // The measurement ends on the first tick at or after CALIBRATION_MS, so the window
                // can run up to about a second past it.
                if (elapsed >= SignalMath.CALIBRATION_MS) finishCalibrationMeasurement();
            }
            // The tick re-posts itself after its work, so a slow tick delays the next one instead
            // of overlapping it.
            handler.postDelayed(this, 1000L);
        }
    };

    /**
     * Fires when an armed step gets no answer in time. armTimeout removes any pending instance
     * first, so at most one is queued.
     */
    private final Runnable timeoutRunnable = () -> disconnectWithStatus("Метка не ответила. Повторите подключение.");

    private boolean foreground;
    private boolean scanning;
    /**
     * Incremented on every scan start and stop. Each scan callback captures its generation, and
     * results are ignored once it no longer matches, which discards late results from a stopped
     * scanner.
     */
    private int scanGeneration;
    /**
     * Results timestamped before this moment are dropped, so results from before the scan started
     * are not taken as fresh.
     */
    private long scanStartedAtNanos;
    /**
     * True between the discoverServices request and its callback. It also rejects discovery
     * results that arrive after the link was reset.
     */
    private boolean discovering;
    /**
     * Set while the system pairing dialog is expected; bondReceiver acts only while it is true.
     */
    private boolean waitingForBond;
    private boolean connectionReady;
    /**
     * MTU from the last successful exchange, reset to 0 on detach. Site enrollment needs at least
     * 193 and clearing needs at least 131.
     */
    private int negotiatedMtu;
    /**
     * True while a link operation runs. setControls and the entry checks of every operation refuse
     * to start another one while it is set.
     */
    private boolean busy;
    /**
     * True when the tag exposes the settings characteristic in TagProtocol.SERVICE. Calibration
     * and clearing both require it.
     */
    private boolean extended;

    /**
     * Binder-thread GATT callbacks. Each body is posted to the handler and starts by checking the
     * gatt against currentGatt.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            handler.post(() -> {
                if (gatt != currentGatt) return;
                // A failure status, or a clean disconnect, tears the link down. Only a successful
                // CONNECTED state continues to service discovery.
                if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
                    disconnectWithStatus(status == BluetoothGatt.GATT_SUCCESS ? "Метка отключена" : "Ошибка подключения: " + status);
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    disconnectButton.setEnabled(true);
                    setStatus("Подключено. Читаю сервисы…");
                    discoverTagServices(gatt);
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            handler.post(() -> {
                if (gatt != currentGatt) return;
                // A failed exchange keeps the previous MTU but is still forwarded, so the active
                // session can react to the failure.
                if (status == BluetoothGatt.GATT_SUCCESS) negotiatedMtu = mtu;
                if (connectionSession != null) connectionSession.mtu(gatt, mtu, status);
                if (secureEnrollment != null) secureEnrollment.mtu(gatt, mtu, status);
                if (clearSession != null) clearSession.mtu(gatt, mtu, status);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            handler.post(() -> {
                // When discovering is false, this result was not requested on the current link or
                // the link was reset meanwhile.
                if (gatt != currentGatt || !discovering) return;
                discovering = false;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    disconnectWithStatus("Ошибка чтения BLE-сервисов: " + status);
                    return;
                }
                beginConnectionRead(gatt);
            });
        }

        @Override
        public void onServiceChanged(BluetoothGatt gatt) {
            handler.post(() -> {
                if (gatt != currentGatt) return;
                // A service change during a write leaves the tag state unconfirmed, so the link is
                // dropped instead of resuming the operation.
                if (secureEnrollment != null || clearSession != null) {
                    disconnectWithStatus("BLE-сервисы изменились во время операции. Результат не подтверждён: подключитесь заново и проверьте метку.");
                    return;
                }
                // An unfinished read session is discarded; rediscovery leads to
                // beginConnectionRead, which starts a new one from the beginning.
                if (connectionSession != null) {
                    connectionSession.close();
                    connectionSession = null;
                }
                connectionReady = false;
                securityInfo = null;
                waitingForBond = false;
                busy = true;
                setControls(false);
                firmwareVersion = "Перечитывается после изменения BLE-сервисов";
                displayInfo = null;
                displayProfile = null;
                setStatus("BLE-сервисы обновились. Повторно читаю метку…");
                // If a discovery is already pending, its own callback will start the reread.
                if (!discovering) discoverTagServices(gatt);
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            // Routing to the active session happens in handleRead on the main thread.
            handler.post(() -> handleRead(gatt, characteristic, value, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> {
                // Enrollment sees the write first. written returns whether it consumed the event,
                // and only an unconsumed write reaches the clear session.
                if (secureEnrollment == null || !secureEnrollment.written(gatt, characteristic, status)) {
                    if (clearSession != null) clearSession.written(gatt, characteristic, status);
                }
            });
        }
    };

    /**
     * Reacts to bond-state broadcasts only while pairing is awaited and only for the device of the
     * current link. BONDED resumes the connection session and BOND_NONE aborts the link.
     */
    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice changed = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice.class);
            // Intermediate states such as BONDING match neither branch and are ignored.
            if (!waitingForBond || currentGatt == null || changed == null || !hasPermissions() || !changed.equals(currentGatt.getDevice())) return;
            if (changed.getBondState() == BluetoothDevice.BOND_BONDED) {
                waitingForBond = false;
                if (connectionSession != null) connectionSession.bonded();
            }
            else if (changed.getBondState() == BluetoothDevice.BOND_NONE) disconnectWithStatus("Сопряжение отменено или PIN неверен");
        }
    };

    /**
     * Binds views and buttons, gets the adapter, registers the bond receiver and starts with
     * controls disabled. Scanning begins only on user request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        liveActivity = this;
        setContentView(R.layout.activity_main);
        View root = findViewById(android.R.id.content);
        // Pads the content by the system bars and the keyboard and consumes the insets, so child
        // views do not apply them a second time.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return WindowInsets.CONSUMED;
        });
        root.requestApplyInsets();
        statusText = findViewById(R.id.statusText);
        parametersText = findViewById(R.id.parametersText);
        scanButton = findViewById(R.id.scanButton);
        disconnectButton = findViewById(R.id.disconnectButton);
        calibrateButton = findViewById(R.id.calibrateButton);
        siteButton = findViewById(R.id.siteButton);
        clearButton = findViewById(R.id.clearButton);
        siteButton.setOnClickListener(view -> connectToSite());
        clearButton.setOnClickListener(view -> requestClear());
        // Opening the update screen is refused while an operation or a calibration is running.
        findViewById(R.id.updatesButton).setOnClickListener(view -> {
            if (busy || calibration != null) Toast.makeText(this, "Дождитесь завершения настройки или калибровки", Toast.LENGTH_LONG).show();
            else startActivity(new Intent(this, ConfiguratorUpdateActivity.class));
        });
        calibrationText = findViewById(R.id.calibrationText);
        scanProgress = findViewById(R.id.scanProgress);
        tagList = findViewById(R.id.tagList);
        BluetoothManager manager = getSystemService(BluetoothManager.class);
        // adapter stays null on devices without Bluetooth; startScanWithChecks reports that case.
        adapter = manager == null ? null : manager.getAdapter();
        // The scan button doubles as a cancel button while a calibration job exists.
        scanButton.setOnClickListener(view -> {
            if (calibration != null) {
                cancelCalibration("Калибровка отменена. Настройки не изменены.");
                return;
            }
            if (scanning) stopScan();
            else startScanWithChecks();
        });
        disconnectButton.setOnClickListener(view -> {
            disconnectWithStatus("Метка отключена");
            // Observation resumes without clearing the list, so tags found earlier keep their
            // signal history.
            if (foreground) beginScan(false, "Наблюдение: RSSI и приблизительное расстояние");
        });
        calibrateButton.setOnClickListener(view -> {
            if (calibration != null) {
                cancelCalibration("Калибровка отменена. Настройки не изменены.");
                return;
            }
            requestCalibration();
        });
        // The receiver is unregistered in onDestroy.
        registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED), Context.RECEIVER_EXPORTED);
        setControls(false);
        showPhoneModeMigration();
    }

    /**
     * Shows a dialog with parameters stored by the earlier phone-as-tag mode, but only when a
     * nonzero id is stored and the notice flag is unset. Either button sets the flag; dismissing
     * the dialog in another way leaves it unset, so the dialog appears again at the next onCreate.
     */
    private void showPhoneModeMigration() {
        SharedPreferences preferences = getSharedPreferences("phone-tag", Context.MODE_PRIVATE);
        if (preferences.getLong("id", 0) == 0 || preferences.getBoolean("split-notice-shown", false)) return;
        // Each value falls back to the given default when its key is absent.
        String oldConfiguration = "Tag ID: " + preferences.getLong("id", 0) +
                                  "\nИнтервал, мс: " + preferences.getInt("interval", 250) +
                                  "\nМощность, dBm: " + preferences.getInt("power", -6) +
                                  "\nФормат (0=Beacon, 1=iBeacon, 2=оба): " + preferences.getInt("mode", 2) +
                                  "\nRSSI на 1 м: " + preferences.getInt("rssi", -59) +
                                  "\nПрежний ID ТС: " + preferences.getInt("vehicle", 1) +
                                  "\nПрежний маршрут: " + preferences.getInt("route", 0);
        new AlertDialog.Builder(this)
            .setTitle("Режим метки перенесён")
            .setMessage("Телефон как метка теперь находится в отдельном приложении «Навигатор водителя». При необходимости перенесите эти параметры в него вручную. Это приложение больше не выполняет BLE-трансляцию.\n\n" + oldConfiguration)
            .setPositiveButton("Скопировать параметры", (dialog, which) -> {
                ClipboardManager clipboard = getSystemService(ClipboardManager.class);
                clipboard.setPrimaryClip(ClipData.newPlainText("Параметры транспортной метки", oldConfiguration));
                preferences.edit().putBoolean("split-notice-shown", true).apply();
            })
            .setNegativeButton("Понятно", (dialog, which) -> preferences.edit().putBoolean("split-notice-shown", true).apply())
            .show();
    }

    /**
     * Requires all three runtime permissions. Coarse location is also requested but is not checked
     * here.
     */
    private boolean hasPermissions() {
        return checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
               checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
               checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks the prerequisites in order: adapter, permissions, Bluetooth on, location on. Each
     * failing step starts a request and returns. The result callbacks call this method again, so
     * scanning starts once every step passes.
     */
    private void startScanWithChecks() {
        if (adapter == null) { setStatus("Bluetooth LE недоступен"); return; }
        if (!hasPermissions()) {
            requestPermissions(new String[]{
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            }, REQUEST_PERMISSIONS);
            return;
        }
        if (!adapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
            return;
        }
        LocationManager locationManager = getSystemService(LocationManager.class);
        if (locationManager != null && !locationManager.isLocationEnabled()) {
            setStatus("Включите местоположение для поиска iBeacon. GPS-координаты приложение не читает.");
            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_ENABLE_LOCATION);
            return;
        }
        // Drops any existing link with an empty status before the scan sets its own message.
        disconnectWithStatus("");
        beginScan(true, "Поиск и наблюдение… Нажмите на метку для настройки.");
    }

    /**
     * Starts a fresh scan and returns whether it started; the calibration flow treats false as a
     * failure. With clearList false, existing tags and buttons are kept.
     */
    private boolean beginScan(boolean clearList, String message) {
        if (!foreground || !hasPermissions() || adapter == null || !adapter.isEnabled()) {
            setStatus("Для наблюдения включите Bluetooth и разрешения приложения");
            return false;
        }
        LocationManager locationManager = getSystemService(LocationManager.class);
        if (locationManager != null && !locationManager.isLocationEnabled()) {
            setStatus("Включите системное местоположение для BLE-поиска");
            return false;
        }
        // Stopping first bumps scanGeneration, so results still queued from the previous callback
        // are ignored.
        stopScan();
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) { setStatus("Не удалось запустить BLE-сканер"); return false; }
        if (clearList) {
            foundTags.clear();
            tagButtons.clear();
            tagList.removeAllViews();
        }

        // Four filters: legacy service data starting with bytes 2 and 1, telemetry data starting
        // with byte 1, the iBeacon manufacturer prefix, and any service data for the secure
        // service, matched by an empty pattern.
        List<ScanFilter> filters = Arrays.asList(
            new ScanFilter.Builder().setServiceData(
                new ParcelUuid(TagProtocol.SERVICE),
                new byte[]{2, 1}, new byte[]{(byte) 0xFF, (byte) 0xFF}).build(),
            new ScanFilter.Builder().setServiceData(
                new ParcelUuid(TagProtocol.TELEMETRY),
                new byte[]{1}, new byte[]{(byte) 0xFF}).build(),
            // 76 is Apple's company identifier used by iBeacon
            new ScanFilter.Builder().setManufacturerData(76, TagProtocol.IBEACON_PREFIX).build(),
            new ScanFilter.Builder().setServiceData(new ParcelUuid(SecureTagCodec.SERVICE), new byte[0]).build());
        scanStartedAtNanos = SystemClock.elapsedRealtimeNanos();
        // The new generation is captured by the callback created for this scan.
        final int generation = ++scanGeneration;
        scanCallback = createScanCallback(generation);
        scanning = true;
        scanButton.setText(calibration == null ? "Остановить наблюдение" : "Отменить калибровку");
        scanProgress.setVisibility(View.VISIBLE);
        setStatus(message);
        try {
            ScanSettings.Builder settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0);
            // With extended advertising support, non-legacy packets on the 1M PHY are received
            // too. Otherwise only legacy packets arrive, which the status message notes.
            if (adapter.isLeExtendedAdvertisingSupported()) settings.setLegacy(false).setPhy(BluetoothDevice.PHY_LE_1M);
            else setStatus(message + "\nТелефон принимает короткие BLE-пакеты. Для калибровки Secure используем короткий пакет обнаружения выбранной метки.");
            scanner.startScan(filters, settings.build(), scanCallback);
            return true;
        } catch (SecurityException | IllegalStateException e) {
            scanning = false;
            scanProgress.setVisibility(View.GONE);
            scanButton.setText(R.string.scan);
            setStatus("BLE-сканирование недоступно: " + e.getMessage());
            return false;
        }
    }

    /**
     * Always clears scanning and bumps the generation, even when no scan was running, which
     * invalidates any results already posted.
     */
    private void stopScan() {
        if (scanning && scanner != null && hasPermissions()) {
            try { scanner.stopScan(scanCallback); } catch (SecurityException | IllegalStateException ignored) {}
        }
        scanning = false;
        scanGeneration++;
        scanButton.setText(R.string.scan);
        scanProgress.setVisibility(View.GONE);
        // The status is set only when no link or calibration exists, so their messages are not
        // overwritten.
        if (currentGatt == null && calibration == null) {
            setStatus(foundTags.isEmpty() ? "Метки не найдены" : "Наблюдение остановлено. Измерения не обновляются.");
        }
        renderFoundTags();
    }

    /**
     * Builds a callback bound to one scan generation. Frames are parsed on the binder thread and
     * tag updates are posted to the handler.
     */
    private ScanCallback createScanCallback(int generation) {
        return new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                ScanRecord record = result.getScanRecord();
                if (record == null) return;
                // Secure service data takes priority over any other format in the same record.
                byte[] secure = record.getServiceData(new ParcelUuid(SecureTagCodec.SERVICE));
                if (secure != null) {
                    observeSecure(generation, result, secure);
                    return;
                }
                byte[] service = record.getServiceData(new ParcelUuid(TagProtocol.TELEMETRY));
                byte[] manufacturer = record.getManufacturerSpecificData(76);
                // The telemetry id is tried first and the iBeacon id second; a nonzero result
                // marks a broadcast frame.
                long id = TagProtocol.telemetryId(service);
                if (id == 0) id = TagProtocol.iBeaconId(manufacturer);
                // Telemetry or iBeacon frame; otherwise fall back to the legacy service data
                boolean broadcast = id != 0;
                int route = 0;
                if (!broadcast) {
                    byte[] legacy = record.getServiceData(new ParcelUuid(TagProtocol.SERVICE));
                    // The legacy payload must be exactly 6 bytes: bytes 2 and 1, then a 16-bit id
                    // at offset 2 and a route at offset 4.
                    if (legacy == null || legacy.length != 6 || legacy[0] != 2 || legacy[1] != 1) return;
                    id = TagProtocol.read16(legacy, 2);
                    route = TagProtocol.read16(legacy, 4);
                }
                // Id 0 means no usable id was parsed from any format.
                if (id == 0) return;
                final long foundId = id;
                final int liveRoute = route;
                final long broadcastId = broadcast ? id : 0L;
                // Measured power becomes the reference only when the iBeacon frame carries the id
                // chosen above. For example, telemetry id 7 with iBeacon id 9 gives null.
                final Integer referenceRssi = TagProtocol.iBeaconId(manufacturer) == id ? TagProtocol.iBeaconMeasuredPower(manufacturer) : null;
                final Integer telemetryPower = TagProtocol.telemetryPower(service);
                handler.post(() -> {
                    // Ignores results from an older scan and results timestamped before this scan
                    // started.
                    if (!scanning || generation != scanGeneration || result.getTimestampNanos() < scanStartedAtNanos) return;
                    String address = result.getDevice().getAddress();
                    // Non-connectable broadcast frames are keyed by id, so frames with the same id
                    // merge into one entry whatever the address; connectable results are keyed by
                    // address.
                    String key = broadcast && !result.isConnectable() ? "broadcast:" + foundId : address;
                    FoundTag tag = foundTags.get(key);
                    if (tag == null) {
                        tag = new FoundTag(result.getDevice());
                        foundTags.put(key, tag);
                    }
                    tag.connectable = result.isConnectable();
                    // The connectable flag and factory name are refreshed even for results that
                    // the timestamp check below rejects.
                    tag.factoryId = factoryName(record.getDeviceName(), tag.factoryId);
                    // Out-of-order or duplicate results stop here, so signal history only moves
                    // forward in time.
                    if (result.getTimestampNanos() <= tag.lastTimestampNanos) return;
                    TagProtocol.Configuration knownConfiguration = knownConfigurations.get(address);
                    tag.observe(foundId, liveRoute, broadcast, result.getRssi(), result.getTimestampNanos(), referenceRssi, telemetryPower, knownConfiguration);
                    // During calibration each sample goes to the job, and a Changed verdict
                    // cancels it.
                    if (calibration != null) {
                        calibrationSample(calibration.plain(address, broadcastId,
                            telemetryPower, result.getRssi(), result.getTimestampNanos() / 1_000_000L));
                    }
                });
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Batch results are replayed one at a time through the single-result path.
                for (ScanResult result : results) onScanResult(0, result);
            }

            @Override
            public void onScanFailed(int errorCode) {
                handler.post(() -> {
                    if (scanning && generation == scanGeneration) {
                        String reason = "Ошибка BLE-сканирования: " + errorCode;
                        // A scan failure during calibration ends the job and drops any link,
                        // because measuring cannot continue.
                        if (calibration != null) {
                            calibration = null;
                            calibrationDevice = null;
                            calibrationText.setText(reason + ". Калибровка не записана.");
                            detachGatt(reason);
                        }
                        stopScan();
                        setStatus(reason);
                    }
                });
            }
        };
    }

    /**
     * Handles secure service data on the handler. A frame without a header is a discovery frame; a
     * frame with a header is decoded with a cached reference under a rate limit.
     */
    private void observeSecure(int generation, ScanResult result, byte[] service) {
        handler.post(() -> {
            if (!scanning || generation != scanGeneration || result.getTimestampNanos() < scanStartedAtNanos) return;
            SecureTagCodec.Header header = SecureTagCodec.header(service);
            long id = header == null ? SecureTagCodec.discoveryId(service) : header.id;
            // Id 0 is kept only for discovery frames, which unassigned tags send.
            if (id == 0 && !SecureTagCodec.isDiscovery(service)) return;
            String address = result.getDevice().getAddress();
            FoundTag tag = foundTags.get(address);
            if (tag == null) {
                // New secure entries stop being added once the list holds 64 tags.
                if (foundTags.size() >= 64) return;
                tag = new FoundTag(result.getDevice());
                tag.connectable = false;
                foundTags.put(address, tag);
            }
            // Connectability is sticky: once any connectable frame arrives from this address, the
            // tag stays connectable.
            tag.configurationSeen |= result.isConnectable();
            tag.connectable = tag.configurationSeen;
            tag.factoryId = factoryName(result.getScanRecord().getDeviceName(), tag.factoryId);
            if (header == null) {
                // A calibration sample is taken from discovery frames even when the tag is already
                // trusted.
                if (calibration != null) calibrationSample(calibration.discovery(address, service,
                    result.getRssi(), result.getTimestampNanos() / 1_000_000L));
                // A tag already verified by a signed frame keeps that reading instead of being
                // overwritten by discovery frames.
                if (tag.secureTrusted) return;
                tag.observe(id, 0, true, result.getRssi(), result.getTimestampNanos(), null, null, knownConfigurations.get(address));
                // service[3] is passed as the suite byte of the discovery frame.
                tag.securityLabel = id == 0
                    ? "Назначение не задано · введите короткий код сайта"
                    : SecureTagCodec.suiteName(service[3]) + " · обнаружение для настройки";
                return;
            }
            SecureTagCodec.Reference reference = radioReferences.get(id);
            // containsKey tells a cached null apart from an id that was never looked up, so a
            // missing profile costs one lookup per id.
            if (!radioReferences.containsKey(id)) {
                reference = SecureTagCache.reference(this, id);
                radioReferences.put(id, reference);
            }
            // Without a reference, the frame cannot be verified; the tag is shown with its header
            // role and suite and a prompt to connect.
            if (reference == null) {
                if (!tag.secureTrusted) tag.observe(id, 0, true, result.getRssi(), result.getTimestampNanos(), null, null, knownConfigurations.get(address));
                tag.securityLabel = SecureTagCodec.roleName(header.role) + " · " + SecureTagCodec.suiteName(header.suite) +
                    "\nНет доверенного профиля: подключитесь и введите код сайта";
                return;
            }
            // At most 32 decode attempts per second
            long bucket = SystemClock.elapsedRealtime() / 1000L;
            if (bucket != cryptoBucket) {
                cryptoBucket = bucket;
                cryptoAttempts = 0;
            }
            // Each second allows 32 decodes. For example, the 33rd frame within one second is
            // dropped and the first frame of the next second passes.
            if (++cryptoAttempts > 32) return;
            try {
                SecureTagCodec.Packet packet = SecureTagCodec.decode(service, reference);
                // Packets that acceptNew rejects leave the tag unchanged.
                if (!SecureTagCache.acceptNew(this, reference, packet)) return;
                tag.observe(id, 0, true, result.getRssi(), result.getTimestampNanos(), packet.rssiAtOneMeter, packet.power, knownConfigurations.get(address));
                tag.secureTrusted = true;
                // Bit 0 of the packet flags marks battery data as present.
                String battery = (packet.flags & 1) == 0 ? "АКБ неизвестна" : packet.millivolts + " мВ · " + packet.percent + "%";
                tag.securityLabel = SecureTagCodec.roleName(header.role) + " · " + SecureTagCodec.suiteName(header.suite) +
                    " · подпись проверена\n" + battery + " · ПО " + packet.firmware() + " · " + packet.power + " dBm";
                // The job is copied to a local variable before it is used to build the sample.
                CalibrationJob active = calibration;
                if (active != null) calibrationSample(active.secure(address, packet, reference,
                    result.getRssi(), result.getTimestampNanos() / 1_000_000L));
            } catch (GeneralSecurityException | IllegalArgumentException ignored) {
                if (!tag.secureTrusted) tag.securityLabel = "Защищённый кадр отклонён: подпись / профиль / шифрование не подтверждены";
            }
        });
    }

    /**
     * Maps a job verdict to UI: Changed cancels the calibration, Accepted updates the status, and
     * any other verdict does nothing.
     */
    private void calibrationSample(CalibrationJob.Sample change) {
        if (change == CalibrationJob.Sample.Changed) {
            cancelCalibration("Назначение, протокол или мощность метки изменились. Калибровка не записана.");
            return;
        }
        if (change == CalibrationJob.Sample.Accepted) {
            setStatus("Калибровка: сигнал выбранной метки получен · держите телефон на расстоянии 1 м");
        }
    }

    /**
     * Rebuilds the text of every tag button and creates missing ones. A button is enabled only
     * when the tag is connectable and no link or calibration is active.
     */
    private void renderFoundTags() {
        long now = SystemClock.elapsedRealtime();
        for (FoundTag tag : foundTags.values()) {
            Button button = tagButtons.get(tag.device.getAddress());
            if (button == null) {
                button = new Button(this);
                button.setAllCaps(false);
                button.setOnClickListener(view -> connect(tag.device));
                tagButtons.put(tag.device.getAddress(), button);
                tagList.addView(button);
            }
            String identity = tag.factoryId.isEmpty() ? "Устройство · определяю заводской номер" : tag.factoryId;
            if (!tag.objectId.isEmpty()) identity += "\nОбъект: " + tag.objectId;
            if (!tag.securityLabel.isEmpty()) identity += "\n" + tag.securityLabel;
            String selected = tag.device.getAddress().equals(selectedAddress) ? "Выбранная метка · параметры ниже" : "Нажмите для подключения";
            // While scanning, a stale signal replaces the selection hint.
            if (scanning && !tag.signal.fresh(now)) selected = "Нет свежего сигнала";
            button.setText(identity +
                "\n" + selected +
                (tag.connectable ? "" : "\nБез подключения · настройка на устройстве-метке"));
            button.setEnabled(tag.connectable && calibration == null && currentGatt == null);
        }
    }

    /**
     * Accepts only names of the form DEV- followed by 12 hex digits, in any case. For example,
     * "dev-a1b2c3d4e5f6" becomes upper case; any other name keeps the previous value.
     */
    private static String factoryName(String advertisedName, String current) {
        if (advertisedName == null) return current;
        String normalized = advertisedName.toUpperCase(Locale.ROOT);
        return normalized.matches("DEV-[0-9A-F]{12}") ? normalized : current;
    }

    /**
     * Clamps the text at both ends. For example, 0.05 shows "< 0,1 м", 150 shows the unreliable
     * note, and 2.34 shows 2.3 in the default locale.
     */
    private String distanceLabel(double meters) {
        if (meters < 0.1) return "< 0,1 м";
        if (meters > 100.0) return "> 100 м (оценка ненадёжна)";
        return String.format(Locale.getDefault(), "%.1f м", meters);
    }

    /**
     * Refuses to connect while an app update is pending or a calibration runs; the calibration
     * flow reconnects through openConnection directly.
     */
    private void connect(BluetoothDevice device) {
        if (AppUpdates.installationPending(this)) {
            setStatus("Сначала завершите или отмените обновление приложения");
            return;
        }
        if (calibration != null) return;
        openConnection(device);
    }

    /**
     * Resets the displayed data only when switching to another address. It then always stops
     * scanning, drops any previous link and opens a new one under a 120 s timeout.
     */
    private void openConnection(BluetoothDevice device) {
        if (!device.getAddress().equals(selectedAddress)) {
            selectedAddress = device.getAddress();
            displayInfo = null;
            displayProfile = null;
            displayConfiguration = null;
            firmwareVersion = "Не прочитана";
            batteryLabel = getString(R.string.battery_unknown);
            identityNotice = "";
        }
        stopScan();
        detachGatt("Подключение к метке…");
        // displayConfiguration is kept when reconnecting to the same address, so the last
        // parameters stay visible during the reread.
        firmwareVersion = "Читается после BLE-подключения";
        displayInfo = null;
        displayProfile = null;
        identityNotice = "";
        try {
            // autoConnect is false, so the system tries the connection once and does not wait in
            // the background; LE transport is forced.
            currentGatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            if (currentGatt == null) { disconnectWithStatus("Не удалось открыть BLE-соединение"); return; }
            busy = true;
            setControls(false);
            // The 120 s timeout covers the connection attempt; discoverTagServices rearms it to 30
            // s and beginConnectionRead cancels it.
            armTimeout(120_000);
        } catch (SecurityException | IllegalStateException e) {
            disconnectWithStatus("BLE-соединение недоступно: " + e.getMessage());
        }
    }

    /**
     * Marks discovery as pending so that only the requested result is accepted; a refused request
     * detaches immediately.
     */
    private void discoverTagServices(BluetoothGatt gatt) {
        discovering = true;
        armTimeout(30_000);
        if (!gatt.discoverServices()) {
            disconnectWithStatus("Не удалось запросить BLE-сервисы");
        }
    }

    /**
     * Cancels the timeout, finds the settings characteristic and hands the reads to a new
     * connection session, which reports back through the listener.
     */
    private void beginConnectionRead(BluetoothGatt gatt) {
        handler.removeCallbacks(timeoutRunnable);
        busy = true;
        connectionReady = false;
        securityInfo = null;
        BluetoothGattService service = gatt.getService(TagProtocol.SERVICE);
        configurationCharacteristic = service == null ? null : service.getCharacteristic(TagProtocol.SETTINGS);
        extended = configurationCharacteristic != null;
        connectionSession = new TagConnectionSession(gatt, new TagConnectionSession.Listener() {
            @Override
            public void status(String text) {
                setStatus(text);
            }

            @Override
            public void firmware(String text) {
                firmwareVersion = text;
                renderParameters();
            }

            // If the device is already bonded, the session continues at once. Otherwise
            // bondReceiver waits for the result, and pairing is started only from BOND_NONE, so an
            // existing BONDING state keeps its pending dialog.
            @Override
            public void needBond() {
                if (gatt != currentGatt) return;
                if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                    connectionSession.bonded();
                } else {
                    waitingForBond = true;
                    setStatus("BLE подключено. Введите индивидуальный PIN метки в окне Android");
                    if (gatt.getDevice().getBondState() == BluetoothDevice.BOND_NONE && !gatt.getDevice().createBond()) {
                        disconnectWithStatus("Не удалось начать сопряжение: версия прочитана, серверная настройка пока недоступна");
                    }
                }
            }

            @Override
            public void failed(String message) {
                // Replaces the in-progress firmware text, so the panel does not keep showing a
                // reading state after a failure.
                if (firmwareVersion.startsWith("Читается") || firmwareVersion.startsWith("Перечитывается")) {
                    firmwareVersion = "Не удалось прочитать";
                }
                identityNotice = message;
                disconnectWithStatus(message);
            }

            @Override
            public void ready(TagProtocol.Configuration configuration, SecureTagCodec.Info info,
                              List<Integer> powers, byte[] telemetry, int mtu) {
                if (gatt != currentGatt) return;
                FoundTag scanned = foundTags.get(gatt.getDevice().getAddress());
                // A factory name seen in advertising that differs from the one read over GATT
                // aborts the link, so the device configured is the one that was listed.
                if (scanned != null && !scanned.factoryId.isEmpty() && !scanned.factoryId.equals(info.factoryId)) {
                    identityNotice = "Заводской номер в трансляции и устройстве не совпадает";
                    disconnectWithStatus(identityNotice);
                    return;
                }
                // Nulling the session lets handleRead route later reads to the enrollment or clear
                // session.
                connectionSession = null;
                connectionReady = true;
                negotiatedMtu = mtu;
                securityInfo = info;
                displayInfo = info;
                currentConfiguration = configuration;
                powerLevels.clear();
                powerLevels.addAll(powers);
                knownConfigurations.put(gatt.getDevice().getAddress(), configuration);
                if (scanned != null) {
                    scanned.factoryId = info.factoryId;
                    scanned.objectId = info.objectId == null ? "" : info.objectId;
                    scanned.configure(configuration);
                }
                readBattery(telemetry, configuration);
                busy = false;
                identityNotice = "";
                showConfiguration(configuration);
                // On a calibration reconnect, the tag must still be managed, have the same
                // identity and allow the save. The result is then saved through loadSiteProfile
                // with no code.
                if (calibration != null && calibration.phase == CalibrationJob.Phase.Reconnecting) {
                    if (!info.managed() || !calibration.sameIdentity(info) || !calibration.canSave(configuration)) {
                        cancelCalibration("Назначение или параметры метки изменились. Калибровка не записана.");
                        return;
                    }
                    calibration.phase = CalibrationJob.Phase.Saving;
                    loadSiteProfile(gatt, ProvisioningClient.slotForBle(gatt.getDevice().getAddress()), null, calibration);
                    return;
                }
                // An MTU below 193 or a write-disabled configuration is reported even though the
                // parameters were read.
                setStatus(mtu < 193
                      ? "Параметры прочитаны, но BLE MTU меньше 193. Для серверной настройки повторите подключение."
                      : !configuration.writeEnabled
                      ? "Параметры прочитаны. Метка не разрешила запись: проверьте сопряжение и PIN."
                      : "Метка подключена по BLE. Версия и параметры прочитаны. Теперь можно ввести код сервера.");
            }
        });
        setControls(false);
        // negotiatedMtu is 0 on a fresh link because detachGatt resets it, unless an MTU exchange
        // already completed.
        connectionSession.start(negotiatedMtu);
    }

    /**
     * Accepts only a 10-byte telemetry frame whose id matches the configuration. Byte 5 is the
     * level, bytes 6–7 the millivolts, bit 0 of byte 9 a valid reading and bit 1 charging. For
     * example, level 80, 3900 mV and flags 3 show 80% · 3900 мВ · заряжается; level 120 shows
     * unknown.
     */
    private void readBattery(byte[] data, TagProtocol.Configuration configuration) {
        if (data == null || data.length != 10 || TagProtocol.telemetryId(data) != configuration.tagId) {
            batteryLabel = "АКБ: измерение недоступно";
            return;
        }
        int level = TagProtocol.unsigned(data[5]);
        batteryLabel = (data[9] & 1) == 0 || level > 100
            ? getString(R.string.battery_unknown)
            : String.format(Locale.getDefault(), "Заряд: %d%% · %d мВ%s",
            level, TagProtocol.read16(data, 6), (data[9] & 2) == 0 ? "" : " · заряжается");
    }

    /**
     * While the connection session exists it receives every read. After that, enrollment gets the
     * first chance and the clear session gets reads that enrollment did not consume.
     */
    private void handleRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        if (gatt != currentGatt) return;
        if (connectionSession != null) {
            connectionSession.read(gatt, characteristic, value, status);
            return;
        }
        if (secureEnrollment != null && secureEnrollment.read(gatt, characteristic, value, status)) return;
        if (clearSession != null) clearSession.read(gatt, characteristic, value, status);
    }

    /**
     * Storing the shown configuration and enabling controls go together after a read or a write.
     */
    private void showConfiguration(TagProtocol.Configuration configuration) {
        displayConfiguration = configuration;
        renderParameters();
        setControls(true);
    }

    /**
     * Composes the panel from the most recent source: a profile written on this link, then
     * identity read over GATT, then advertised data. It is called from the tick, setControls and
     * the listeners.
     */
    private void renderParameters() {
        if (parametersText == null) return;
        if (selectedAddress.isEmpty()) {
            parametersText.setText("Выберите метку и подключитесь, чтобы прочитать параметры.");
            return;
        }
        FoundTag selected = foundTags.get(selectedAddress);
        long now = SystemClock.elapsedRealtime();
        // The factory id read over GATT wins over the advertised name.
        String factory = displayInfo != null ? displayInfo.factoryId :
            selected == null || selected.factoryId.isEmpty() ? "Не прочитан" : selected.factoryId;
        String objectId = displayProfile != null ? displayProfile.objectId :
            (displayInfo != null ? displayInfo.objectId : null);
        int role = displayProfile != null ? displayProfile.role :
            (displayInfo != null ? displayInfo.role : 0);
        int suite = displayProfile != null ? displayProfile.suite :
            (displayInfo != null ? displayInfo.suite : 0);
        // Without identity or profile data, role and suite stay 0 and their fields show as unread.
        boolean readSecurity = displayInfo != null || displayProfile != null;
        StringBuilder text = new StringBuilder()
            .append("Заводской номер: ").append(factory)
            .append("\nID объекта: ").append(!readSecurity ? "Не прочитан" : objectId == null ? "Не назначен" : objectId)
            .append("\nНазначение: ").append(readSecurity ? SecureTagCodec.roleName(role) : "Не прочитано")
            .append("\nПротокол: ").append(readSecurity ? (role == 0 ? "Только обнаружение BLE" : SecureTagCodec.suiteName(suite)) : "Не прочитан")
            .append("\nВерсия прошивки: ").append(firmwareVersion);
        if (displayConfiguration != null && displayConfiguration.extended) {
            String[] modes = {"Beacon + телеметрия", "iBeacon", "Beacon + iBeacon"};
            text.append("\nМощность: ").append(displayConfiguration.powerDbm).append(" dBm")
                .append("\nИнтервал трансляции: ").append(displayConfiguration.intervalMs).append(" мс")
                .append("\nФормат трансляции: ").append(role == 0 ? "Служебное обнаружение" : suite == 0 ? modes[displayConfiguration.mode] : "Secure · один кадр")
                .append("\nКалиброванный RSSI 1 м: ").append(displayConfiguration.rssiAtOneMeter).append(" dBm");
        }
        text.append("\n").append(batteryLabel);
        // Distance is computed only from a fresh signal, smoothed at the current time, with the
        // reference stored on the tag.
        boolean liveSignal = selected != null && selected.signal.fresh(now);
        text.append("\nRSSI: ").append(liveSignal ? selected.rssi + " dBm" : "нет свежего измерения");
        double distance = liveSignal && selected != null
            ? SignalMath.distance(selected.signal.smoothed(now), selected.reference)
            : Double.NaN;
        text.append("\nРасчётное расстояние: ").append(Double.isNaN(distance)
            ? "недоступно" : (scanning ? "≈ " : "последняя оценка ≈ ") + distanceLabel(distance));
        if (currentGatt != null) text.append("\nПри настройке трансляция приостановлена");
        // The cached server entry is shown only when both the object id and the factory id match
        // what was read.
        JSONObject server = ProvisioningClient.cached(this, ProvisioningClient.slotForBle(selectedAddress));
        if (objectId != null && objectId.equals(server.optString("object_id")) &&
            factory.equals(server.optString("factory_id"))) {
            text.append("\nНазвание на сервере: ").append(server.optString("name"));
            JSONObject profile = server.optJSONObject("settings");
            if (role == 1 && profile != null) {
                text.append("\nКоординаты: ").append(profile.optString("latitude"))
                    .append(", ").append(profile.optString("longitude"))
                    .append(suite == 0 ? " (iBeacon не передаёт их по BLE)" : "");
            }
        }
        if (readSecurity && role == 0) {
            text.append("\nРабочий ID не передаётся до назначения по коду сайта.");
        }
        // Bit 0x20 of the identity flags marks clearing support; the clear button checks the same
        // bit.
        if (displayInfo != null && (displayInfo.flags & 0x20) == 0) {
            text.append("\nДля очистки требуется прошивка ESP 3.1.0.");
        }
        if (!identityNotice.isEmpty()) text.append("\n").append(identityNotice);
        parametersText.setText(text.toString());
    }

    /**
     * Checks the preconditions, then asks for confirmation. The positive button checks again that
     * the same link and identity are current, because state can change while the dialog is open.
     */
    private void requestClear() {
        if (AppUpdates.installationPending(this)) {
            setStatus("Сначала завершите или отмените обновление приложения");
            return;
        }
        if (!connectionReady || currentGatt == null || busy || calibration != null ||
            securityInfo == null || negotiatedMtu < 131) return;
        BluetoothGatt expectedGatt = currentGatt;
        SecureTagCodec.Info selectedIdentity = securityInfo;
        String slot = ProvisioningClient.slotForBle(expectedGatt.getDevice().getAddress());
        // A managed tag can be cleared only when this phone holds a server binding for the slot.
        if (selectedIdentity.managed() && !ProvisioningClient.bound(this, slot)) {
            new AlertDialog.Builder(this)
                .setTitle("Нужны данные серверной привязки")
                .setMessage("На этом телефоне нет права отвязки на сервере. Сначала подключите метку новым кодом её остановки или транспорта, затем повторите очистку.")
                .setPositiveButton("Понятно", null)
                .show();
            return;
        }
        new AlertDialog.Builder(this)
            .setTitle("Очистить метку и отвязать?")
            .setMessage("Назначение STOP-/TR- и радиоключи профиля будут удалены из устройства. Сам объект на сервере и его история сохранятся. Заводской номер DEV-, PIN, индивидуальный ключ и калибровка сохраняются.\n\nПосле очистки рабочий ID больше не транслируется. Для нового назначения понадобится код с сайта.")
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Очистить / отвязать", (dialog, which) -> {
                if (!connectionReady || currentGatt != expectedGatt || securityInfo != selectedIdentity ||
                    busy || calibration != null) return;
                busy = true;
                setControls(false);
                // The timeout is cancelled, so the clear session runs without the activity
                // timeout; it reports the outcome through the listener.
                handler.removeCallbacks(timeoutRunnable);
                clearSession = new ClearTagSession(this, expectedGatt, slot, selectedIdentity, new ClearTagSession.Listener() {
                    @Override
                    public void status(String text) {
                        setStatus(text);
                    }

                    @Override
                    public void failed(String message) {
                        clearSession = null;
                        busy = false;
                        identityNotice = "Очистка и отвязка не подтверждены. Показано последнее прочитанное состояние; переподключитесь для проверки.";
                        disconnectWithStatus(message);
                    }

                    @Override
                    public void cleared(SecureTagCodec.Info cleared, boolean releasedOnServer) {
                        // Local cleanup runs even if the cache update throws, and the cache error
                        // replaces the success note in the panel.
                        String cacheError = null;
                        try {
                            // A cache failure does not stop the cleanup; its message is kept in
                            // identityNotice in place of the success message.
                            SecureTagCache.forget(MainActivity.this, selectedIdentity.id, selectedIdentity);
                        } catch (Exception e) {
                            cacheError = e.getMessage();
                        }
                        radioReferences.remove(selectedIdentity.id);
                        knownConfigurations.remove(selectedAddress);
                        FoundTag found = foundTags.get(selectedAddress);
                        if (found != null) {
                            found.id = 0;
                            found.objectId = "";
                            found.reference = null;
                            // A new signal window drops the history measured under the old
                            // identity.
                            found.signal = new SignalMath.Window();
                            found.secureTrusted = false;
                            found.securityLabel = "Назначение не задано";
                        }
                        displayInfo = cleared;
                        displayProfile = null;
                        clearSession = null;
                        busy = false;
                        String message = releasedOnServer
                            ? "Метка очищена и отвязана от сервера. DEV, PIN, ключ и калибровка сохранены."
                            : "Метка очищена. Серверная отвязка не выполнялась: на этом телефоне нет данных подключения.";
                        identityNotice = cacheError != null ? cacheError : message;
                        disconnectWithStatus(message);
                        // Observation resumes after clearing, so the tag's new advertising can be
                        // seen.
                        if (foreground) beginScan(false, message);
                    }
                });
                clearSession.start(negotiatedMtu);
            })
            .show();
    }

    /**
     * Offers code entry for first enrollment and, when the slot is already bound, a refresh that
     * sends no code.
     */
    private void connectToSite() {
        if (!serverReady()) {
            setStatus("Сначала найдите метку, подключитесь по BLE и дождитесь чтения версии прошивки и заводского номера");
            return;
        }
        BluetoothGatt gatt = currentGatt;
        String slot = ProvisioningClient.slotForBle(gatt.getDevice().getAddress());
        EditText code = new EditText(this);
        code.setSingleLine(true);
        code.setHint("Код с сайта: ABCD-2345");
        code.setSaveEnabled(false);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
            .setTitle("Код остановки или транспорта")
            .setMessage("Введите код со страницы «Остановки» (тип Light) либо «Идентификаторы транспорта». Устройство DEV- получит назначение STOP- или TR- и параметры с сервера. Здесь изменяется только калиброванный RSSI. BLE PIN остаётся обязательным.")
            .setView(code)
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Подключить", (prompt, which) -> loadSiteProfile(gatt, slot, code.getText().toString()));
        if (ProvisioningClient.bound(this, slot)) {
            // A null code selects the refresh path, which reuses the existing binding.
            dialog.setNeutralButton("Обновить с сайта", (prompt, which) -> loadSiteProfile(gatt, slot, null));
        }
        dialog.show();
    }

    private void loadSiteProfile(BluetoothGatt expectedGatt, String slot, String enrollmentCode) {
        loadSiteProfile(expectedGatt, slot, enrollmentCode, null);
    }

    /**
     * Single entry point for code enrollment, refresh with a null code, and calibration save. With
     * targetCalibration set, it must still be the active job, or the call returns.
     */
    private void loadSiteProfile(BluetoothGatt expectedGatt, String slot, String enrollmentCode,
                                 CalibrationJob targetCalibration) {
        if (AppUpdates.installationPending(this)) {
            setStatus("Сначала завершите или отмените обновление приложения");
            return;
        }
        // Calibration saves skip serverReady because calibration is non-null then, which
        // serverReady would reject.
        if (currentGatt != expectedGatt || busy || !connectionReady || targetCalibration == null && !serverReady() ||
            targetCalibration != null && calibration != targetCalibration) return;
        busy = true;
        setControls(false);
        setStatus(targetCalibration == null ? "Определяю назначение метки по профилю сайта…" :
            "Сохраняю калибровку профилем метки и на сервере…");
        // The timeout is cancelled, so the enrollment session runs without the activity timeout.
        handler.removeCallbacks(timeoutRunnable);
        secureEnrollment = new SecureEnrollmentSession(this, expectedGatt, slot, enrollmentCode, powerLevels,
            new SecureEnrollmentSession.Listener() {
                @Override
                public void status(String text) {
                    setStatus(text);
                }

                @Override
                public void failed(String message) {
                    secureEnrollment = null;
                    busy = false;
                    String finalMessage = targetCalibration != null ?
                        "Калибровка не подтверждена полностью. Если профиль был подготовлен, «Обновить с сайта» продолжит его сохранение. " + message : message;
                    disconnectWithStatus(finalMessage);
                }

                @Override
                public void applied(SecureTagCodec.Profile profile, SecureTagCodec.Info info) {
                    String result = SecureTagCodec.roleName(profile.role) + " · " +
                        SecureTagCodec.suiteName(profile.suite) + ": профиль записан, " +
                        "подписанное подтверждение проверено сайтом";
                    if (targetCalibration != null) {
                        result = "Калибровка " + profile.rssi + " dBm на 1 м сохранена в метке и на сервере. Последующие обновления сохранят её.";
                        calibrationText.setText(result);
                    }
                    try {
                        SecureTagCache.save(MainActivity.this, profile, info);
                        radioReferences.remove(profile.id);
                    } catch (Exception e) {
                        result += "\n" + e.getMessage();
                    }
                    // The shown configuration is rebuilt from the written profile, so the panel
                    // reflects what the tag now holds without another read.
                    TagProtocol.Configuration updated = new TagProtocol.Configuration(
                        true, true, profile.id, 0, 0,
                        profile.interval, profile.power, profile.mode, profile.rssi, 0);
                    showConfiguration(updated);
                    knownConfigurations.put(expectedGatt.getDevice().getAddress(), updated);
                    displayInfo = info;
                    displayProfile = profile;
                    FoundTag scanned = foundTags.get(expectedGatt.getDevice().getAddress());
                    if (scanned != null) {
                        scanned.factoryId = info.factoryId;
                        scanned.objectId = profile.objectId == null ? "" : profile.objectId;
                        scanned.configure(updated);
                        // Trust is reset, so the next signed frame is verified against the newly
                        // saved reference.
                        scanned.secureTrusted = false;
                    }
                    identityNotice = "Профиль записан и подтверждён сервером.";
                    renderParameters();
                    secureEnrollment = null;
                    busy = false;
                    // The link is closed after a confirmed write and observation resumes with the
                    // result as the status.
                    disconnectWithStatus(result);
                    if (foreground) beginScan(false, result);
                }
            }, targetCalibration);
        secureEnrollment.start(negotiatedMtu);
    }

    /**
     * Starts a calibration only for a managed, write-enabled, extended tag whose slot is bound on
     * this phone and whose interval is at most 1000 ms.
     */
    private void requestCalibration() {
        if (AppUpdates.installationPending(this)) {
            setStatus("Сначала завершите или отмените обновление приложения");
            return;
        }
        if (!connectionReady || securityInfo == null || !securityInfo.managed() || currentGatt == null ||
            currentConfiguration == null || !extended || busy || !currentConfiguration.writeEnabled) return;
        if (currentConfiguration.intervalMs > 1000) {
            setStatus("Для калибровки задайте на сайте интервал 100–500 мс и примените профиль. Здесь интервал не изменяется.");
            return;
        }
        BluetoothDevice device = currentGatt.getDevice();
        if (!ProvisioningClient.bound(this, ProvisioningClient.slotForBle(device.getAddress()))) {
            setStatus("Сначала подключите эту метку к серверу по коду на этом телефоне. Калибровка сохраняется и в метке, и на сайте.");
            return;
        }
        final TagProtocol.Configuration expected = currentConfiguration;
        final SecureTagCodec.Info expectedInfo = securityInfo;
        new AlertDialog.Builder(this)
            .setTitle("Калибровка на расстоянии 1 метр")
            .setMessage(String.format(Locale.getDefault(),
                "Отмерьте 1 м между меткой и этим телефоном. Не закрывайте антенны рукой; стойте неподвижно.\n\nМощность: %d dBm. Измерим RSSI за 30 секунд и автоматически сохраним результат в метке и на сервере, с проверкой записи. Для сохранения нужен интернет. ID, мощность и другие параметры не изменятся.\n\nДля другого телефона оценка расстояния может отличаться.",
                expected.powerDbm))
            .setNegativeButton("Отмена", null)
            .setPositiveButton("Начать измерение", (dialog, which) -> {
                // Checks again when the button is pressed that the link, configuration values and
                // identity are the same as when the dialog opened.
                if (!foreground || currentGatt == null || busy || !expected.sameValues(currentConfiguration) ||
                    securityInfo != expectedInfo) return;
                CalibrationJob started = new CalibrationJob(expected, SystemClock.elapsedRealtime(),
                    device.getAddress(), expectedInfo);
                started.phase = CalibrationJob.Phase.Preparing;
                calibration = started;
                calibrationDevice = device;
                // The link is dropped because the RSSI comes from advertisements; the panel notes
                // that broadcasting pauses during configuration.
                detachGatt("Отключаю соединение, чтобы измерить RSSI трансляции…");
                calibrationText.setText("Подготовка: держите этот телефон на расстоянии 1 м от метки.");
                setControls(false);
                // After 800 ms the job moves to WaitingForRadio, unless it was replaced, cancelled
                // or the app left the foreground.
                handler.postDelayed(() -> {
                    if (!foreground || calibration != started) return;
                    calibration = started.waitingForRadio(SystemClock.elapsedRealtime());
                    setControls(false);
                    if (!beginScan(false, "Калибровка: держите телефон на расстоянии 1 м · 30 секунд")) {
                        cancelCalibration("Не удалось начать измерение. Калибровка не записана.");
                    }
                }, 800L);
            })
            .show();
    }

    /**
     * Requires the Measuring phase. Too few samples or an unstable spread cancels the job;
     * otherwise the estimate is stored and the tag is reconnected for verification and saving.
     */
    private void finishCalibrationMeasurement() {
        if (calibration == null || calibration.phase != CalibrationJob.Phase.Measuring) return;
        SignalMath.Estimate estimate = calibration.measurements.finish();
        if (estimate == null) {
            cancelCalibration("Мало измерений за 30 секунд. Проверьте расстояние и интервал 100–500 мс; калибровка не записана.");
            return;
        }
        if (!estimate.stable()) {
            cancelCalibration(String.format(Locale.getDefault(),
                "Сигнал нестабилен (разброс %.1f dB). Повторите измерение без движения и препятствий. Калибровка не записана.", estimate.spread));
            return;
        }
        calibration.estimate = estimate;
        calibration.phase = CalibrationJob.Phase.Reconnecting;
        calibrationText.setText(String.format(Locale.getDefault(),
            "Измерено: %d dBm · разброс %.1f dB · проверяю параметры перед записью…",
            estimate.reference, estimate.spread));
        setControls(false);
        // The ready callback continues the save once the reread confirms the identity and the
        // values.
        openConnection(calibrationDevice);
    }

    /**
     * Ends the job, stops the scan and drops the link. When cancelled during Saving, a write may
     * already have reached the tag, so the message asks the user to check.
     */
    private void cancelCalibration(String message) {
        boolean verifying = calibration != null && calibration.phase == CalibrationJob.Phase.Saving;
        calibration = null;
        calibrationDevice = null;
        stopScan();
        detachGatt(message);
        if (verifying) {
            message += " Если запись уже началась, подключитесь и проверьте RSSI на 1 м.";
        }
        calibrationText.setText(message);
        // Observation restarts in the foreground, so the list keeps updating after the cancel.
        if (foreground) beginScan(false, message);
        else setStatus(message);
    }

    /**
     * Recomputes every button from the current flags; connected false disables all connected
     * actions. It also refreshes the parameters panel.
     */
    private void setControls(boolean connected) {
        boolean ready = connected && connectionReady && currentConfiguration != null &&
                        !busy && calibration == null;
        boolean canSaveCalibration = ready && extended && securityInfo != null && securityInfo.managed();
        if (siteButton != null) siteButton.setEnabled(ready && serverReady());
        if (clearButton != null) clearButton.setEnabled(ready && extended && securityInfo != null &&
            (securityInfo.flags & 0x20) != 0 && negotiatedMtu >= 131 && currentConfiguration.writeEnabled);
        boolean measuring = calibration != null && (calibration.phase == CalibrationJob.Phase.Measuring ||
                            calibration.phase == CalibrationJob.Phase.WaitingForRadio ||
                            calibration.phase == CalibrationJob.Phase.Preparing);
        // While measuring, the button stays enabled so it can cancel; during the later phases it
        // is disabled and shows the saving label.
        calibrateButton.setEnabled(measuring || ready && extended && canSaveCalibration && currentConfiguration.writeEnabled);
        calibrateButton.setText(calibration == null ? getString(R.string.calibrate) :
            measuring ? "Отменить калибровку" : "Сохраняю калибровку…");
        // Scanning is locked while busy and during the reconnect and save phases of a calibration.
        scanButton.setEnabled(!busy && (calibration == null || measuring));
        renderParameters();
    }

    /**
     * Site enrollment also needs bit 0x10 in the identity flags and an MTU of at least 193, beyond
     * the link and idle checks.
     */
    private boolean serverReady() {
        return connectionReady && currentGatt != null && currentConfiguration != null &&
            extended && !busy && calibration == null && securityInfo != null &&
            (securityInfo.flags & 0x10) != 0 && negotiatedMtu >= 193 && currentConfiguration.writeEnabled;
    }

    /**
     * Replaces any pending timeout, so only the latest deadline fires.
     */
    private void armTimeout(long millis) {
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, millis);
    }

    private void setStatus(String text) { statusText.setText(text); }

    /**
     * Also ends any calibration and shows the text in its area. detachGatt alone keeps the job,
     * which the calibration flow uses when it drops the link on purpose.
     */
    private void disconnectWithStatus(String text) {
        if (calibration != null) {
            calibrationText.setText(text);
        }
        calibration = null;
        calibrationDevice = null;
        detachGatt(text);
    }

    /**
     * Closes every session before the GATT client, so no session acts on a closed link, then
     * resets all link state and updates the controls.
     */
    private void detachGatt(String text) {
        handler.removeCallbacks(timeoutRunnable);
        if (secureEnrollment != null) {
            secureEnrollment.close();
            secureEnrollment = null;
        }
        if (clearSession != null) {
            clearSession.close();
            clearSession = null;
        }
        if (connectionSession != null) {
            connectionSession.close();
            connectionSession = null;
        }
        connectionReady = false;
        discovering = false;
        negotiatedMtu = 0;
        securityInfo = null;
        BluetoothGatt gatt = currentGatt;
        currentGatt = null;
        configurationCharacteristic = null;
        currentConfiguration = null;
        waitingForBond = false;
        busy = false;
        setControls(false);
        disconnectButton.setEnabled(false);
        if (gatt != null) {
            // disconnect is attempted only with permissions granted; close is called in any case
            // to release the client.
            if (hasPermissions()) gatt.disconnect();
            gatt.close();
        }
        setStatus(text);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied prompt only updates the status; scanning restarts only when every permission is
        // granted.
        if (requestCode == REQUEST_PERMISSIONS) {
            if (hasPermissions()) startScanWithChecks();
            else setStatus("Для поиска iBeacon разрешите Bluetooth и точное местоположение. GPS-координаты не читаются.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each settings screen restarts the checks only if it left its setting enabled.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) startScanWithChecks();
        if (requestCode == REQUEST_ENABLE_LOCATION) {
            LocationManager locationManager = getSystemService(LocationManager.class);
            if (locationManager != null && locationManager.isLocationEnabled()) startScanWithChecks();
        }
    }

    @Override
    protected void onDestroy() {
        // The static reference is cleared only if it still points to this instance.
        if (liveActivity == this) liveActivity = null;
        stopScan();
        unregisterReceiver(bondReceiver);
        disconnectWithStatus("");
        // Removes the tick and any pending timeout or delayed calibration step.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppUpdates.checkOnOpen(this);
        foreground = true;
        // Removing before posting keeps a single tick loop when onStart repeats.
        handler.removeCallbacks(liveTickRunnable);
        handler.post(liveTickRunnable);
    }

    @Override
    protected void onStop() {
        foreground = false;
        handler.removeCallbacks(liveTickRunnable);
        stopScan();
        // Calibration phases that need live advertisements cannot continue in the background;
        // reconnect and save phases keep running.
        if (calibration != null && (calibration.phase == CalibrationJob.Phase.Measuring ||
                                    calibration.phase == CalibrationJob.Phase.WaitingForRadio ||
                                    calibration.phase == CalibrationJob.Phase.Preparing)) {
            cancelCalibration("Калибровка прервана: приложение ушло в фон. Настройки не изменены.");
        }
        super.onStop();
    }

    /**
     * Per-tag state from scanning, combined with the observation data of the superclass.
     * configurationSeen records that any connectable frame arrived, and secureTrusted records a
     * verified signed frame.
     */
    private static final class FoundTag extends TagObservation {
        boolean configurationSeen;
        boolean secureTrusted;
        boolean connectable = true;
        String securityLabel = "";
        String factoryId = "";
        String objectId = "";
        final BluetoothDevice device;

        FoundTag(BluetoothDevice device) { this.device = device; }
    }
}
