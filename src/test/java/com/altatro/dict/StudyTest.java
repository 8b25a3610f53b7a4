/*
 * Robolectric tests of the study page. Each builds MainActivity with privacy agreed, switches the
 * pager to item 1 and works on the list there. They also cover the study settings screen, word
 * playback and syncing with the test server. The controller field keeps MainActivity's lifecycle,
 * so settings can pause it while another activity is in front and resume it after the result is
 * handed back. speakRequests counts the speech calls seen by the server, and the tests use it to
 * follow playback.
 */
package com.altatro.dict;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.dict.download.AppConstants;
import app.dict.download.DictLookup;
import app.dict.download.StudyListHelper;
import app.dict.fragment.StudyFragment;

import com.altatro.dict.activity.ExplainActivity;
import com.altatro.dict.activity.MainActivity;
import com.altatro.dict.activity.StudySettingsActivity;
import com.altatro.dict.activity.TipsActivity;
import com.altatro.dict.util.JniApi;
import com.altatro.eudic.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class StudyTest extends AppTestBase {
    /**
     * Set by studyList, or by a test that builds MainActivity itself; settings() needs it to be
     * set.
     */
    private ActivityController<MainActivity> controller;

    private RecyclerView studyList(String... words) {
        for (String word : words) {
            // The words are stored before MainActivity is built, so the page's first load already
            // holds them.
            StudyListHelper.addToStudyList(DictLookup.lookupIndex(word), 1);
        }
        agreePrivacy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(1);
        waitFor(() -> true);
        for (androidx.fragment.app.Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof StudyFragment) {
                // requireView throws when the fragment has no view, so this relies on the switch
                // to item 1 having created the study page.
                return f.requireView().findViewById(R.id.dicList);
            }
        }
        // Reached when no attached fragment is a StudyFragment.
        throw new AssertionError("no study page");
    }

    private static String row(RecyclerView list, int position) {
        // The holder stays null until the row is laid out, so the read waits for it.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        // Each row's itemView is a TextView that shows the word.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView).getText().toString();
    }

    /**
     * Opens the study settings from the study page, taps one of its rows and hands its result back.
     */
    private StudySettingsActivity settings(int rowId) {
        MainActivity main = controller.get();
        main.findViewById(R.id.tv_study_settings).performClick();
        // The settings screen is started for a result, so its request comes from the for-result
        // queue, and the same intent builds it.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        StudySettingsActivity settings = Robolectric.buildActivity(StudySettingsActivity.class, request.intent).setup().get();
        // MainActivity is paused while settings is in front, as an activity covered by another
        // would be, and resumed only after the result arrives.
        controller.pause();
        settings.findViewById(rowId).performClick();
        waitFor(settings::isFinishing);
        // The request intent, with the code and intent that settings set before finishing, is
        // passed to MainActivity's result handling.
        shadowOf(main).receiveResult(request.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        controller.resume();
        return settings;
    }

    private long speakRequests() {
        // Counts, over the whole test, the recorded requests that begin with the speech POST line.
        return server.requests().stream().filter(r -> r.startsWith("POST /api/v2/speech/Speak")).count();
    }

    @Test
    public void studyListShowsTheWordsOpensThemAndRefreshesAfterChanges() {
        RecyclerView list = studyList("apple", "book");
        assertEquals(2, list.getAdapter().getItemCount());
        // book was added after apple and is expected at position 1.
        assertEquals("book", row(list, 1));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("book", ((DBIndex) next(ExplainActivity.class).getIntent().getParcelableExtra("idx")).word);

        StudyListHelper.addToStudyList(DictLookup.lookupIndex("water"), 1);
        // The word added while the page is shown is expected to appear after a pause and resume.
        controller.pause().resume();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("water", row(list, 2));
    }

    @Test
    public void aSyncLandingWhileTheListIsShownRefreshesIt() {
        StudyListHelper.addToStudyList(DictLookup.lookupIndex("world"), 1);
        // The login's sync, seen as a stored sync time, puts world on the server. resetForLogout
        // then clears the local list, so walk is the only local word when the page loads.
        logIn("carol");
        waitFor(() -> JniApi.prefs.getLong("pref_last_sync_time", 0) > 0);
        StudyListHelper.resetForLogout();
        RecyclerView list = studyList("walk");
        // A zero last-sync time makes a sync due, so syncIfDue(true) runs one while the list is on
        // screen.
        JniApi.prefs.edit().putLong("pref_last_sync_time", 0).commit();
        StudyListHelper.syncIfDue(true);
        // The merged list arrives without any pause or resume, and the shown adapter is expected
        // to grow to both words.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("walk", row(list, 0));
        assertEquals("world", row(list, 1));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("world", ((DBIndex) next(ExplainActivity.class).getIntent().getParcelableExtra("idx")).word);
    }

    @Test
    public void playReadsEveryWordInTurnHighlightingIt() {
        RecyclerView list = studyList("apple", "book");
        settings(R.id.rl_play_word_container);
        // Waits until both words were requested for speech and DictLookup no longer holds a media
        // player.
        waitFor(() -> speakRequests() == 2 && DictLookup.getMediaPlayer() == null);
        int highlight = app.getColor(R.color.colorPrimary);
        // After playback the last word read, book at position 1, keeps the highlight colour, and
        // apple's row has the default background.
        assertEquals(highlight, ((ColorDrawable) list.findViewHolderForAdapterPosition(1).itemView.getBackground()).getColor());
        assertEquals(app.getColor(R.color.default_background_color),
                ((ColorDrawable) list.findViewHolderForAdapterPosition(0).itemView.getBackground()).getColor());
    }

    @Test
    public void playAskedForBeforeTheStudyPageIsFirstShownStartsThere() {
        StudyListHelper.addToStudyList(DictLookup.lookupIndex("apple"), 1);
        agreePrivacy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The no-wifi play broadcast is sent before the study page has been shown, and its one
        // word is expected to be read once the pager switches to it.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(AppConstants.NOTIFY_NO_WIFI_PLAY_STATE));
        waitFor(() -> true);
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(1);
        waitFor(() -> speakRequests() == 1);
    }

    @Test
    public void playOffWifiAsksFirstAndThreeFailuresShowTheMessage() {
        studyList("apple");
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        server.failMatching("/speech/");
        settings(R.id.rl_play_word_container);
        assertEquals(0, speakRequests());
        TipsActivity prompt = next(TipsActivity.class);
        assertEquals(TipsActivity.TYPE_NETWORK_NO_WIFI, prompt.getIntent().getIntExtra("type", 0));
        // MainActivity is paused behind the prompt and resumed after the prompt finishes, as with
        // a real prompt in front.
        controller.pause();
        prompt.findViewById(R.id.tipsPositiveBtn).performClick();
        waitFor(prompt::isFinishing);
        controller.resume();
        // Three failed speech requests are expected before the network error toast appears.
        waitFor(() -> speakRequests() == 3 && ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playWithAnEmptyListSaysSo() {
        // With no arguments the study list is empty, but the page is still built.
        studyList();
        settings(R.id.rl_play_word_container);
        assertEquals(app.getString(R.string.no_more_word_to_play), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void syncNeedsLoginThenMergesWithTheServer() {
        RecyclerView list = studyList("apple");
        // Built directly with no login, the settings screen is expected to refuse the sync with a
        // toast and stay open.
        StudySettingsActivity settings = Robolectric.buildActivity(StudySettingsActivity.class).setup().get();
        settings.findViewById(R.id.rl_sync_study_word).performClick();
        assertEquals(app.getString(R.string.notify_please_login), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());

        // After the login's first sync puts apple on the server, the local list is reset and book
        // is added. The next sync is then expected to merge the two into a list of 2 words.
        logIn("alice");
        waitFor(() -> JniApi.prefs.getLong("pref_last_sync_time", 0) > 0);
        StudyListHelper.resetForLogout();
        StudyListHelper.addStudyList(DictLookup.lookupIndex("book"), 1, -1);
        StudySettingsActivity sync = settings(R.id.rl_sync_study_word);
        // The settings screen finishes with RESULT_CODE_SYNC, which settings() has already handed
        // to MainActivity.
        assertEquals(StudySettingsActivity.Companion.getRESULT_CODE_SYNC(), shadowOf(sync).getResultCode());
        assertEquals("同步完成，共 2 个单词", ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void addingAWordSyncsWhenASyncIsDue() {
        logIn("bob");
        waitFor(() -> JniApi.prefs.getLong("pref_last_sync_time", 0) > 0);
        // Baseline count of sync requests; the later counts are compared against it.
        long syncs = server.requests().stream().filter(r -> r.contains("/customize/sync")).count();
        StudyListHelper.addToStudyList(DictLookup.lookupIndex("apple"), 1);
        // Right after the login sync none is due, so adding apple sends no sync request.
        assertEquals(syncs, server.requests().stream().filter(r -> r.contains("/customize/sync")).count());
        // A zero last-sync time makes a sync due, so the next addition is expected to send exactly
        // one more request.
        JniApi.prefs.edit().putLong("pref_last_sync_time", 0).commit();
        StudyListHelper.addToStudyList(DictLookup.lookupIndex("book"), 1);
        waitFor(() -> server.requests().stream().filter(r -> r.contains("/customize/sync")).count() == syncs + 1);
    }
}
