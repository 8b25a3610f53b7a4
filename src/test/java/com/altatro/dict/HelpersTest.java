/*
 * Checks the small helpers one by one: Punycode and its error path, DeviceUtils' text, hash,
 * encoding and auth-header functions, ScopedCache defaults, the lazy holder, parceling a
 * study-list item, and ToastUtils from the main and a background thread. The auth header case
 * writes the user id into JniApi.prefs first and expects it back in the header.
 */
package com.altatro.dict;

import static org.junit.Assert.*;

import android.os.Parcel;
import android.util.Base64;
import android.view.Gravity;
import android.widget.Toast;

import app.util.DeviceUtils;
import app.util.Punycode;
import app.util.PunycodeException;
import app.util.ScopedCache;
import app.util.ToastUtils;

import com.altatro.dict.util.JniApi;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;

public class HelpersTest extends AppTestBase {
    @Test
    public void punycodeRoundTripsAndRejectsBadInput() throws Exception {
        // bücher to bcher-kva is the standard Punycode example: the basic letters come first, then
        // a hyphen, then the encoded ü.
        assertEquals("bcher-kva", Punycode.encode("bücher"));
        assertEquals("tda", Punycode.encode("ü"));
        assertEquals("bücher", Punycode.decode("bcher-kva"));
        assertEquals("例え", Punycode.decode(Punycode.encode("例え")));
        // Each bad string must fail with PunycodeException carrying BAD_INPUT_MESSAGE, not with
        // another exception or message.
        for (String bad : new String[]{"ü-abc", "zz", "A"}) {
            try {
                Punycode.decode(bad);
                fail(bad);
            } catch (PunycodeException e) {
                assertEquals(PunycodeException.BAD_INPUT_MESSAGE, e.getMessage());
            }
        }
    }

    @Test
    public void deviceUtilsAsTheirCommentsSay() throws Exception {
        assertFalse(DeviceUtils.isChineseText("hello world"));
        assertTrue(DeviceUtils.isChineseText("你好世界"));
        // The empty string counts as Chinese text, as the assertion pins.
        assertTrue(DeviceUtils.isChineseText(""));
        // The well-known MD5 of abc, as lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DeviceUtils.md5("abc"));
        assertEquals("b", DeviceUtils.substringBetween("a[b]c", "[", "]"));
        // When the closing marker is missing the result is empty, not the rest of the string.
        assertEquals("", DeviceUtils.substringBetween("a[b", "[", "]"));
        // A space becomes %20 rather than +, and a literal + is escaped as %2B.
        assertEquals("a%20b%2Bc", DeviceUtils.urlEncode("a b+c"));
        // Under the test runner's default density one dp is one pixel.
        assertEquals(8, (int) DeviceUtils.dp(app, 8));

        JniApi.prefs.edit().putString("tool_auth_UserId", "7").commit();
        String header = DeviceUtils.buildAuthHeader(new URI("https://h.example/a%20b/c?q=x%20y"));
        // The header is QYN, a space, then Base64 of a JSON object, all on a single line.
        assertTrue(header.startsWith("QYN ") && !header.contains("\n"));
        JSONObject json = new JSONObject(new String(Base64.decode(header.substring(4), Base64.DEFAULT)));
        assertEquals("7", json.getString("userid"));
        // urlsign is the MD5 of the decoded path (a%20b becomes a b) followed by the raw query,
        // which keeps its %20.
        assertEquals(DeviceUtils.md5("/a b/c?q=x%20y"), json.getString("urlsign"));
        assertEquals(JniApi.prefs.getInt("pref_launch_count", -1), json.getInt("lc"));
    }

    @Test
    public void scopedCacheLazyAndParcels() {
        ScopedCache cache = new ScopedCache();
        assertEquals("d", cache.get("s", "n", "d"));
        // A stored null is returned as null, not replaced by the default the way a missing key is.
        cache.put("s", "n", null);
        assertNull(cache.get("s", "n", "d"));
        cache.put("s", "n", 3);
        assertEquals(3, cache.getInt("s", "n", 0));

        int[] runs = {0};
        kotlin.Lazy<Integer> lazy = d.LazyKt.lazy(() -> ++runs[0]);
        assertEquals(1, (int) lazy.getValue());
        // The supplier runs only once: the second read returns the cached 1 instead of 2.
        assertEquals(1, (int) lazy.getValue());

        CustomizeListItem item = new CustomizeListItem();
        item.idx = new DBIndex("run", "v. 跑");
        item.idx.anchorPos = "#v";
        item.rating = 2;
        item.categoryTag.add(5L);
        item.tombstone = true;
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        CustomizeListItem copy = parcel.readParcelable(CustomizeListItem.class.getClassLoader());
        assertEquals("run", copy.idx.word);
        assertEquals("#v", copy.idx.anchorPos);
        assertEquals("v. 跑", copy.idx.compactExp);
        assertEquals(2, copy.rating);
        assertEquals(5L, (long) copy.categoryTag.get(0));
        // Every field set above survives the parcel except tombstone, which reads back as false.
        assertFalse(copy.tombstone);
    }

    @Test
    public void toastsFromTheMainThreadAndFromAnother() throws Exception {
        ToastUtils.showText(app, "main", 0);
        assertEquals("main", ShadowToast.getTextOfLatestToast());
        Thread other = new Thread(() -> ToastUtils.showText(app, "other", 0));
        other.start();
        other.join();
        // A toast from another thread appears only after the main looper runs, hence the wait.
        waitFor(() -> "other".equals(ShadowToast.getTextOfLatestToast()));
        Thread placed = new Thread(() -> ToastUtils.showWithGravity(app, "top", 0, Gravity.TOP, 5, 9));
        placed.start();
        placed.join();
        waitFor(() -> "top".equals(ShadowToast.getTextOfLatestToast()));
        Toast toast = ShadowToast.getLatestToast();
        // The gravity and both offsets given to showWithGravity must reach the Toast.
        assertEquals(Gravity.TOP, toast.getGravity());
        assertEquals(5, toast.getXOffset());
        assertEquals(9, toast.getYOffset());
    }
}
