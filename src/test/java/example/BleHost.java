package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ble.plugin.BlePlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Plays the Flutter engine's part for BlePlugin under Robolectric: attaches the plugin, then
 * delivers the calls given on the command line to channel "ble_plugin", each a method name
 * optionally followed by a JSON object of arguments, and prints what each call did.
 */
@RunWith(RobolectricTestRunner.class)
public class BleHost {
    private static final String CALLS = "bleHost.calls";

    public static void main(String[] args) {
        // The sandbox loads its own copy of this class, so the calls go over as a property.
        System.setProperty(CALLS, String.join("\n", args));
        org.junit.runner.Result result = JUnitCore.runClasses(BleHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The plugin's advertise thread never ends by itself.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Attaches a new plugin to the engine and the activity; returns its channel's handler. */
    public static MethodChannel.MethodCallHandler attach(Activity activity) {
        Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
        BlePlugin plugin = new BlePlugin();
        // The messenger files each channel's handler in the map under the channel's name.
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(handlers::put));
        plugin.onAttachedToActivity(() -> activity);
        // Null if the plugin registered no channel of that name.
        return handlers.get("ble_plugin");
    }

    /** The advertiser's last data, as the shadow recorded it. */
    public static AdvertiseData lastAdvertisement() {
        ShadowBluetoothLeAdvertiser advertiser =
                Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());
        // Null until anything has been advertised.
        return advertiser.getLastAdvertisingData();
    }

    /** The arguments as the Dart side's codec hands them over. */
    public static Map<String, Object> arguments(String json) throws Exception {
        JSONObject object = new JSONObject(json);
        Map<String, Object> arguments = new HashMap<>();
        for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = object.get(key);
            // A non-empty array of strings becomes a List<String>. Any other array, an empty one
            // included, becomes byte[].
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                if (array.length() > 0 && array.get(0) instanceof String) {
                    List<String> strings = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) strings.add(array.getString(i));
                    value = strings;
                } else {
                    byte[] bytes = new byte[array.length()];
                    // Values outside the byte range wrap, e.g. 300 becomes 44.
                    for (int i = 0; i < array.length(); i++) bytes[i] = (byte) array.getInt(i);
                    value = bytes;
                }
            }
            arguments.put(key, value);
        }
        return arguments;
    }

    /** Keeps the reply to one call as text. */
    public static final class Reply implements MethodChannel.Result {
        /**
         * Kept when the handler never answers.
         */
        public String text = "no reply";

        @Override
        public void success(Object result) {
            text = "success " + result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            text = "error " + errorCode + ": " + errorMessage;
        }

        @Override
        public void notImplemented() {
            text = "not implemented";
        }
    }

    @Test
    public void run() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MethodChannel.MethodCallHandler channel = attach(activity);
        // Splits the calls back out by newline; an unset property gives no calls.
        String[] calls = System.getProperty(CALLS, "").split("\n");
        for (int i = 0; i < calls.length; i++) {
            // Skips empty lines.
            if (calls[i].isEmpty()) continue;
            String method = calls[i];
            Map<String, Object> arguments = null;
            // A line starting with "{" holds the previous method's arguments, so it is consumed
            // here rather than run as a method.
            if (i + 1 < calls.length && calls[i + 1].startsWith("{")) {
                arguments = arguments(calls[++i]);
            }
            Reply reply = new Reply();
            channel.onMethodCall(new MethodCall(method, arguments), reply);
            // gives the advertise thread time to send
            Thread.sleep(300);
            System.out.println(method + ": " + reply.text);
            // Taking the next started activity removes it, so each one is reported only once.
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) {
                System.out.println("  started " + started.intent.getAction() + " " + started.intent.getDataString()
                        + " for request code " + started.requestCode);
            }
            // The last data stays after sending stops, so a call that advertised nothing may
            // reprint an earlier call's UUIDs.
            AdvertiseData advertised = lastAdvertisement();
            if (advertised != null) {
                System.out.println("  advertising " + advertised.getServiceUuids());
            }
        }
    }
}
