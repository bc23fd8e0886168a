/*
 * Gives Android a ContentProvider to create at app start. Its onCreate passes the provider's
 * context to AppInitializer.getInstance and runs initFromProvider. Every data method only returns
 * null or zero.
 */
package androidx.startup;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Runs the Initializers named in its meta-data when Android creates it at app start. It serves
 * no data.
 */
public final class InitializationProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        AppInitializer.getInstance(getContext()).initFromProvider();
        // True tells Android that the provider loaded. A false return would report that it failed
        // to start.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
