/*
 * Bridges a Flutter method channel named "ble_plugin" to Bluetooth LE advertising. Each command
 * case asks Tool2 for a payload, takes 26 of its bytes and turns them into thirteen 16-bit service
 * UUIDs. It pairs that with a second advertisement built by Tool2.encode from the same call's
 * arguments. startAdvertising puts the two in advertiseDataPair, resets attemptCount to 0 and
 * wakes AdvertiseLoopThread. That thread alternates the two for 20 rounds of 200 ms and then waits
 * for the next request. attemptCount and lock are shared by the channel thread, the loop thread
 * and the advertise callbacks, and setting attemptCount to 20 is how every stop path idles the
 * loop.
 */
package ble.plugin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelUuid;
import android.util.Log;

import com.jingyuan.encodelib.Tool2;

import java.util.Arrays;
import java.util.List;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class BlePlugin implements MethodChannel.MethodCallHandler, FlutterPlugin, ActivityAware {

    /**
     * Cleared when the engine detaches.
     */
    private MethodChannel methodChannel;
    /**
     * Null on a device without Bluetooth; onMethodCall then answers only isAvailable.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set only by initAdvertising when the adapter is enabled; stays null otherwise until
     * ensureInitialized retries.
     */
    private BluetoothLeAdvertiser advertiser;
    private Activity activity;
    /**
     * Replaced on every start request with the caller's duration as timeout; the loop thread and
     * callbacks read whichever value is current.
     */
    private AdvertiseSettings advertiseSettings;

    /**
     * Two slots picked by attemptCount % 2, so even rounds send slot 0 and odd rounds slot 1. The
     * array itself is never replaced, so the loop's condition stays true and the thread waits
     * instead of ending.
     */
    private AdvertiseData[] advertiseDataPair = new AdvertiseData[2];
    /**
     * 20 means idle. startAdvertising resets it to 0 and each loop round adds one, so a request
     * sends for about 20 × 200 ms = 4 s.
     */
    private int attemptCount = 20;
    /**
     * Created lazily and recreated only if the previous thread is no longer alive.
     */
    private AdvertiseLoopThread advertiseThread;
    private RestartAdvertiseCallback startCallback;
    private SilentAdvertiseCallback silentCallback;

    /**
     * Monitor for the loop's wait and notify and for writes to attemptCount.
     */
    private final Object lock = new Object();
    /**
     * Maps 0 to 15 to one uppercase hex digit. For example, 11 gives 11 - 9 = 2, which is "B".
     * Callers pass only value / 16 and value % 16 of a 0 to 255 value, so the default branch is
     * not reached from them.
     */
    private String toHexChar(final int hex) {
        if(hex<=9){
            return String.valueOf(hex);
        }
        switch (hex - 9) {
            case 1:
                return "A";
            case 2:
                return "B";
            case 3:
                return "C";
            case 4:
                return "D";
            case 5:
                return "E";
            case 6:
                return "F";
            default:
                return String.valueOf(hex);
        }
    }

    /**
     * Assumes exactly 26 input bytes: a shorter array leaves null entries that become "nullnull"
     * strings, and a longer one overflows byteHex.
     */
    private String[] bytesToHexChar(byte[] bytes) {
        // Example: input bytes 0x12, 0xAB give byteHex "12", "AB", and the pair becomes "AB12", so
        // each pair is read as a little-endian 16-bit value.
        String[] hexStr = new String[13];
        String[] byteHex = new String[26];
        for (int i = 0; i < bytes.length; i++) {
            // The mask stops a negative Java byte from giving negative digits: (byte) 0xAB is -85,
            // masked to 171, which splits into 10 and 11, giving "AB".
            int value = (bytes[i] & 0xff);
            byteHex[i] = toHexChar(value / 16) + toHexChar(value % 16);
        }

        // Each output entry is a byte pair with the two bytes swapped.
        for (int i = 0; i < 26; i += 2) {
            hexStr[i / 2] = byteHex[i + 1] + byteHex[i];
        }
        return hexStr;
    }

    /**
     * Also replaces advertiseSettings with the call's duration, so every command call needs a
     * "duration" argument. The bytes from Tool2.encode go through buildAdvertiseData, which needs
     * them to be exactly 26 long.
     */
    private AdvertiseData buildEncodedAdvertiseData(MethodCall call, AdvertiseData advertiseData) {
        final Integer duration = (Integer) call.argument("duration");
        // setTimeout takes an int, so a missing duration fails on unboxing; the builder also
        // rejects timeouts outside 0 to 180000 ms.
        advertiseSettings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTimeout(duration)
                .setConnectable(true)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();
        final Integer count = (Integer) call.argument("count");
        final Integer opcode = (Integer) call.argument("opcode");
        final Integer uk2 = (Integer) call.argument("uk2");
        final byte[] address = (byte[]) call.argument("address");
        final Integer groupIndex = (Integer) call.argument("groupIndex");
        final byte[] payloadLength2 = (byte[]) call.argument("payloadlength2");
        final Integer payloadLength1 = (Integer) call.argument("payloadlength1");
        final Integer src = (Integer) call.argument("src");
        byte[] encodedBytes = Tool2.encode(count, opcode, uk2, address, groupIndex, payloadLength2, payloadLength1, src);
        return buildAdvertiseData(encodedBytes);
    }

    /**
     * Each string becomes a 16-bit UUID in the Bluetooth base form; for example, "ABCD" becomes
     * 0000ABCD-0000-1000-8000-00805f9b34fb. A null "data" list throws at size().
     */
    private AdvertiseData buildUuidAdvertiseData(MethodCall call) {
        final List<String> data = (List<String>) call.argument("data");
        AdvertiseData.Builder advertiseDataBuilder = new AdvertiseData.Builder();
        for (int i = 0; i < data.size(); i++) {
            advertiseDataBuilder.addServiceUuid(ParcelUuid.fromString("0000" + data.get(i) + "-0000-1000-8000-00805f9b34fb"));
        }

        return advertiseDataBuilder.build();
    }

    /**
     * Thirteen 16-bit UUIDs make one list field of 2 + 26 = 28 bytes, within the 31-byte legacy
     * advertising payload.
     */
    private AdvertiseData buildAdvertiseData(byte[] encodedBytes) {
        String[] hexes = bytesToHexChar(encodedBytes);

        AdvertiseData.Builder advertiseDataBuilder = new AdvertiseData.Builder();
        for (String hex : hexes) {
            advertiseDataBuilder.addServiceUuid(ParcelUuid.fromString("0000" + hex + "-0000-1000-8000-00805f9b34fb"));
        }
        return advertiseDataBuilder.build();
    }



    /**
     * Does nothing while the adapter is missing or off, leaving advertiser null. The 2000 ms
     * timeout set here lasts only until the first start request replaces advertiseSettings.
     */
    private void initAdvertising() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
            startCallback = new RestartAdvertiseCallback();
            silentCallback = new SilentAdvertiseCallback();
            advertiseSettings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setTimeout(2000)
                    .setConnectable(true)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .build();
            Log.i("BlePlugin", "蓝牙发包初始化结果:" + Tool2.init());
        }

    }

    /**
     * Retries setup for the case where Bluetooth was off when the plugin attached; if it is still
     * off, advertiser stays null.
     */
    private void ensureInitialized(MethodChannel.Result result) {
        if (advertiser == null) {
            initAdvertising();
        }
    }

    private void setup(final BinaryMessenger messenger, final Activity activity) {
        // A null activity leaves any activity already set in place.
        if (activity != null) this.activity = activity;
        this.methodChannel = new MethodChannel(messenger, "ble_plugin");
        this.methodChannel.setMethodCallHandler(this);
        // Returns null on a device without Bluetooth, which onMethodCall checks on every call.
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.initAdvertising();
    }

    /**
     * The slots are written before the count is reset, so rounds counted from 0 pick up the new
     * data. The reset happens under lock, so a waitForSignal that checks afterwards does not wait.
     */
    private void startAdvertising(AdvertiseData data0, AdvertiseData data1) {
        advertiseDataPair[0] = data0;
        advertiseDataPair[1] = data1;
        if (advertiseThread == null || !advertiseThread.isAlive()) {
            advertiseThread = new AdvertiseLoopThread();
            advertiseThread.start();
        }
        synchronized (lock) {
            attemptCount = 0;
        }
        // A notify sent while the thread is busy advertising is lost, but attemptCount was reset,
        // so the loop keeps going without needing it, and waitForSignal does not wait then.
        notifyWaiter();
    }

    /**
     * The condition is checked again under lock so a reset made just before is not slept through.
     * After one wake-up or an interrupt the loop re-evaluates everything, so a spurious wake-up
     * only costs one extra check.
     */
    private void waitForSignal() {
        synchronized (lock) {
            try {
                if (attemptCount >= 20 || !bluetoothAdapter.isEnabled()) lock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * notify wakes at most one thread, and the loop thread is the only one that waits on lock.
     */
    private void notifyWaiter() {
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Runs for the life of the process. While attemptCount is below 20 and Bluetooth is on, it
     * sends one slot per 200 ms round. Otherwise it blocks in waitForSignal until a start request
     * notifies it.
     */
    class AdvertiseLoopThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (advertiseDataPair != null && advertiseDataPair.length > 0) {
                if (attemptCount < 20 && bluetoothAdapter.isEnabled()) {
                    // Both earlier advertisements are stopped first, because Android refuses to
                    // start a second advertisement with a callback that is still in use.
                    advertiser.stopAdvertising(startCallback);
                    advertiser.stopAdvertising(silentCallback);
                    // Rounds 0, 1, 2 … 19 send slots 0, 1, 0 … 1.
                    advertiser.startAdvertising(advertiseSettings, advertiseDataPair[attemptCount % 2], startCallback);
                    try {
                        Thread.sleep(200);
                        synchronized (lock) {
                            attemptCount++;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // After the 20th round the last advertisement is stopped at once instead of
                    // running until its timeout.
                    if (attemptCount >= 20) {
                        advertiser.stopAdvertising(startCallback);
                        advertiser.stopAdvertising(silentCallback);
                    }
                } else {
                    waitForSignal();
                }
            }
        }
    }

    /**
     * Whether the start succeeds or fails, the same slot is started again under silentCallback, so
     * a second advertisement with the same data runs beside the first until the next round stops
     * both.
     */
    class RestartAdvertiseCallback extends AdvertiseCallback {
        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            advertiser.startAdvertising(advertiseSettings, advertiseDataPair[attemptCount % 2], silentCallback);
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            advertiser.startAdvertising(advertiseSettings, advertiseDataPair[attemptCount % 2], silentCallback);
        }
    }

    /**
     * Adds no behaviour; a separate callback object is needed so this second advertisement can be
     * started and stopped on its own.
     */
    class SilentAdvertiseCallback extends AdvertiseCallback {
        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
        }
    }


    /* -------------------------------------------------------------------------
     * Activity Lifecycle Methods
     * ------------------------------------------------------------------------- */
    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        // The activity is used only by "launch" and "open"; while it is null, those calls start
        // nothing but still report success.
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }


    /* -------------------------------------------------------------------------
     * FlutterPlugin Methods
     * ------------------------------------------------------------------------- */
    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // attemptCount is set to 20 before stopping, so the loop will not start another round
        // afterwards; the thread stays alive in waitForSignal.
        this.methodChannel.setMethodCallHandler(null);
        this.methodChannel = null;
        synchronized (lock) {
            attemptCount = 20;
        }
        if (advertiser != null) {
            advertiser.stopAdvertising(startCallback);
            advertiser.stopAdvertising(silentCallback);
        }
    }

    /**
     * Passes the current activity field, which is null unless an activity was attached earlier.
     */
    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        setup(binding.getBinaryMessenger(), activity);
    }

    /**
     * Without an adapter, every method except isAvailable fails. Non-command methods return early,
     * while command cases build advertiseData and fall through to the shared start call at the
     * end.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (bluetoothAdapter == null && !"isAvailable".equals(call.method)) {
            result.error("bluetooth_unavailable", "the device does not have bluetooth", null);
            return;
        }

        AdvertiseData advertiseData;
        switch (call.method) {
            case "launch":
                // A missing android_id falls back to this app's own package name.
                String pkg = (String) call.argument("android_id");
                if (pkg == null && this.activity != null) {
                    pkg = this.activity.getPackageName();
                }
                if (this.activity != null) {
                    this.activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
                }
                result.success(null);
                return;

            case "isAvailable":
                result.success(bluetoothAdapter != null);
                return;
            case "isOn":
                result.success(bluetoothAdapter.isEnabled());
                return;
            case "open":
                // Request code 80; success is returned before the user answers the enable dialog,
                // and the answer is not handled here.
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                if (activity != null) {
                    activity.startActivityForResult(intent, 80);
                }
                Log.i("BlePlugin", "onMethodCall: startActivityForResult下一行");
                result.success(null);
                return;

            case "stopAdvertising":
                // Idles the loop the same way engine detach does; a later start request resets the
                // count and wakes it again.
                synchronized (lock) {
                    attemptCount = 20;
                }
                if (advertiser != null) {
                    advertiser.stopAdvertising(startCallback);
                    advertiser.stopAdvertising(silentCallback);
                }
                result.success(true);
                return;
            case "startAdvertising":
                // The UUID data goes into both slots, so every round sends the same advertisement.
                ensureInitialized(result);
                final Integer duration = (Integer) call.argument("duration");
                advertiseSettings = new AdvertiseSettings.Builder()
                        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                        .setTimeout(duration)
                        .setConnectable(true)
                        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                        .build();
                AdvertiseData uuidData = buildUuidAdvertiseData(call);
                startAdvertising(uuidData, uuidData);
                result.success(true);
                return;

            // var1 is read as Number because the Flutter codec delivers a large Dart int as Long
            // and a small one as Integer. The (int) casts accept only Integer, so a Long or
            // missing argument throws.
            case "Common": {
                ensureInitialized(result);
                final Number var1;
                final int var2, p0, p1, p2, p3, p4, p5, p6, opCode;
                var1 = (Number) call.argument("var1");
                var2 = (int) call.argument("var2");
                opCode = (int) call.argument("opCode"); // 获取 opCode
                p0 = (int) call.argument("p0"); // 获取 p0
                p1 = (int) call.argument("p1"); // 获取 p1
                p2 = (int) call.argument("p2"); // 获取 p2
                p3 = (int) call.argument("p3"); // 获取 p3
                p4 = (int) call.argument("p4"); // 获取 p4
                p5 = (int) call.argument("p5"); // 获取 p5
                p6 = (int) call.argument("p6"); // 获取 p6
                byte[] payload = Tool2.common((int) call.argument("type"), var1.longValue(), var2, opCode,p0,p1,p2,p3,p4,p5,p6);
                // Bytes 5 to 30 are the 26 bytes that bytesToHexChar expects; a payload shorter
                // than 31 bytes is padded with zeros by copyOfRange.
                advertiseData = buildAdvertiseData(Arrays.copyOfRange(payload, 5, 31));
                break;
            }


            case "Temperature": {
                ensureInitialized(result);
                final Number var1;
                final int var2;
                final int var3;
                final int eid;
                var1 = (Number) call.argument("var1");
                var2 = (int) call.argument("var2");
                var3 = (int) call.argument("var3");
                eid = (int) call.argument("var4");
                // Masking and then casting keeps the low 16 bits; for example, 70000 becomes 4464
                // and 65535 becomes -1 as a short.
                byte[] payload = Tool2.temperature((int) call.argument("type"), var1.longValue(), var2, (short) (var3 & 0xFFFF), (short) (eid & 0xFFFF));
                advertiseData = buildAdvertiseData(Arrays.copyOfRange(payload, 5, 31));
                break;
            }
            case "DimmingNight": {
                ensureInitialized(result);
                final Number var1;
                final int var2;
                var1 = (Number) call.argument("var1");
                var2 = (int) call.argument("var2");
                byte[] payload = Tool2.dimmingNight((int) call.argument("type"), var1.longValue(), var2);
                advertiseData = buildAdvertiseData(Arrays.copyOfRange(payload, 5, 31));
                break;
            }
            case "TimingClose": {
                ensureInitialized(result);
                final Number var1;
                final int var2;
                final int var3;
                var1 = (Number) call.argument("var1");
                var2 = (int) call.argument("var2");
                var3 = (int) call.argument("var3");

                byte[] payload = Tool2.timingClose((int) call.argument("type"), var1.longValue(), var2, var3);
                advertiseData = buildAdvertiseData(Arrays.copyOfRange(payload, 5, 31));
                break;
            }
            case "FanSpeed": {
                ensureInitialized(result);
                final Number var1;
                final int var2, var3, var4;

                var1 = (Number) call.argument("var1");
                var2 = (int) call.argument("var2");
                var3 = (int) call.argument("var3");
                var4 = (int) call.argument("var4");
                byte[] payload = Tool2.fanSpeed((int) call.argument("type"), var1.longValue(), var2, (short) (var3 & 0xFFFF), (short) (var4 & 0xFFFF));
                advertiseData = buildAdvertiseData(Arrays.copyOfRange(payload, 5, 31));
                break;
            }
            case "SwingOnOff": {
                ensureInitialized(result);
                final Number var1;
                final int var2;
                final boolean flag;
                var1 = (Number) call.argument("var1");
                var2 = (int) call.argument("var2");
                // Unboxing a missing "flag" argument throws NullPointerException.
                flag = (boolean) call.argument("flag");
                byte[] payload = Tool2.swingOnOff((int) call.argument("type"), var1.longValue(), var2, flag);
                advertiseData = buildAdvertiseData(Arrays.copyOfRange(payload, 5, 31));
                break;
            }
            case "FanMode": {
                ensureInitialized(result);
                final Number var1;
                final int var2, var3;

                var1 = (Number) call.argument("var1");
                var2 = (int) call.argument("var2");
                var3 = (int) call.argument("var3");
                byte[] payload = Tool2.fanMode((int) call.argument("type"), var1.longValue(), var2, (short) (var3 & 0xFFFF));
                advertiseData = buildAdvertiseData(Arrays.copyOfRange(payload, 5, 31));
                break;
            }
            case "RgbSwitch": {
                ensureInitialized(result);
                final Number var1;
                final int var2, var3, var4, var5;

                var1 = (Number) call.argument("var1");
                var2 = (int) call.argument("var2");
                var3 = (int) call.argument("var3");
                var4 = (int) call.argument("var4");
                var5 = (int) call.argument("var5");
                byte[] payload = Tool2.rgbSwitch((int) call.argument("type"), var1.longValue(), var2, var3, var4, var5);
                advertiseData = buildAdvertiseData(Arrays.copyOfRange(payload, 5, 31));
                break;
            }
            case "LockPairing": {
                ensureInitialized(result);
                final Number var1;
                final int var2;
                final boolean flag;
                var1 = (Number) call.argument("var1");
                var2 = (int) call.argument("var2");
                flag = (boolean) call.argument("flag");
                // This method name maps to Tool2.lockOnOff.
                byte[] payload = Tool2.lockOnOff((int) call.argument("type"), var1.longValue(), var2, flag);
                advertiseData = buildAdvertiseData(Arrays.copyOfRange(payload, 5, 31));
                break;
            }
            case "Binding": {
                ensureInitialized(result);
                final Number var1;
                final int var2;
                final boolean flag;
                var1 = (Number) call.argument("var1");
                var2 = (int) call.argument("var2");
                flag = (boolean) call.argument("flag");
                byte[] payload = Tool2.binding((int) call.argument("type"), var1.longValue(), var2, flag);
                advertiseData = buildAdvertiseData(Arrays.copyOfRange(payload, 5, 31));
                break;
            }
            case "WarmOnOff": {
                ensureInitialized(result);
                final Number var1;
                final int var2, var3;
                final boolean flag;
                var1 = (Number) call.argument("var1");
                var2 = (int) call.argument("var2");
                var3 = (int) call.argument("var3");
                flag = (boolean) call.argument("flag");
                byte[] payload = Tool2.warmOnOff((int) call.argument("type"), var1.longValue(), var2, var3, flag);
                advertiseData = buildAdvertiseData(Arrays.copyOfRange(payload, 5, 31));
                break;
            }
            case "WindDircOnOff": {
                ensureInitialized(result);
                final Number var1;
                final int var2;
                final boolean flag;
                var1 = (Number) call.argument("var1");
                var2 = (int) call.argument("var2");
                flag = (boolean) call.argument("flag");
                byte[] payload = Tool2.windDircOnOff((int) call.argument("type"), var1.longValue(), var2, flag);
                advertiseData = buildAdvertiseData(Arrays.copyOfRange(payload, 5, 31));
                break;
            }
            case "SceneReset": {
                ensureInitialized(result);
                final Number var1;
                final int var2, var3;

                var1 = (Number) call.argument("var1");
                var2 = (int) call.argument("var2");
                var3 = (int) call.argument("var3");
                byte[] payload = Tool2.sceneReset((int) call.argument("type"), var1.longValue(), var2, var3);
                advertiseData = buildAdvertiseData(Arrays.copyOfRange(payload, 5, 31));
                break;
            }
            case "SceneSwitch": {
                ensureInitialized(result);
                final Number var1;
                final int var2, var3;

                var1 = (Number) call.argument("var1");
                var2 = (int) call.argument("var2");
                var3 = (int) call.argument("var3");
                byte[] payload = Tool2.sceneSwitch((int) call.argument("type"), var1.longValue(), var2, var3);
                advertiseData = buildAdvertiseData(Arrays.copyOfRange(payload, 5, 31));
                break;
            }
            case "SceneSet": {
                ensureInitialized(result);
                final Number var1;
                final int var2, var3;

                var1 = (Number) call.argument("var1");
                var2 = (int) call.argument("var2");
                var3 = (int) call.argument("var3");
                byte[] payload = Tool2.sceneSet((int) call.argument("type"), var1.longValue(), var2, var3);
                advertiseData = buildAdvertiseData(Arrays.copyOfRange(payload, 5, 31));
                break;
            }
            case "SceneOn": {
                ensureInitialized(result);
                final Number var1;
                final int var2;

                var1 = (Number) call.argument("var1");
                var2 = (int) call.argument("var2");
                byte[] payload = Tool2.sceneOn((int) call.argument("type"), var1.longValue(), var2);
                advertiseData = buildAdvertiseData(Arrays.copyOfRange(payload, 5, 31));
                break;
            }
            case "Dimming": {
                ensureInitialized(result);
                final Number var1;
                final int var2, var3, var4;

                var1 = (Number) call.argument("var1");
                var2 = (int) call.argument("var2");
                var3 = (int) call.argument("var3");
                var4 = (int) call.argument("var4");
                byte[] payload = Tool2.dimming((int) call.argument("type"), var1.longValue(), var2, var3, var4);
                advertiseData = buildAdvertiseData(Arrays.copyOfRange(payload, 5, 31));
                break;
            }

            case "AidOnOff": {
                ensureInitialized(result);
                final Number var1;
                final int var2;
                final boolean flag;
                var1 = (Number) call.argument("var1");
                var2 = (int) call.argument("var2");
                flag = (boolean) call.argument("flag");
                byte[] payload = Tool2.aidOnOff((int) call.argument("type"), var1.longValue(), var2, flag);
                advertiseData = buildAdvertiseData(Arrays.copyOfRange(payload, 5, 31));
                break;
            }
            case "RgbAuto": {
                ensureInitialized(result);
                final Number var1;
                final int var2;
                final boolean flag;
                var1 = (Number) call.argument("var1");
                var2 = (int) call.argument("var2");
                flag = (boolean) call.argument("flag");
                byte[] payload = Tool2.rgbAuto((int) call.argument("type"), var1.longValue(), var2, flag);
                advertiseData = buildAdvertiseData(Arrays.copyOfRange(payload, 5, 31));
                break;
            }
            case "Ventilation": {
                ensureInitialized(result);
                final Number var1;
                final int var2, var3;

                var1 = (Number) call.argument("var1");
                var2 = (int) call.argument("var2");
                var3 = (int) call.argument("var3");
                // Same 16-bit truncation as in Temperature, applied to var3.
                byte[] payload = Tool2.ventilation((int) call.argument("type"), var1.longValue(), var2, (short) (var3 & 0xFFFF));
                advertiseData = buildAdvertiseData(Arrays.copyOfRange(payload, 5, 31));
                break;
            }

            case "GenericOnOff": {
                ensureInitialized(result);
                final Number var1;
                final int var2;
                final boolean flag;

                var1 = (Number) call.argument("var1");
                var2 = (int) call.argument("var2");
                flag = (boolean) call.argument("flag");
                byte[] payload = Tool2.genericOnOff((int) call.argument("type"), var1.longValue(), var2, flag);
                advertiseData = buildAdvertiseData(Arrays.copyOfRange(payload, 5, 31));
                break;
            }

            case "LampOnOff": {
                ensureInitialized(result);
                final Number var1;
                final int var2;
                final boolean flag;
                var1 = (Number) call.argument("var1");
                var2 = (int) call.argument("var2");
                flag = (boolean) call.argument("flag");
                byte[] payload = Tool2.lampOnOff((int) call.argument("type"), var1.longValue(), var2, flag);
                advertiseData = buildAdvertiseData(Arrays.copyOfRange(payload, 5, 31));
                break;
            }

            // Unknown method names reach only this branch and never touch the advertising state.
            default:
                result.notImplemented();
                return;
        }
        // The Tool2.encode data goes in slot 0 and the command data in slot 1, so the two
        // alternate each round. The encode arguments, such as count and opcode, are therefore
        // needed on every command call.
        startAdvertising(buildEncodedAdvertiseData(call, advertiseData), advertiseData);
        result.success(true);
    }
}
