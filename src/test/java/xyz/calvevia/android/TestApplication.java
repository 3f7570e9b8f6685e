package xyz.calvevia.android;

import android.app.Application;

import java.lang.reflect.Field;

/**
 * The tests' application (robolectric.properties): each test starts as a new app process would, so
 * the core is initialized again with this test's context and data folder.
 */
public class TestApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Field initialized = NativeLibrary.class.getDeclaredField("mInitialized");
            initialized.setAccessible(true);
            initialized.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        NativeLibrary.initializeOnce(this);
    }
}
