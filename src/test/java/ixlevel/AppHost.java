package ixlevel;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import ixlevel.audio.database.DatabaseExecutor;
import ixlevel.media.audio.services.AudioBackgroundProcessingService;
import ixlevel.media.audio.services.AudioProcessingService;
import ixlevel.media.audio.services.AudioRecordingService;
import ixlevel.media.audiorecorder.Globals;
import ixlevel.play.inapp.InAppBillingHelper;
import ixlevel.serialization.persist.DirectoryCacheFactory;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of Android for the app under Robolectric: a new process for each test (the app's
 * singletons outlive one test's application in Robolectric's class loader), external storage
 * mounted, a media store, and the app's own services handed to bindService as the system would.
 */
public final class AppHost {

    public static AudioRecordingService recordingService;
    public static AudioProcessingService processingService;
    public static AudioBackgroundProcessingService backgroundService;

    private AppHost() {
    }

    /** Starts a fresh app process; call first in each test. */
    public static Application start() {
        clear(Globals.class, "instance");
        clear(DatabaseExecutor.class, "instance");
        clear(InAppBillingHelper.class, "inAppBillingHelper");
        ((Map) read(DirectoryCacheFactory.class, "caches")).clear();
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaStoreHost.class, "media");
        recordingService = serve(AudioRecordingService.class);
        processingService = serve(AudioProcessingService.class);
        backgroundService = serve(AudioBackgroundProcessingService.class);
        return app;
    }

    private static <T extends Service> T serve(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.buildService(serviceClass).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, serviceClass),
                new ComponentName(app, serviceClass), service.onBind(null));
        return service;
    }

    /** Runs the main looper until the condition holds, while the app's worker threads go on. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Object read(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clear(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
