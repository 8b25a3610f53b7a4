/*
 * Robolectric tests that make matching server requests fail and then check what the app shows or
 * keeps. Explanations fall back to the local entry, a failed sync leaves the settings open with
 * the network error, login polling carries on after errors, and isDownloadUpToDate is true only
 * while the file exists, the stored Last-Modified matches and the server answers.
 */
package com.altatro.dict;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import app.dict.download.AppConstants;
import app.dict.download.DictLookup;

import com.altatro.dict.activity.ExplainActivity;
import com.altatro.dict.activity.QRCodeActivity;
import com.altatro.dict.activity.StudySettingsActivity;
import com.altatro.dict.api.EuDictHttpApi;
import com.altatro.dict.util.JniApi;
import com.altatro.eudic.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApiErrorTest extends AppTestBase {
    @Test
    public void badExplainAnswerFallsBackToTheLocalExplanation() {
        // The explain request fails, yet the page must still load HTML holding the local entry's
        // gloss.
        server.failMatching("/explain/");
        ExplainActivity page = Robolectric.buildActivity(ExplainActivity.class,
                new Intent(app, ExplainActivity.class).putExtra("idx", DictLookup.lookupIndex("hello"))).setup().get();
        waitFor(() -> shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("你好；喂"));
    }

    @Test
    public void failedSyncKeepsTheSettingsOpenWithTheMessage() {
        logIn("frank");
        // Waits until the login's sync has stored its time, so the failure set up next affects
        // only the sync clicked below.
        waitFor(() -> JniApi.prefs.getLong(AppConstants.LAST_SYNC_TIME_KEY, 0) > 0);
        server.failMatching("/customize/sync");
        StudySettingsActivity settings = Robolectric.buildActivity(StudySettingsActivity.class).setup().get();
        settings.findViewById(R.id.rl_sync_study_word).performClick();
        // The loading view going away marks the end of the sync. The toast must show
        // network_error, and the screen must not close.
        waitFor(() -> settings.findViewById(R.id.loadingProgress).getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void failedLoginPollsGoOnShowingTheError() {
        server.failMatching("getloginresult");
        QRCodeActivity page = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        // Two or more requests prove that checkLoginStatus scheduled another poll after a failed
        // one, while the summary shows the network error.
        waitFor(() -> server.requests().stream().filter(r -> r.contains("getloginresult")).count() >= 2);
        assertEquals(app.getString(R.string.network_error),
                ((TextView) page.findViewById(R.id.summary)).getText().toString());
    }

    @Test
    public void downloadIsUpToDateOnlyWhenTheStoredLastModifiedMatches() throws Exception {
        File file = new File(LocalStorage.getLibraryPath(), "combined.bin");
        // The first check fails because there is no file, and the second because nothing is stored
        // yet. The header is then read from the same resolved URL and stored under the original
        // URL as key, which makes the check true.
        assertFalse(EuDictHttpApi.isDownloadUpToDate(AppConstants.MAIN_DB_AUTH_URL, file));
        assertTrue(file.createNewFile());
        assertFalse(EuDictHttpApi.isDownloadUpToDate(AppConstants.MAIN_DB_AUTH_URL, file));
        HttpURLConnection head = (HttpURLConnection) new URL(
                EuDictHttpApi.resolveUrl(AppConstants.MAIN_DB_AUTH_URL)).openConnection();
        head.setRequestMethod("HEAD");
        JniApi.prefs.edit().putString(AppConstants.MAIN_DB_AUTH_URL, head.getHeaderField("Last-Modified")).commit();
        assertTrue(EuDictHttpApi.isDownloadUpToDate(AppConstants.MAIN_DB_AUTH_URL, file));
        // With the server stopped the HEAD request throws, so the answer is false even though the
        // stored value matches.
        server.stop();
        assertFalse(EuDictHttpApi.isDownloadUpToDate(AppConstants.MAIN_DB_AUTH_URL, file));
    }
}
