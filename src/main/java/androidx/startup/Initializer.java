package androidx.startup;

import android.content.Context;

import java.util.List;

/**
 * A component that AppInitializer creates at app start, after the components it depends on.
 *
 * @param <T> The type of the component that create() returns.
 */
public interface Initializer<T> {

    /**
     * AppInitializer calls this only after creating each listed dependency.
     */
    T create(Context context);

    /**
     * Empty means no prerequisites; a cycle ends in StartupException.
     */
    List<Class<? extends Initializer<?>>> dependencies();
}
