package com.altatro.dict;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import app.dict.download.DictLookup;
import app.dict.download.StudyListHelper;

import com.altatro.dict.activity.ExplainActivity;
import com.altatro.dict.model.HtmlExplain;
import com.altatro.dict.util.JniApi;
import com.altatro.dict.util.SpeechUtil;
import com.altatro.eudic.R;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import dict.lookup.network.ExplainFetcher;

import okio.BufferedSource;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.List;

public class ExplainTest extends AppTestBase {
    private ExplainActivity open(String word) {
        // The lookup result travels in the intent's idx extra, so the page opens on whatever index
        // the local dictionary returns for the word.
        Intent intent = new Intent(app, ExplainActivity.class).putExtra("idx", DictLookup.lookupIndex(word));
        return Robolectric.buildActivity(ExplainActivity.class, intent).setup().get();
    }

    private static ShadowWebView web(ExplainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    /**
     * Waits for the expected text rather than for any load, so a caller can move past a page
     * already shown, such as after following a link or going back.
     */
    private static String page(ExplainActivity activity, String expected) {
        waitFor(() -> web(activity).getLastLoadDataWithBaseURL() != null
                && web(activity).getLastLoadDataWithBaseURL().data.contains(expected));
        return web(activity).getLastLoadDataWithBaseURL().data;
    }

    private static List<String> history() {
        ArrayList<com.altatro.dict.ui.widget.ListViewItem> list = new ArrayList<>();
        // Fills the list from the native history through JniApi's two pointers; only the titles
        // are compared.
        JniApi.getHistoryList(JniApi.ptr_Customize(), JniApi.ptr_DicLib(), list);
        List<String> words = new ArrayList<>();
        list.forEach(item -> words.add(item.getTitle()));
        return words;
    }

    @Test
    public void serverExplanationWithOnlineSectionLinksAndPronunciation() {
        ExplainActivity activity = open("hello");
        String html = page(activity, "招呼；问候");
        assertEquals("hello", ((TextView) activity.findViewById(R.id.tv_search_word_content)).getText().toString());
        // Opening the page records the word in history once, with no other entries in this fresh
        // process.
        assertEquals(List.of("hello"), history());
        // The online section's example sentence arrives through evaluated JavaScript after the
        // page load, not in the loaded HTML.
        waitFor(() -> web(activity).getLastEvaluatedJavascript() != null);
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("said hello to everyone"));

        ((SpeechUtil) web(activity).getJavascriptInterface("speech")).tryRead("hello");
        waitFor(() -> server.requests().stream().anyMatch(r -> r.startsWith("POST /api/v2/speech/Speak")));

        // A sound link must leave hello.wav in the temp folder and a media player in DictLookup.
        activity.getClient().shouldOverrideUrlLoading(null, "sound://hello.mp3");
        assertTrue(new File(LocalStorage.getTempPath(), "hello.wav").exists());
        assertNotNull(DictLookup.getMediaPlayer());

        assertTrue(html.contains("href=\"word://hi\""));
        activity.getClient().shouldOverrideUrlLoading(null, "word://hi");
        page(activity, "嗨；你好");
        assertEquals(2, activity.getClient().jumpHistory.size());
        activity.findViewById(R.id.iv_search_word_explain_back).performClick();
        page(activity, "招呼；问候");
        assertEquals("hello", activity.getClient().getCurrentIdx().word);
        activity.findViewById(R.id.iv_search_word_explain_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void localExplanationWhenTheServerLacksTheWordOrIsDown() {
        // The server has no entry for library, so the local text shows; once the server stops,
        // hello also gets the local text, which lacks the server's wording.
        assertTrue(page(open("library"), "图书馆；藏书").contains("图书馆"));
        server.stop();
        assertFalse(page(open("hello"), "你好；喂").contains("招呼"));
    }

    @Test
    public void aBodyThatBreaksOffGivesTheLocalExplanation() {
        // A one-slot array lets the anonymous callback hand its result back to the test.
        HtmlExplain[] shown = new HtmlExplain[1];
        ExplainFetcher fetcher = new ExplainFetcher(null, DictLookup.lookupIndex("hello"), 0, null, new DictLookup.ExplainCallback() {
            @Override
            public void onResult(boolean apiResult, DBIndex index, HtmlExplain explain) {
                shown[0] = explain;
            }

            @Override
            public void onStartNetworkExecute(ExplainFetcher fetcher) {
            }
        });
        // A 200 response whose body claims 100 bytes but throws on read, as when a connection
        // breaks mid-body; the fetcher must still call back with the local explanation.
        fetcher.onResponse(new Response.Builder().request(new Request.Builder().url(server.baseUrl()).build())
                .protocol(Protocol.HTTP_1_1).code(200).body(new ResponseBody() {
                    @Override
                    public MediaType contentType() {
                        return null;
                    }

                    @Override
                    public long contentLength() {
                        return 100;
                    }

                    @Override
                    public BufferedSource source() throws IOException {
                        throw new ProtocolException("unexpected end of stream");
                    }
                }).build());
        assertTrue(shown[0].html.contains("你好；喂"));
    }

    /**
     * As on a device, a player that was never prepared throws when it is stopped.
     */
    @Implements(MediaPlayer.class)
    public static class DeviceMediaPlayer extends ShadowMediaPlayer {
        /**
         * Checks the state before delegating: IDLE and INITIALIZED throw an IllegalStateException
         * naming the state, and any other state goes on to Robolectric's own stop.
         */
        @Implementation
        @Override
        protected void _stop() {
            if (getState() == State.IDLE || getState() == State.INITIALIZED) {
                throw new IllegalStateException("stop in " + getState());
            }
            super._stop();
        }
    }

    @Test
    @Config(shadows = DeviceMediaPlayer.class)
    public void aPlayThatFailedBeforePrepareLeavesTheNextOneWorking() {
        String broken = new File(LocalStorage.getTempPath(), "broken.wav").getAbsolutePath();
        // Makes setDataSource throw for this path, so the play fails before prepare and leaves the
        // player in a state the shadow refuses to stop.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("unreadable"));
        DictLookup.playUrl(broken);
        // The next play must still start despite the player left behind by the failure, here from
        // a cached sound.
        DictLookup.playCachedSound("sound://hello.mp3");
        assertTrue(DictLookup.isPlaying());

        // The same failure again, followed this time by raw bytes; playAudio must still report
        // true.
        DictLookup.playUrl(broken);
        assertTrue(DictLookup.playAudio(new byte[]{1, 2, 3}, null));
    }

    @Test
    public void errorPageWhenNeitherHasTheWordAndItsLinksWork() {
        ExplainActivity activity = open("qwertyuiop");
        page(activity, "cmd://install_dict");
        // Counting requests before the refresh link shows that refreshing goes back to the server
        // rather than reusing the error page.
        int requests = server.requests().size();
        activity.getClient().shouldOverrideUrlLoading(null, "cmd://dict/refresh");
        page(activity, "cmd://dict/refresh");
        assertTrue(server.requests().size() > requests);

        // On the error page the install link opens a ProgressDialog, the start of the download
        // that DownloadTest follows to its end.
        activity.getClient().shouldOverrideUrlLoading(null, "cmd://install_dict");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void likeAddsToTheStudyListAndUnlikeRemoves() {
        ExplainActivity activity = open("book");
        page(activity, "预订");
        ImageView like = activity.findViewById(R.id.iv_search_word_explain_like);
        // The like state starts off; a click stores rating 1 and toasts the word, a page opened
        // afterwards reads the stored rating as selected, and clicking it again sets rating 0.
        assertFalse(like.isSelected());
        like.performClick();
        assertTrue(like.isSelected());
        assertEquals(app.getString(R.string.word_lib_text_add, "book"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, StudyListHelper.getStudyRating(DictLookup.lookupIndex("book")).rating);

        ExplainActivity again = open("book");
        page(again, "预订");
        ImageView likeAgain = again.findViewById(R.id.iv_search_word_explain_like);
        assertTrue(likeAgain.isSelected());
        likeAgain.performClick();
        assertFalse(likeAgain.isSelected());
        assertEquals(app.getString(R.string.word_lib_text_delete), ShadowToast.getTextOfLatestToast());
        assertEquals(0, StudyListHelper.getStudyRating(DictLookup.lookupIndex("book")).rating);
    }
}
