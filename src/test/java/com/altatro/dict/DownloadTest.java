/*
 * Drives the offline dictionary download through DownloadOfflinePackageActivity and the error
 * page's install link against the test server, checking what the user sees and the files left in
 * the library folder. A slow server (pauseMillis) keeps a transfer running long enough to watch
 * progress or cancel it. The partial combined.zip.tmp is what a later download resumes from. A
 * finished download ends with the app killing its own process, which newProcess then replays as a
 * relaunch.
 */
package com.altatro.dict;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.dict.download.DictLookup;

import com.altatro.dict.activity.DownloadOfflinePackageActivity;
import com.altatro.dict.activity.ExplainActivity;
import com.altatro.eudic.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class DownloadTest extends AppTestBase {
    /**
     * Resolved through LocalStorage on every call, so after newProcess clears its cached paths the
     * name points into the library folder of the new process.
     */
    private static File file(String name) {
        return new File(LocalStorage.getLibraryPath(), name);
    }

    private static String text(DownloadOfflinePackageActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void wholeDownloadIsUnzippedAndUsedAfterTheRelaunch() throws Exception {
        server.pauseMillis = 20;
        DownloadOfflinePackageActivity page = Robolectric.buildActivity(DownloadOfflinePackageActivity.class).setup().get();
        assertEquals(app.getString(R.string.progs_download_dic), text(page, R.id.tv_download_offline_package_title));
        // The pattern accepts one or two digits with no leading zero, so 1% to 99%: a value seen
        // strictly mid-transfer, neither the 0% start nor the 100% end.
        waitFor(() -> text(page, R.id.tv_download_offline_package_percent).matches("[1-9][0-9]?%"));
        waitFor(() -> text(page, R.id.tv_download_offline_package_title)
                .equals(app.getString(R.string.alert_mobile_download_finish)));
        assertEquals("100/100", text(page, R.id.tv_download_offline_package_count));
        assertEquals(100, ((ProgressBar) page.findViewById(R.id.pb_download_offline_package)).getProgress());
        // 5242880 bytes is 5 × 1024 × 1024, so the unzipped database must be larger than 5 MiB.
        assertTrue(file("combined.bin").length() > 5242880);
        // The app ends its own process after unzipping; the next steps act as the relaunch that
        // must read the new database.
        waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));

        newProcess();
        assertEquals(LocalStorage.MAIN_DB_NORMAL, LocalStorage.mainDbStatus);
        assertEquals("zeitgeist", DictLookup.lookupIndex("zeitgeist").word);
        // A non-negative record id means the word was found in the installed database, not merely
        // echoed back from the query.
        assertTrue(DictLookup.lookupIndex("zeitgeist").recordId >= 0);
    }

    @Test
    public void cancelledDownloadResumesWithRange() {
        // 30 ms pauses keep the transfer slow enough that the cancel click lands while the partial
        // file is still growing.
        server.pauseMillis = 30;
        ActivityController<DownloadOfflinePackageActivity> first = Robolectric.buildActivity(
                DownloadOfflinePackageActivity.class).setup();
        waitFor(() -> file("combined.zip.tmp").length() > 0);
        first.get().findViewById(R.id.tv_download_offline_package_cancel).performClick();
        first.pause().stop().destroy();
        long kept = file("combined.zip.tmp").length();

        server.pauseMillis = 0;
        DownloadOfflinePackageActivity page = Robolectric.buildActivity(DownloadOfflinePackageActivity.class).setup().get();
        waitFor(() -> file("combined.bin").exists());
        // The resumed request must carry a Range header for the kept bytes, and the recorded
        // request text must not end with an empty If-Range header.
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET /api/v2/dictlib/maindbauth")
                && r.contains("Range:bytes=") && !r.endsWith("If-Range:")));
        assertTrue(kept > 0);
    }

    @Test
    public void noSpaceNoStorageAndServerFailure() {
        // 100 blocks in total with only 10 free leaves far too little room, so setup stops at the
        // no-space dialog without downloading.
        ShadowStatFs.registerStats(app.getFilesDir(), 100, 10, 10);
        Robolectric.buildActivity(DownloadOfflinePackageActivity.class).setup();
        assertEquals(app.getString(R.string.alert_maindb_nospace),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // Each storage state that is not mounted must give the SD error toast; reset clears the
        // previous toast so the assertion sees this activity's own.
        for (String state : new String[]{Environment.MEDIA_REMOVED, Environment.MEDIA_UNMOUNTED}) {
            ShadowToast.reset();
            ShadowEnvironment.setExternalStorageState(state);
            Robolectric.buildActivity(DownloadOfflinePackageActivity.class).setup();
            assertEquals(app.getString(R.string.alert_sd_error), ShadowToast.getTextOfLatestToast());
        }

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Restores the same mount state and room that startHost sets, so in the last case only the
        // server failure differs.
        ShadowStatFs.registerStats(app.getFilesDir(), 100_000, 50_000, 50_000);
        server.failMatching("maindbauth");
        DownloadOfflinePackageActivity page = Robolectric.buildActivity(DownloadOfflinePackageActivity.class).setup().get();
        // With the auth request failing, the tips view itself shows while its container stays
        // hidden, as the assertion pins.
        waitFor(() -> page.findViewById(R.id.network_error_tips).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.network_error_tips_container).getVisibility());
    }

    @Test
    public void errorPageInstallShowsProgressCanBeCancelledAndFinishes() {
        // The word has no entry locally or on the server, so the page is the error page whose
        // install link is driven below.
        ExplainActivity explain = Robolectric.buildActivity(ExplainActivity.class,
                new Intent(app, ExplainActivity.class).putExtra("idx", DictLookup.lookupIndex("qwertyuiop"))).setup().get();
        server.pauseMillis = 30;
        explain.getClient().shouldOverrideUrlLoading(null, "cmd://install_dict");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        waitFor(() -> file("combined.zip.tmp").length() > 0);
        // Cancels mid-transfer; one looper pass lets the cancel run, and the partial file must
        // survive it so the next install can continue from it.
        progress.cancel();
        waitFor(() -> true);
        assertTrue(file("combined.zip.tmp").exists());

        server.pauseMillis = 0;
        explain.getClient().shouldOverrideUrlLoading(null, "cmd://install_dict");
        // The finished install ends on an appcompat AlertDialog rather than the progress dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        assertTrue(file("combined.bin").exists());
    }
}
