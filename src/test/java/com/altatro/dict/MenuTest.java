/*
 * Tests MainActivity's menu page and the pages it opens: QR login, logout tips, daily sentence and
 * the offline download. The rows depend on login state and LocalStorage.mainDbStatus, and are
 * re-read after the activity resumes. Network behaviour is checked by counting the test server's
 * recorded requests whose text contains a path, and failures are injected with failMatching.
 */
package com.altatro.dict;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.dict.download.DictLookup;
import app.dict.download.StudyListHelper;
import app.dict.fragment.MenuFragment;

import com.altatro.dict.activity.DailySentenceActivity;
import com.altatro.dict.activity.DownloadOfflinePackageActivity;
import com.altatro.dict.activity.MainActivity;
import com.altatro.dict.activity.QRCodeActivity;
import com.altatro.dict.activity.TipsActivity;
import com.altatro.eudic.R;

import dict.auth.AuthPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class MenuTest extends AppTestBase {
    /**
     * Kept so a test can pause and resume the same MainActivity after logging in.
     */
    private ActivityController<MainActivity> controller;

    private RecyclerView menu() {
        // The privacy pref is set before MainActivity is built.
        agreePrivacy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(2);
        waitFor(() -> true);
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof MenuFragment) {
                return (RecyclerView) f.requireView();
            }
        }
        throw new AssertionError("no menu page");
    }

    /**
     * Reads only the rows currently laid out as children, after one looper pass so that adapter
     * changes are drawn.
     */
    private static List<String> titles(RecyclerView list) {
        waitFor(() -> true);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private long requests(String path) {
        // Counts by substring, so one path fragment can match several endpoints, as /qr/ does
        // below.
        return server.requests().stream().filter(r -> r.contains(path)).count();
    }

    private QRCodeActivity qr(int type) {
        return Robolectric.buildActivity(QRCodeActivity.class,
                new Intent(app, QRCodeActivity.class).putExtra("type", type)).setup().get();
    }

    @Test
    public void menuRowsFollowLoginAndTheDictionaryInUse() {
        RecyclerView list = menu();
        // Logged out and with no main database, the menu has three rows: login, daily sentence and
        // the offline download.
        assertEquals(List.of("登录", "每日一句", "下载离线词库"), titles(list));
        list.getChildAt(0).performClick();
        assertEquals(QRCodeActivity.TYPE_LOGIN, next(QRCodeActivity.class).getIntent().getIntExtra("type", 0));
        list.getChildAt(1).performClick();
        next(DailySentenceActivity.class);
        list.getChildAt(2).performClick();
        // Only the class of the started intent is checked; the download page is not built, so no
        // download starts.
        assertEquals(DownloadOfflinePackageActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        logIn("carol");
        // Marks the database as installed, so after the resume the download row is gone and the
        // first row shows the user name.
        LocalStorage.mainDbStatus = LocalStorage.MAIN_DB_NORMAL;
        controller.pause().resume();
        assertEquals(List.of("carol", "每日一句"), titles(list));
        list.getChildAt(0).performClick();
        // With a user logged in, the first row leads to the logout tips page instead of the QR
        // login.
        assertEquals(TipsActivity.TYPE_LOGOUT, next(TipsActivity.class).getIntent().getIntExtra("type", 0));
    }

    @Test
    public void qrLoginPollsUntilTheScanIsConfirmedThenSavesTheUserAndSyncs() {
        QRCodeActivity page = qr(QRCodeActivity.TYPE_LOGIN);
        // At least two result polls show the page keeps polling while the scan is unconfirmed.
        waitFor(() -> requests("/qr/login-") >= 1 && requests("getloginresult") >= 2);
        assertEquals("请用手机扫描二维码登录", ((TextView) page.findViewById(R.id.summary)).getText().toString());
        server.confirmLogin(server.lastLoginToken(), "dave");
        waitFor(page::isFinishing);
        assertEquals("dave", AuthPrefs.getUserName());
        // Saving the user must trigger exactly one customize sync.
        waitFor(() -> requests("/customize/sync") == 1);
    }

    @Test
    public void qrLoginRetriesAfterAFailureAndStopsPollingWithThePage() {
        // The QR info request fails first, so the refresh button appears; clearing the failure and
        // clicking it must hide the button and start polling.
        server.failMatching("getqrlogininfo");
        org.robolectric.android.controller.ActivityController<QRCodeActivity> c = Robolectric.buildActivity(
                QRCodeActivity.class).setup();
        View retry = c.get().findViewById(R.id.btnRefresh);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        server.clearFailures();
        retry.performClick();
        waitFor(() -> retry.getVisibility() == View.GONE && requests("getloginresult") >= 1);
        // After the page is destroyed the poll count must stay put across five more looper passes
        // of at least 50 ms each.
        c.pause().stop().destroy();
        long polls = requests("getloginresult");
        waitFor(() -> requests("/qr/") >= 1);
        for (int i = 0; i < 5; i++) {
            waitFor(() -> true);
        }
        assertEquals(polls, requests("getloginresult"));
    }

    @Test
    public void privacyAndProtocolPagesShowTheirOwnQrCode() {
        QRCodeActivity privacy = qr(QRCodeActivity.TYPE_USER_PRIVACY);
        assertEquals("隐私政策", ((TextView) privacy.findViewById(R.id.leftText)).getText().toString());
        waitFor(() -> requests("/qr/privacy.png") >= 1);
        qr(QRCodeActivity.TYPE_USER_PROTOCOL);
        waitFor(() -> requests("/qr/protocol.png") >= 1);

        // Failing the licence info request must show the network error tips on a new privacy page.
        server.failMatching("getuserlicenseinfo");
        QRCodeActivity failed = qr(QRCodeActivity.TYPE_USER_PRIVACY);
        waitFor(() -> failed.findViewById(R.id.network_error_tips).getVisibility() == View.VISIBLE);
    }

    @Test
    public void logoutClearsTheUserThenKeepsOrDeletesTheLocalWords() {
        logIn("erin");
        waitFor(() -> requests("/customize/sync") == 1);
        // The word is put in the study list before logout so each choice's effect on it can be
        // seen.
        StudyListHelper.addToStudyList(DictLookup.lookupIndex("apple"), 1);
        for (int button : new int[]{R.id.btn_alert_hold, R.id.btn_alert_delete}) {
            TipsActivity logout = Robolectric.buildActivity(TipsActivity.class,
                    new Intent(app, TipsActivity.class).putExtra("type", TipsActivity.TYPE_LOGOUT)).setup().get();
            // The negative button logs out at once, before the user picks what happens to the
            // local words.
            logout.findViewById(R.id.tipsNegativeBtn).performClick();
            assertFalse(AuthPrefs.isLoggedIn());
            ((Button) ShadowDialog.getLatestDialog().findViewById(button)).performClick();
            assertTrue(logout.isFinishing());
            // Hold keeps the word at rating 1 and delete leaves rating 0; on the second pass the
            // user is already logged out and the word is still there from the hold.
            assertEquals(button == R.id.btn_alert_hold ? 1 : 0,
                    StudyListHelper.getStudyRating(DictLookup.lookupIndex("apple")).rating);
        }
    }

    @Test
    public void dailySentenceShowsTheServersSentenceOrTheError() {
        DailySentenceActivity daily = Robolectric.buildActivity(DailySentenceActivity.class).setup().get();
        TextView cn = daily.findViewById(R.id.tvDailySentenceCN);
        // A non-empty translation means the server's sentence has loaded, and by then the loading
        // spinner must be hidden.
        waitFor(() -> cn.getText().length() > 0);
        assertTrue(((TextView) daily.findViewById(R.id.tvDailySentenceOriginal)).getText().toString().endsWith("."));
        assertEquals(View.GONE, daily.findViewById(R.id.loadingProgress).getVisibility());

        server.failMatching("DictMobileStartupContent");
        DailySentenceActivity failed = Robolectric.buildActivity(DailySentenceActivity.class).setup().get();
        waitFor(() -> failed.findViewById(R.id.network_error_tips).getVisibility() == View.VISIBLE);
        // A failed fetch shows both the error tips view and the network error toast.
        assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }
}
