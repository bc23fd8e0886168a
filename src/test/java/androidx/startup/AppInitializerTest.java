/*
 * Checks AppInitializer under Robolectric. Each test initializer adds its simple name to the
 * shared static list created when its create runs, and the tests compare that list with the
 * expected order. Manifest meta-data is faked with StartupExample.setProviderMetadata before a
 * scan. The tests cover the provider scan, lazy get with one instance per class, a dependency
 * cycle, an unloadable class name, a second thread asking during the scan, and isRegistered.
 */
package androidx.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import example.StartupExample;

@RunWith(RobolectricTestRunner.class)
public class AppInitializerTest {
    /** The simple names of the initializers, in the order they were created. */
    static final List<String> created = new ArrayList<>();

    private Context context;

    @Before
    public void setUp() {
        // The list is static and shared by every test, so without clearing it, names left from an
        // earlier test would break the order checks.
        created.clear();
        context = RuntimeEnvironment.getApplication();
    }

    public static class Base implements Initializer<Object> {
        @Override
        public Object create(Context context) {
            // getClass() gives the runtime subclass, so Dependent, Other and the cycle classes
            // each record their own name, though they inherit this method.
            created.add(getClass().getSimpleName());
            return new Object();
        }

        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.emptyList();
        }
    }

    public static class Dependent extends Base {
        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.singletonList(Base.class);
        }
    }

    public static class Other extends Base {
    }

    public static class CycleA extends Base {
        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            // CycleA and CycleB name each other, so following dependencies never reaches a class
            // without any.
            return Collections.singletonList(CycleB.class);
        }
    }

    public static class CycleB extends Base {
        @Override
        public List<Class<? extends Initializer<?>>> dependencies() {
            return Collections.singletonList(CycleA.class);
        }
    }

    /** At its first creation, asks for itself from another thread while the scan still runs. */
    public static class AsksFromAnotherThread extends Base {
        /**
         * Set by the test before the scan, because the asking thread must use the very
         * AppInitializer whose scan is running.
         */
        static AppInitializer initializer;
        static Thread asking;

        @Override
        public Object create(Context context) {
            Object instance = super.create(context);
            // Only the first creation starts a thread. If the other thread's get made a second
            // instance, this check keeps it from starting a third, and the test sees two names.
            if (asking == null) {
                asking = new Thread(() -> initializer.get(AsksFromAnotherThread.class));
                asking.start();
                try {
                    // Waits at most 500 ms. If get on the other thread blocks until the scan ends,
                    // join times out and the scan goes on rather than deadlocking.
                    asking.join(500);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            return instance;
        }
    }

    private void declare(String... keysAndValues) throws Exception {
        Bundle metadata = new Bundle();
        // Arguments come as key, value pairs. An odd count reads past the end and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            metadata.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        StartupExample.setProviderMetadata(context, metadata);
    }

    @Test
    public void appStartCreatesEachMarkedInitializerOnceDependenciesFirst() throws Exception {
        // Only the value androidx.startup marks an initializer, so Other must not run, and String,
        // which is no Initializer, must be passed over. Base must come first as Dependent's
        // dependency, and only once, though it is declared itself.
        declare(Dependent.class.getName(), "androidx.startup",
                Base.class.getName(), "androidx.startup",
                Other.class.getName(), "something else",
                String.class.getName(), "androidx.startup");
        Robolectric.setupContentProvider(InitializationProvider.class);
        assertEquals(List.of("Base", "Dependent"), created);
    }

    @Test
    public void getFromAnotherThreadWaitsForTheScan() throws Exception {
        declare(AsksFromAnotherThread.class.getName(), "androidx.startup");
        AsksFromAnotherThread.initializer = new AppInitializer(context);
        AsksFromAnotherThread.initializer.initFromProvider();
        // Waits for the asking thread, so the check below also covers anything that thread
        // created.
        AsksFromAnotherThread.asking.join();
        // One name means the other thread's get received the instance the scan made, not a new
        // one.
        assertEquals(List.of("AsksFromAnotherThread"), created);
    }

    @Test
    public void unloadableNameEndsInStartupException() throws Exception {
        declare("no.such.Initializer", "androidx.startup");
        StartupException thrown = assertThrows(StartupException.class,
                () -> new AppInitializer(context).initFromProvider());
        assertTrue(thrown.getCause() instanceof ClassNotFoundException);
    }

    @Test
    public void getCreatesOnceThenReturnsTheSameInstance() {
        AppInitializer initializer = new AppInitializer(context);
        // get alone, with no scan, is expected to create Dependent's dependency Base first.
        Object first = initializer.get(Dependent.class);
        assertSame(first, initializer.get(Dependent.class));
        assertSame(initializer.get(Base.class), initializer.get(Base.class));
        assertEquals(List.of("Base", "Dependent"), created);
    }

    @Test
    public void dependencyCycleEndsInStartupException() {
        StartupException thrown = assertThrows(StartupException.class,
                () -> new AppInitializer(context).get(CycleA.class));
        // The cycle error may be wrapped more than once, so the loop walks the cause chain until
        // it meets an IllegalStateException or runs out.
        Throwable cause = thrown;
        while (cause != null && !(cause instanceof IllegalStateException)) cause = cause.getCause();
        assertTrue(cause instanceof IllegalStateException);
    }

    @Test
    public void isRegisteredOnlyForManifestClasses() throws Exception {
        declare(Dependent.class.getName(), "androidx.startup");
        AppInitializer initializer = new AppInitializer(context);
        initializer.initFromProvider();
        assertTrue(initializer.isRegistered(Dependent.class));
        // Base is created as Dependent's dependency but is not named in the meta-data, so it must
        // not count as registered.
        assertFalse(initializer.isRegistered(Base.class));
    }
}
