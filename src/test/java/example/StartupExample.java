/*
 * Runs androidx.startup end to end under Robolectric. main runs the test run through JUnitCore.
 * run fakes the provider's manifest meta-data and creates InitializationProvider so that its
 * onCreate starts the scan, then prints what AppInitializer gives back. AppInitializerTest reuses
 * setProviderMetadata to declare its own initializers.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.startup.Initializer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/**
 * Names two Initializers of its own as meta-data of InitializationProvider, the way an app's
 * manifest would, starts the provider as Android does at app start and prints what it made.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupExample {

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(StartupExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exits 1 if any test failed or errored and 0 otherwise, so a caller sees the outcome in
        // the exit status.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Hands the provider this meta-data, as the app's manifest would declare it. */
    public static void setProviderMetadata(Context context, Bundle metadata) throws Exception {
        PackageManager packageManager = context.getPackageManager();
        // Without GET_META_DATA, Android leaves metaData null. getProviderInfo throws
        // NameNotFoundException for a provider the package manager does not know.
        ProviderInfo provider = packageManager.getProviderInfo(
                new ComponentName(context, InitializationProvider.class), PackageManager.GET_META_DATA);
        // The whole Bundle replaces the declared meta-data, so only the keys passed in this call
        // count.
        provider.metaData = metadata;
        // Writes the changed info back into the shadow package manager, so later lookups of this
        // provider see the new meta-data.
        shadowOf(packageManager).addOrUpdateProvider(provider);
    }

    public static final class Greeting implements Initializer<String> {
        @Override
        public String create(Context context) {
            String greeting = "hello from " + context.getPackageName();
            System.out.println("Greeting created \"" + greeting + "\"");
            return greeting;
        }

        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.emptyList();
        }
    }

    public static final class GreetingLength implements Initializer<Integer> {
        @Override
        public Integer create(Context context) {
            // Asks AppInitializer for Greeting rather than creating one, so it reads the instance
            // AppInitializer holds. dependencies() puts Greeting ahead of this create.
            int length = AppInitializer.getInstance(context).get(Greeting.class).length();
            System.out.println("GreetingLength created " + length);
            return length;
        }

        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.singletonList(Greeting.class);
        }
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Bundle metadata = new Bundle();
        // Both are declared, so both should count as registered. Declaring only GreetingLength
        // would still create Greeting, but AppInitializerTest expects a dependency alone not to be
        // registered.
        metadata.putString(GreetingLength.class.getName(), "androidx.startup");
        metadata.putString(Greeting.class.getName(), "androidx.startup");
        setProviderMetadata(context, metadata);
        // Creating the provider runs its onCreate, which starts the scan. The create lines it
        // prints show the order, and whether they print again below shows whether get reuses the
        // scan's instances.
        Robolectric.setupContentProvider(InitializationProvider.class);
        AppInitializer initializer = AppInitializer.getInstance(context);
        System.out.println("get(Greeting) = " + initializer.get(Greeting.class)
                + ", isRegistered = " + initializer.isRegistered(Greeting.class));
        System.out.println("get(GreetingLength) = " + initializer.get(GreetingLength.class)
                + ", isRegistered = " + initializer.isRegistered(GreetingLength.class));
    }
}
