/*
 * Runs the app's startup initializers once each and keeps their results. initFromProvider looks up
 * the app's InitializationProvider with its metadata bundle and hands that bundle to
 * readProviderMetadata. That method records every metadata key whose value equals the
 * androidx_startup string and names an Initializer class, then initializes each such class under
 * sLock. initialize builds dependencies depth-first before calling create, caches each result and
 * uses a per-run set to detect cycles. get and resolve fetch one component on demand under the
 * same lock, from the cache if present.
 */
package androidx.startup;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import androidx.tracing.Trace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppInitializer {
    /**
     * Volatile so the unlocked null check in getInstance sees a fully built instance published by
     * another thread.
     */
    private static volatile AppInitializer sInstance;
    /**
     * Guards creation of the singleton and also serializes all initialization, both the metadata
     * scan and resolve.
     */
    private static final Object sLock = new Object();
    /**
     * Application context, passed to every Initializer.create call.
     */
    final Context context;
    /**
     * Maps each initializer class to what its create returned; a null result is stored too, and
     * containsKey then counts that component as done.
     */
    final Map<Class<?>, Object> initialized;
    /**
     * Only classes found in the provider metadata; components reached through get or dependencies
     * are not added here.
     */
    final Set<Class<? extends Initializer<?>>> discovered;


    AppInitializer(Context context) {
        // Only the application context is kept, so a passed Activity is not held by the singleton.
        this.context = context.getApplicationContext();
        discovered = new HashSet<>();
        initialized = new HashMap<>();
    }

    /**
     * The caller must hold sLock. initializing is the chain currently being built, so a component
     * met again inside its own chain is a cycle. Example: A depends on B and B on A; initialize(A)
     * adds A and calls initialize(B), which adds B and calls initialize(A), which throws
     * IllegalStateException. B's catch wraps it in a StartupException, and A's catch wraps that
     * again.
     */
    @SuppressWarnings("unchecked")
    private <T> T initialize( Class<? extends Initializer<?>> component, Set<Class<?>> initializing) {
        boolean isTracingEnabled = Trace.isEnabled();
        try {
            if (isTracingEnabled) {
                Trace.beginSection(component.getSimpleName());
            }
            // If initializing contains the current component, we have reached it via
            // at least one of the Initializers.dependencies(). This indicates
            // that there is a cycle.
            if (initializing.contains(component)) {
                String message = String.format("Cannot initialize %s. Cycle detected.",
                        component.getName());
                throw new IllegalStateException(message);
            }
            Object result;
            if (!initialized.containsKey(component)) {
                initializing.add(component);
                try {
                    // Needs a no-argument constructor; any reflection failure is wrapped by the
                    // catch below.
                    Initializer<?> initializer = component.getDeclaredConstructor().newInstance();
                    List<Class<? extends Initializer<?>>> dependencies = initializer.dependencies();
                    // Resolve and initialize all dependencies.
                    if (!dependencies.isEmpty()) {
                        for (Class<? extends Initializer<?>> clazz : dependencies) {
                            if (!initialized.containsKey(clazz)) {
                                initialize(clazz, initializing);
                            }
                        }
                    }
                    // Every dependency has been created and cached by this point, so create may
                    // rely on them.
                    result = initializer.create(context);
                    // Removal must come before any later request for this component, because the
                    // cycle check above runs before the cache check and would otherwise throw.
                    initializing.remove(component);
                    initialized.put(component, result);
                } catch (Throwable throwable) {
                    throw new StartupException(throwable);
                }
            } else {
                result = initialized.get(component);
            }

            return (T) result;
        } finally {
            Trace.endSection();
        }
    }


    /**
     * Double-checked locking; only the first caller's context is used and later arguments are
     * ignored.
     */
    public static AppInitializer getInstance(Context context) {
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    sInstance = new AppInitializer(context);
                }
            }
        }
        return sInstance;
    }

    void initFromProvider() {
        try {
            Trace.beginSection("Startup");
            ComponentName provider = new ComponentName(context.getPackageName(),
                    InitializationProvider.class.getName());
            // GET_META_DATA is needed or metaData comes back empty; a missing provider ends as a
            // StartupException.
            ProviderInfo providerInfo = context.getPackageManager().getProviderInfo(provider,
                    PackageManager.GET_META_DATA);
            Bundle metadata = providerInfo.metaData;
            readProviderMetadata(metadata);

        } catch (PackageManager.NameNotFoundException exception) {
            throw new StartupException(exception);
        } finally {
            Trace.endSection();
        }
    }

    /**
     * Keys are class names and values must equal the androidx_startup string. A null bundle
     * discovers and runs nothing. A key with that value naming an unknown class throws
     * StartupException, and one naming a non-Initializer class is skipped.
     */
    @SuppressWarnings("unchecked")
    void readProviderMetadata(Bundle metadata) {
        String startup = context.getString(R.string.androidx_startup);
        if (metadata != null) {
            try {
                // One set is shared by the whole scan; each successful initialize removes its
                // entry, so it is empty again between components.
                Set<Class<?>> initializing = new HashSet<>();
                for (String key : metadata.keySet()) {
                    String value = metadata.getString(key, null);
                    if (startup.equals(value)) {
                        Class<?> clazz = Class.forName(key);
                        if (Initializer.class.isAssignableFrom(clazz)) {
                            Class<? extends Initializer<?>> component = (Class<Initializer<?>>) clazz;
                            discovered.add(component);
                        }
                    }
                }
                // Holds sLock like resolve(), so a get() from another thread waits for the scan.
                synchronized (sLock) {
                    // Runs in HashSet order, not metadata order; ordering between initializers
                    // comes only from their dependencies.
                    for (Class<? extends Initializer<?>> component : discovered) {
                        initialize(component, initializing);
                    }
                }
            } catch (ClassNotFoundException exception) {
                throw new StartupException(exception);
            }
        }
    }


    /**
     * @param component The component type to be initialized.
     * @param <T>       The type of initialized component.
     * @return Instance of type T.
     */
    @SuppressWarnings("unchecked")
    <T> T resolve(Class<? extends Initializer<?>> component) {
        // A non-null cached value returns at once; a cached null falls through to initialize,
        // which finds it in the map and returns null without rerunning create.
        synchronized (sLock) {
            Object current = initialized.get(component);
            if (current != null) return (T) current;
            return initialize(component, new HashSet<>());
        }
    }

    /**
     * The bound on the class ties the returned type to the Initializer's type argument.
     */
    public <T> T get(Class<? extends Initializer<T>> component) {
        return resolve(component);
    }

    /**
     * Reflects only the metadata scan, so it is false before readProviderMetadata has run.
     */
    public boolean isRegistered(Class<? extends Initializer<?>> component) {
        return discovered.contains(component);
    }
}
