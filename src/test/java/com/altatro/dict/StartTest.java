/*
 * Checks the first launch. By the time the test runs, the application start has put res.html in
 * place, chosen the concise main db and stored a launch date. MainActivity finishes itself in
 * favour of the privacy prompt, whose summary holds two clickable links to QRCodeActivity.
 * Agreeing stores the consent and opens a MainActivity that stays open with its pager. Running
 * onCreate again shows that one more launch is counted.
 */
package com.altatro.dict;

import static org.junit.Assert.*;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.altatro.dict.activity.MainActivity;
import com.altatro.dict.activity.QRCodeActivity;
import com.altatro.dict.activity.TipsActivity;
import com.altatro.dict.util.JniApi;
import com.altatro.eudic.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {
    @Test
    public void firstStartAsksForPrivacyConsentThenShowsTheMainScreen() {
        assertTrue(app.getFileStreamPath("res.html").exists());
        assertEquals(LocalStorage.MAIN_DB_CONCISE, LocalStorage.mainDbStatus);
        assertTrue(JniApi.prefs.getLong("pref_launch_date", 0) > 0);
        // Read before onCreate is called again below, so the last assertion can expect exactly one
        // more.
        int launches = JniApi.prefs.getInt("pref_launch_count", 0);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        TipsActivity tips = next(TipsActivity.class);
        TextView summary = tips.findViewById(R.id.tipsSummary);
        Spanned text = (Spanned) summary.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // In text order, the first link is expected to open QRCodeActivity with type 3 and the
        // second with type 2.
        links[0].onClick(summary);
        assertEquals(3, next(QRCodeActivity.class).getIntent().getIntExtra("type", 0));
        links[1].onClick(summary);
        assertEquals(2, next(QRCodeActivity.class).getIntent().getIntExtra("type", 0));

        tips.findViewById(R.id.tipsPositiveBtn).performClick();
        assertTrue(JniApi.prefs.getBoolean("pref_agree_privacy", false));
        assertTrue(tips.isFinishing());
        MainActivity second = next(MainActivity.class);
        assertFalse(second.isFinishing());
        assertNotNull(second.findViewById(R.id.pager));

        app.onCreate();
        assertEquals(launches + 1, JniApi.prefs.getInt("pref_launch_count", 0));
    }
}
