package com.altatro.dict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import app.dict.download.DictLookup;
import app.dict.download.StudyListHelper;

import com.altatro.dict.activity.QRCodeActivity;
import com.altatro.dict.api.EuDictHttpApi;
import com.altatro.dict.service.MusicListenerService;
import com.altatro.dict.util.JniApi;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.ApiServer;

/**
 * The host's part for the tests: a fresh process for each test (the app's statics reset and its
 * Application started again), mounted storage with room, the music service bindable, media that
 * plays, Picasso's provider, and the server stand-in with tool_api_host pointing at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ApiServer server;
    protected DictApplication app;

    @Before
    public void startHost() throws Exception {
        server = ApiServer.start();
        app = (DictApplication) RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(app.getFilesDir(), 100_000, 50_000, 50_000);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicListenerService.class),
                Robolectric.setupService(MusicListenerService.class).onBind(null));
        Robolectric.setupContentProvider(PicassoProvider.class);
        newProcess();
        JniApi.prefs.edit().putString(EuDictHttpApi.API_HOST_KEY, server.baseUrl()).commit();
    }

    /**
     * What a new process of the app would start with: its statics reset, its Application started.
     */
    protected void newProcess() throws Exception {
        for (String name : new String[]{"_shared", "LIBRARY_PATH", "RESOURCE_PATH", "TEMP_PATH"}) {
            Field f = LocalStorage.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        JniApi.dealloc();
        StudyListHelper.clearSections();
        DictLookup.stopAndRelease();
        app.onCreate();
    }

    @After
    public void stopHost() {
        server.stop();
    }

    protected void agreePrivacy() {
        JniApi.prefs.edit().putBoolean("pref_agree_privacy", true).commit();
    }

    /**
     * Logs in through the QR page, the server's confirm standing for the phone's scan.
     */
    protected void logIn(String userName) {
        QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        waitFor(() -> server.lastLoginToken() != null);
        server.confirmLogin(server.lastLoginToken(), userName);
        waitFor(qr::isFinishing);
    }

    /**
     * Runs the main looper (and its clock) at least once and until the condition holds, for up to 10 s.
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        do {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (!condition.getAsBoolean());
    }

    /**
     * Starts the activity that the app asked for last, which must be of the given class.
     */
    protected <T extends Activity> T next(Class<T> cls) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
