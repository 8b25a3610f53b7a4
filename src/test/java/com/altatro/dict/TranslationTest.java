/*
 * Tests of TranslationUtil against the test server. translate runs one English to zh-CN
 * translation and waits for its callback, which writes the result text, or "failed", into a shared
 * one-slot array. The tests check which engine each request names as engines fail in turn, and how
 * result text is escaped for a single-quoted script string. They also check that failure on every
 * engine gives the no-data message and that saving a language pair stores the destination language
 * in prefs.
 */
package com.altatro.dict;

import static org.junit.Assert.*;

import app.dict.download.ResultCallback;

import com.altatro.dict.util.JniApi;
import com.altatro.dict.util.TranslationUtil;
import com.altatro.dict.util.TranslationUtil.TranslationEngine;
import com.altatro.dict.util.TranslationUtil.TranslationTask;
import com.altatro.eudic.R;

import org.junit.Test;

public class TranslationTest extends AppTestBase {
    private final String[] result = new String[1];

    private String translate(String text) {
        // Cleared first, so the wait below stops on this call's callback rather than on an earlier
        // result.
        result[0] = null;
        TranslationUtil.startTranslate("en", "zh-CN", text, "", TranslationUtil.SearchMode.NORMAL,
                new ResultCallback<TranslationTask>() {
                    @Override
                    public void onSuccess(TranslationTask task) {
                        result[0] = task.resultText;
                    }

                    @Override
                    public void onFailure(int error, Exception e) {
                        result[0] = "failed";
                    }
                });
        waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void enginesFallBackAsTheCodeGives() {
        // Starting from UNKNOWN, the first request is expected to name the google engine.
        TranslationUtil.engineId = TranslationEngine.UNKNOWN;
        assertEquals("你好世界", translate("hello world"));
        assertTrue(server.requests().get(server.requests().size() - 1).contains("engine=google"));

        server.failMatching("engine=google");
        // With google failing, the text is still translated, engineId becomes BING and the last
        // request named the altatro engine.
        assertEquals("你好世界", translate("hello world"));
        assertEquals(TranslationEngine.BING, TranslationUtil.engineId);
        assertTrue(server.requests().get(server.requests().size() - 1).contains("engine=altatro"));

        // Later translations go to bing, the engine that engineId now holds.
        assertEquals("我爱音乐", translate("I love music"));
        assertTrue(server.requests().get(server.requests().size() - 1).contains("engine=bing"));

        server.failMatching("engine=bing");
        // With bing failing as well, the text still comes back and engineId becomes ALTATRO.
        assertEquals("书", translate("book"));
        assertEquals(TranslationEngine.ALTATRO, TranslationUtil.engineId);
    }

    @Test
    public void escapedTextStaysInsideASingleQuotedScriptString() {
        TranslationTask task = new TranslationTask("en", "zh-CN", "", "");
        // Example: the value is C:\ it's, a newline, then end\. Backslashes are doubled, and the
        // quote and the newline each gain a backslash, giving C:\\ it\'s\nend\\.
        task.resultText = "C:\\ it's\nend\\";
        assertEquals("C:\\\\ it\\'s\\nend\\\\", task.getEscapedText());
    }

    @Test
    public void failureOnEveryEngineGivesTheNoDataMessage() {
        TranslationUtil.engineId = TranslationEngine.UNKNOWN;
        server.failMatching("/translation/");
        // The override catches the text that would go to the UI, so the test reads it from result.
        TranslationUtil ui = new TranslationUtil() {
            @Override
            public void finishTranslateUI(TranslationTask task) {
                result[0] = task.resultText;
            }
        };
        ui.StartTranslate("en", "zh-CN", "hello", "");
        waitFor(() -> result[0] != null);
        assertEquals(app.getString(R.string.common_no_data_error), result[0]);

        // Saving the pair stores the destination language under tool_trans_DestLang.
        ui.SaveTranslateLanguagePair("en", "ja");
        assertEquals("ja", JniApi.prefs.getString("tool_trans_DestLang", ""));
    }
}
