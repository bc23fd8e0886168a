/*
 * Drives BlePlugin through its Flutter method channel under Robolectric, as the Dart side would.
 * It checks each reply and what the plugin did to the shadowed Bluetooth adapter, advertiser and
 * activity. BleHost.attach builds a new plugin, and call turns its reply into text such as
 * "success true". awaitAdvertised polls the shadow advertiser's last data until each expected
 * payload has appeared. Expected command payloads come from the Tool2 stub, given the same values
 * that commandArguments hands the plugin.
 */
package ble.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.content.Intent;
import android.os.ParcelUuid;

import com.jingyuan.encodelib.Tool2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import example.BleHost;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

@RunWith(RobolectricTestRunner.class)
public class BlePluginTest {
    /**
     * Shared by commandArguments and the expected encode call, so the address payload the plugin
     * builds can equal the expected one.
     */
    private static final byte[] ADDRESS = {1, 2};
    private static final byte[] PAYLOAD_LENGTH2 = {5, 6};

    private Activity activity;

    @Before
    public void setUp() {
        // Every test starts with Bluetooth on. Tests that need it off or missing change the shadow
        // themselves.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private String call(String method, Map<String, Object> arguments) {
        // Attaches a new plugin on every call, so calls made through this overload share no
        // plugin. Tests needing several calls on one plugin keep one handler and use the other
        // overload.
        return call(BleHost.attach(activity), method, arguments);
    }

    private static String call(MethodChannel.MethodCallHandler channel, String method,
            Map<String, Object> arguments) {
        BleHost.Reply reply = new BleHost.Reply();
        channel.onMethodCall(new MethodCall(method, arguments), reply);
        // Reply starts as "no reply", so a handler that never answers shows as that text. A null
        // result reads "success null".
        return reply.text;
    }

    private static Map<String, Object> arguments(Object... pairs) {
        Map<String, Object> arguments = new HashMap<>();
        // Pairs are key then value. A key that is not a String makes the cast throw
        // ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) arguments.put((String) pairs[i], pairs[i + 1]);
        return arguments;
    }

    /** Arguments for every command: the address fields that encode takes and each value. */
    private static Map<String, Object> commandArguments(int var1) {
        // var3 is 40000, above Short.MAX_VALUE, so the (short) casts in the expected payloads wrap
        // it to 40000 - 65536 = -25536.
        Map<String, Object> arguments = arguments("duration", 1000, "count", 11, "opcode", 12,
                "uk2", 13, "address", ADDRESS, "groupIndex", 14, "payloadlength2", PAYLOAD_LENGTH2,
                "payloadlength1", 15, "src", 16, "type", 1, "var1", var1, "var2", 2,
                "var3", 40000, "var4", 5, "var5", 6, "flag", true, "opCode", 9);
        // p0 to p6 become 10 to 16, the last seven arguments that Tool2.common takes.
        for (int p = 0; p <= 6; p++) arguments.put("p" + p, 10 + p);
        return arguments;
    }

    /** What the advertiser must send for 26 bytes: each pair of bytes, swapped, as a UUID. */
    private static AdvertiseData advertised(byte[] bytes) {
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        // Makes 13 UUIDs from 26 bytes, and fewer bytes throw ArrayIndexOutOfBoundsException. The
        // byte at i + 1 goes first, so the bytes 0x12, 0x34 give
        // 00003412-0000-1000-8000-00805f9b34fb.
        for (int i = 0; i < 26; i += 2) {
            builder.addServiceUuid(ParcelUuid.fromString(String.format(
                    "0000%02X%02X-0000-1000-8000-00805f9b34fb", bytes[i + 1], bytes[i])));
        }
        return builder.build();
    }

    /** Waits until the advertiser has sent each of the given data at least once. */
    private static void awaitAdvertised(AdvertiseData... expected) throws InterruptedException {
        // a list, not a set: AdvertiseData's hashCode differs between equal data
        List<AdvertiseData> unseen = new ArrayList<>(Arrays.asList(expected));
        // Polls up to 300 times, 10 ms apart, about 3 s. Each poll removes whichever expected data
        // is current, so payloads the advertiser alternates between are each caught when they come
        // up.
        for (int wait = 0; wait < 300 && !unseen.isEmpty(); wait++) {
            unseen.remove(BleHost.lastAdvertisement());
            Thread.sleep(10);
        }
        // Any data not seen in time fails the test, and the leftovers are shown.
        assertEquals("not advertised", List.of(), unseen);
    }

    @Test
    public void isAvailableAndIsOnReportTheAdapter() {
        MethodChannel.MethodCallHandler channel = BleHost.attach(activity);
        // The shadow reports Bluetooth as supported, and setUp enabled it, so both calls answer
        // true.
        assertEquals("success true", call(channel, "isAvailable", null));
        assertEquals("success true", call(channel, "isOn", null));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("success false", call(channel, "isOn", null));
    }

    @Test
    public void withoutBluetoothOnlyIsAvailableAnswers() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        MethodChannel.MethodCallHandler channel = BleHost.attach(activity);
        // With no Bluetooth, isAvailable must answer false, while isOn and open must both give the
        // same error.
        assertEquals("success false", call(channel, "isAvailable", null));
        String unavailable = "error bluetooth_unavailable: the device does not have bluetooth";
        assertEquals(unavailable, call(channel, "isOn", null));
        assertEquals(unavailable, call(channel, "open", null));
    }

    @Test
    public void openAsksToEnableBluetooth() {
        // open is expected to answer null at once and then ask the activity for a result.
        assertEquals("success null", call("open", null));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.intent.getAction());
        // The plugin must use 80 as the request code of the enable request.
        assertEquals(80, started.requestCode);
    }

    @Test
    public void launchOpensTheStorePageOfTheGivenOrOwnPackage() {
        MethodChannel.MethodCallHandler channel = BleHost.attach(activity);
        // With android_id given, the plugin opens that package's store page. With no arguments it
        // falls back to the activity's own package name.
        assertEquals("success null", call(channel, "launch", arguments("android_id", "com.example.lamp")));
        Intent given = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, given.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.lamp", given.getDataString());
        assertEquals("success null", call(channel, "launch", null));
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void startAdvertisingSendsOneUuidPerEntry() throws InterruptedException {
        // Each string becomes the 16-bit part of a UUID based on the Bluetooth base UUID, so ABCD
        // gives 0000ABCD-0000-1000-8000-00805f9b34fb.
        assertEquals("success true", call("startAdvertising",
                arguments("duration", 1000, "data", Arrays.asList("ABCD", "1234"))));
        awaitAdvertised(new AdvertiseData.Builder()
                .addServiceUuid(ParcelUuid.fromString("0000ABCD-0000-1000-8000-00805f9b34fb"))
                .addServiceUuid(ParcelUuid.fromString("00001234-0000-1000-8000-00805f9b34fb"))
                .build());
    }

    @Test
    public void eachCommandAlternatesItsAddressAndCommandPayloads() throws InterruptedException {
        MethodChannel.MethodCallHandler channel = BleHost.attach(activity);
        // The address payload depends only on the fields encode takes, so one expected value
        // serves every command.
        AdvertiseData address = advertised(Tool2.encode(11, 12, 13, ADDRESS, 14, PAYLOAD_LENGTH2, 15, 16));
        // All four bytes of 0x12345678 are non-zero, so each byte of var1 shows in the payload.
        long v1 = 0x12345678;
        // Each row pairs a channel method with the bytes the stub gives for commandArguments'
        // values: type 1, var2 2, var3 40000, var4 5, var5 6, flag true, opCode 9, and p0 to p6.
        // LockPairing is expected to encode with lockOnOff.
        Object[][] commands = {
                {"Common", Tool2.common(1, v1, 2, 9, 10, 11, 12, 13, 14, 15, 16)},
                {"Temperature", Tool2.temperature(1, v1, 2, (short) 40000, (short) 5)},
                {"DimmingNight", Tool2.dimmingNight(1, v1, 2)},
                {"TimingClose", Tool2.timingClose(1, v1, 2, 40000)},
                {"FanSpeed", Tool2.fanSpeed(1, v1, 2, (short) 40000, (short) 5)},
                {"SwingOnOff", Tool2.swingOnOff(1, v1, 2, true)},
                {"FanMode", Tool2.fanMode(1, v1, 2, (short) 40000)},
                {"RgbSwitch", Tool2.rgbSwitch(1, v1, 2, 40000, 5, 6)},
                {"LockPairing", Tool2.lockOnOff(1, v1, 2, true)},
                {"Binding", Tool2.binding(1, v1, 2, true)},
                {"WarmOnOff", Tool2.warmOnOff(1, v1, 2, 40000, true)},
                {"WindDircOnOff", Tool2.windDircOnOff(1, v1, 2, true)},
                {"SceneReset", Tool2.sceneReset(1, v1, 2, 40000)},
                {"SceneSwitch", Tool2.sceneSwitch(1, v1, 2, 40000)},
                {"SceneSet", Tool2.sceneSet(1, v1, 2, 40000)},
                {"SceneOn", Tool2.sceneOn(1, v1, 2)},
                {"Dimming", Tool2.dimming(1, v1, 2, 40000, 5)},
                {"AidOnOff", Tool2.aidOnOff(1, v1, 2, true)},
                {"RgbAuto", Tool2.rgbAuto(1, v1, 2, true)},
                {"Ventilation", Tool2.ventilation(1, v1, 2, (short) 40000)},
                {"GenericOnOff", Tool2.genericOnOff(1, v1, 2, true)},
                {"LampOnOff", Tool2.lampOnOff(1, v1, 2, true)},
        };
        // The (int) cast loses nothing, because 0x12345678 fits in an int.
        Map<String, Object> arguments = commandArguments((int) v1);
        for (Object[] command : commands) {
            assertEquals("success true", call(channel, (String) command[0], arguments));
            byte[] payload = (byte[]) command[1];
            // Indexes 5 to 30 skip the stub's 5-byte header and leave the 26 command bytes. Both
            // the address and the command data must appear.
            awaitAdvertised(address, advertised(Arrays.copyOfRange(payload, 5, 31)));
        }
    }

    @Test
    public void stopAdvertisingEndsTheBurst() throws InterruptedException {
        MethodChannel.MethodCallHandler channel = BleHost.attach(activity);
        // Starts a burst and lets it run for 300 ms before stopping it.
        call(channel, "SceneOn", commandArguments(1));
        Thread.sleep(300);
        assertEquals("success true", call(channel, "stopAdvertising", null));
        // a step already under way may still send once
        Thread.sleep(300);
        // The data left after the grace period is the baseline. Any later change means advertising
        // went on.
        AdvertiseData last = BleHost.lastAdvertisement();
        // Twelve checks 50 ms apart watch for 600 ms. assertSame passes only while the shadow
        // keeps the very same recorded object.
        for (int wait = 0; wait < 12; wait++) {
            Thread.sleep(50);
            assertSame("advertised after stop", last, BleHost.lastAdvertisement());
        }
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // An unknown method name must get notImplemented, not an error.
        assertEquals("not implemented", call("Unknown", null));
    }
}
