/*
 * Stand-in for the Java side of the app's native dictionary library, which can't be had here.
 * It does the library's work in plain Java over plain files in LocalStorage's library path:
 * - dictionaries (concise.bin, or combined.bin once the offline package is unzipped): UTF-8 lines
 *   "word<TAB>phonetic<TAB>senses separated by |<TAB>related words separated by ,", '#' lines
 *   being comments; cg.bin: lines "word form<TAB>base word";
 * - the user's customize db (history and study list) in customize.json;
 * - explanations as HTML inside the res.html page, and sounds as small WAV files (stub.Tone).
 * Handles are numbers that stand for the opened files; dealloc() closes them.
 */
package com.altatro.dict.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import app.dict.download.AppConstants;
import app.dict.download.StudyListHelper;
import app.util.DeviceUtils;

import com.altatro.dict.CustomizeListItem;
import com.altatro.dict.DBIndex;
import com.altatro.dict.LocalStorage;
import com.altatro.dict.OnlineDicData;
import com.altatro.dict.ui.widget.ListViewItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import stub.Tone;

public class JniApi {
    public static Context appcontext;
    public static SharedPreferences prefs;
    public static boolean isCht = false;

    private static final String ONLINE_ONLY = "<!--online-->";
    private static final int ONLINE_LIB_ID = -5;
    private static final int MAX_HISTORY = 100;
    private static final int MAX_SEARCH = 50;

    private static final Map<Long, Object> handles = new HashMap<>();
    private static long nextHandle = 1;
    private static long dicLib, cg, customize;

    private static final class Entry {
        int id;
        String word, phonetic;
        String[] senses, related;
    }

    private static final class Record {
        String word;
        int rating;
        long time;
        boolean deleted;
    }

    private static final class Customize {
        final List<String> history = new ArrayList<>();
        final List<Record> study = new ArrayList<>();
    }

    // ---- handles

    private static long open(Object o) {
        long handle = nextHandle++;
        handles.put(handle, o);
        return handle;
    }

    private static File libraryFile(String name) {
        return new File(LocalStorage.getLibraryPath(), name);
    }

    private static List<String> lines(File file) {
        try {
            return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    public static synchronized long ptr_DicLib() {
        if (dicLib == 0) {
            File full = libraryFile("combined.bin");
            TreeMap<String, Entry> dict = new TreeMap<>();
            for (String line : lines(full.exists() ? full : libraryFile("concise.bin"))) {
                String[] f = line.split("\t", -1);
                if (line.startsWith("#") || f.length < 3) {
                    continue;
                }
                Entry e = new Entry();
                e.id = dict.size();
                e.word = f[0];
                e.phonetic = f[1];
                e.senses = f[2].split("\\|");
                e.related = f.length > 3 && !f[3].isEmpty() ? f[3].split(",") : new String[0];
                dict.put(normalize(e.word), e);
            }
            dicLib = open(dict);
        }
        return dicLib;
    }

    public static synchronized long ptr_cg() {
        if (cg == 0) {
            cg = open(table(libraryFile("cg.bin")));
        }
        return cg;
    }

    public static synchronized long ptr_Customize() {
        if (customize == 0) {
            Customize c = new Customize();
            try {
                JSONObject json = new JSONObject(new String(Files.readAllBytes(libraryFile("customize.json").toPath()),
                        StandardCharsets.UTF_8));
                JSONArray history = json.getJSONArray("history");
                for (int i = 0; i < history.length(); i++) {
                    c.history.add(history.getString(i));
                }
                readRecords(json.getJSONArray("study"), c.study);
            } catch (IOException | JSONException e) {
                // no db yet: an empty one
            }
            customize = open(c);
        }
        return customize;
    }

    /**
     * Closes the dictionaries and the customize db; the next handle asked for reads the files again.
     */
    public static synchronized void dealloc() {
        handles.remove(dicLib);
        handles.remove(cg);
        handles.remove(customize);
        dicLib = cg = customize = 0;
    }

    @SuppressWarnings("unchecked")
    private static TreeMap<String, Entry> dict(long ptr) {
        return (TreeMap<String, Entry>) handles.get(ptr);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> forms(long ptr) {
        Map<String, String> forms = (Map<String, String>) handles.get(ptr);
        return forms == null ? new HashMap<>() : forms;
    }

    private static Customize customize(long ptr) {
        return (Customize) handles.get(ptr);
    }

    // ---- text

    /**
     * A two-column table file ("key<TAB>value" lines, '#' lines being comments).
     */
    private static Map<String, String> table(File file) {
        Map<String, String> map = new HashMap<>();
        for (String line : lines(file)) {
            String[] f = line.split("\t");
            if (!line.startsWith("#") && f.length == 2) {
                map.put(f[0], f[1]);
            }
        }
        return map;
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> fold;
    private static List<String> elisions;

    /**
     * The key a typed word is looked up by: folded by utf8.bin, lower case, without an elided
     * prefix of frsegment.bin.
     */
    private static String normalize(String word) {
        if (fold == null) {
            fold = table(appcontext.getFileStreamPath("utf8.bin"));
            elisions = lines(appcontext.getFileStreamPath("frsegment.bin"));
        }
        StringBuilder b = new StringBuilder();
        for (char c : word.trim().toCharArray()) {
            String folded = fold.get(String.valueOf(c));
            b.append(folded != null ? folded : String.valueOf(c));
        }
        String key = b.toString().toLowerCase();
        for (String prefix : elisions) {
            if (!prefix.startsWith("#") && key.startsWith(prefix) && key.length() > prefix.length()) {
                return key.substring(prefix.length());
            }
        }
        return key;
    }

    private static void fill(DBIndex index, Entry e) {
        index.word = e.word;
        index.recordId = e.id;
        index.libID = 0;
        index.recordType = DBIndex.Record_TYPE_DIC_ID;
    }

    private static DBIndex index(Entry e, int tag) {
        DBIndex index = new DBIndex();
        fill(index, e);
        index.tag = tag;
        return index;
    }

    // ---- look-ups

    public static synchronized boolean getFirstDicIdx(long ptrDic, long ptrCg, String word, boolean hideLowQuality,
                                                      DBIndex index, boolean fullText, boolean emptyExp) {
        TreeMap<String, Entry> dict = dict(ptrDic);
        Entry e = dict == null ? null : dict.get(normalize(word));
        if (e == null) {
            return false;
        }
        fill(index, e);
        return true;
    }

    /**
     * The entry of the word, else of its base form, else of the longest word (3 letters or more)
     * that it starts with; else an index holding only the word.
     */
    public static synchronized DBIndex getBestMatchDBIndex(long ptrDic, long ptrCg, String word, boolean haveShapes) {
        TreeMap<String, Entry> dict = dict(ptrDic);
        String key = normalize(word);
        Entry e = dict.get(key);
        if (e == null && forms(ptrCg).containsKey(key)) {
            e = dict.get(forms(ptrCg).get(key));
        }
        for (int n = key.length() - 1; e == null && n >= 3; n--) {
            e = dict.get(key.substring(0, n));
        }
        DBIndex index = new DBIndex();
        index.word = word;
        if (e != null) {
            fill(index, e);
        }
        return index;
    }

    /**
     * The words that start with the typed text, in dictionary order; where none does, the base
     * word of a word form.
     */
    public static synchronized void searchWord(long ptrDic, long ptrCg, long ptrCustomize, String text,
                                               ArrayList<ListViewItem> result, int[] vc) {
        TreeMap<String, Entry> dict = dict(ptrDic);
        String key = normalize(text);
        for (Map.Entry<String, Entry> e : dict.tailMap(key).entrySet()) {
            if (!e.getKey().startsWith(key) || result.size() >= MAX_SEARCH) {
                break;
            }
            result.add(index(e.getValue(), DBIndex.DBIDX_TAG_WordSuggestion));
        }
        String base = forms(ptrCg).get(key);
        if (result.isEmpty() && base != null && dict.containsKey(base)) {
            result.add(index(dict.get(base), DBIndex.DBIDX_TAG_CgSuggestion));
        }
    }

    // ---- explanations

    private static String page(String content) {
        String template = new String(readAll(appcontext.getFileStreamPath("res.html")), StandardCharsets.UTF_8);
        return template.replace("<!--content-->", content);
    }

    private static byte[] readAll(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * The page of one word: title with pronunciation and sound controls, one paragraph per sense
     * (its id is the part of speech, added to expSection), links to the related words; olnData gets
     * the word's online section; anchor, where given, is scrolled to.
     */
    private static String render(String word, String phonetic, String[] senses, String[] related,
                                 ArrayList<String> expSection, ArrayList<OnlineDicData> olnData, String anchor) {
        StringBuilder b = new StringBuilder("<div class=\"word\">").append(esc(word)).append("</div>")
                .append("<div class=\"phonetic\">").append(esc(phonetic))
                .append(" <a class=\"voice\" data-text=\"").append(esc(word))
                .append("\" onclick=\"speech.tryRead(this.getAttribute('data-text'))\">&#9654;</a>")
                .append(" <a class=\"sound\" href=\"sound://").append(Uri.encode(word)).append(".mp3\">&#9835;</a></div>");
        for (String sense : senses) {
            String id = sense.contains(".") ? sense.substring(0, sense.indexOf('.')).trim() : "exp";
            if (expSection != null) {
                expSection.add(id);
            }
            b.append("<p class=\"sense\" id=\"").append(esc(id)).append("\">")
                    .append(esc(sense)).append("</p>");
        }
        if (related.length > 0) {
            b.append("<p class=\"related\">");
            for (String r : related) {
                b.append("<a href=\"word://").append(Uri.encode(r)).append("\">").append(esc(r)).append("</a> ");
            }
            b.append("</p>");
        }
        if (olnData != null) {
            olnData.add(OnlineDicData.getEudicOnlineDicData(word, Integer.toString(word.hashCode()), ONLINE_LIB_ID,
                    false, 1, 10, "init"));
        }
        if (!TextUtils.isEmpty(anchor)) {
            b.append("<script>location.hash=").append(JSONObject.quote(anchor.replace("#", ""))).append(";</script>");
        }
        return page(b.toString());
    }

    private static String renderLocal(long ptrDic, DBIndex index, ArrayList<String> expSection,
                                      ArrayList<OnlineDicData> olnData, String anchor) {
        TreeMap<String, Entry> dict = dict(ptrDic);
        Entry e = dict == null || index.word == null ? null : dict.get(normalize(index.word));
        if (e == null) {
            return ONLINE_ONLY;
        }
        return render(e.word, e.phonetic, e.senses, e.related, expSection, olnData, anchor);
    }

    private static String renderJson(String jsonStr, String word, ArrayList<String> expSection,
                                     ArrayList<OnlineDicData> olnData) {
        JSONObject json;
        try {
            json = new JSONObject(jsonStr);
        } catch (JSONException e) {
            return ONLINE_ONLY;
        }
        JSONArray related = json.optJSONArray("related");
        String[] relatedWords = new String[related == null ? 0 : related.length()];
        for (int i = 0; i < relatedWords.length; i++) {
            relatedWords[i] = related.optString(i);
        }
        return render(json.optString("word", word), json.optString("phonetic"), json.optString("explain").split("\\|"),
                relatedWords, expSection, olnData, null);
    }

    public static synchronized String getHTMLExplain(long ptrDic, long ptrCg, DBIndex index, ArrayList<String> expSection,
                                                     ArrayList<OnlineDicData> olnData, boolean isCht, int lookupMode,
                                                     int[] vc) {
        return renderLocal(ptrDic, index, expSection, olnData, index.anchorPos);
    }

    public static synchronized String getHtmlExplainInLib(long ptrDic, long ptrCg, DBIndex index, int lookupMode) {
        return renderLocal(ptrDic, index, null, null, index.anchorPos);
    }

    public static synchronized String getExplainInLib(long ptrDic, long ptrCg, DBIndex index, String anchorPos,
                                                      ArrayList<OnlineDicData> olnData, boolean isCht) {
        return renderLocal(ptrDic, index, null, olnData, anchorPos);
    }

    public static synchronized String getHTMLExplainJson(long ptrDic, long ptrCg, DBIndex index, String json,
                                                         ArrayList<String> expSection, ArrayList<OnlineDicData> olnData,
                                                         boolean isCht, int lookupMode, int[] vc) {
        return renderJson(json, index.word, expSection, olnData);
    }

    public static synchronized String getCGExplainJson(String json, String word, boolean isCht, boolean compact) {
        return renderJson(json, word, null, null);
    }

    public static String getEudicOnlineSearchUrl(long ptrDic, String word, int libId, String format, int page, int rpp,
                                                 String history) {
        return AppConstants.API_HOST + "/api/v2/dicts/online?word=" + DeviceUtils.urlEncode(word) + "&lib=" + libId
                + "&format=" + format + "&page=" + page + "&rpp=" + rpp + "&history=" + DeviceUtils.urlEncode(history);
    }

    /**
     * Turns a section's fetched exp into the html that joins the page (baseHtml).
     */
    public static boolean processOlnExplain(long ptrDic, OnlineDicData data) {
        if (TextUtils.isEmpty(data.exp)) {
            return false;
        }
        data.baseHtml = "<div class=\"section-title\">" + esc(data.sectionName.trim()) + "</div>" + data.exp;
        return true;
    }

    /**
     * Writes the sound of "sound://word.mp3" into the temp folder as word.wav, when the dictionary
     * has the word.
     */
    public static synchronized void writeSoundFile(String name, long ptrDic) {
        String file = new File(name).getName();
        String word = file.contains(".") ? file.substring(0, file.lastIndexOf('.')) : file;
        TreeMap<String, Entry> dict = dict(ptrDic);
        if (dict == null || !dict.containsKey(normalize(word))) {
            return;
        }
        try (OutputStream out = new FileOutputStream(new File(LocalStorage.getTempPath(), word + ".wav"))) {
            out.write(Tone.wav(word));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ---- customize db

    private static void readRecords(JSONArray array, List<Record> records) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            Record r = new Record();
            r.word = o.getString("w");
            r.rating = o.optInt("r");
            r.time = o.optLong("t");
            r.deleted = o.optBoolean("d");
            records.add(r);
        }
    }

    private static JSONArray records(List<Record> records) throws JSONException {
        JSONArray array = new JSONArray();
        for (Record r : records) {
            array.put(new JSONObject().put("w", r.word).put("r", r.rating).put("t", r.time).put("d", r.deleted));
        }
        return array;
    }

    private static void save(Customize c) {
        try (OutputStream out = new FileOutputStream(libraryFile("customize.json"))) {
            out.write(new JSONObject().put("history", new JSONArray(c.history)).put("study", records(c.study))
                    .toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
    }

    private static Record find(Customize c, String word) {
        for (Record r : c.study) {
            if (r.word.equalsIgnoreCase(word)) {
                return r;
            }
        }
        return null;
    }

    public static synchronized void addHistory(long ptrCustomize, long ptrDic, long ptrCg, DBIndex entry) {
        Customize c = customize(ptrCustomize);
        c.history.remove(entry.word);
        c.history.add(0, entry.word);
        while (c.history.size() > MAX_HISTORY) {
            c.history.remove(MAX_HISTORY);
        }
        save(c);
    }

    /**
     * The words looked up, newest first.
     */
    public static synchronized void getHistoryList(long ptrCustomize, long ptrDic, ArrayList<ListViewItem> list) {
        for (String word : customize(ptrCustomize).history) {
            DBIndex index = new DBIndex();
            index.word = word;
            getFirstDicIdx(ptrDic, 0, word, false, index, false, false);
            index.tag = DBIndex.DBIDX_TAG_WordInHistorylist;
            list.add(index);
        }
    }

    /**
     * Puts the word on the study list with the rating; timestamp is the change's time, or -1 for
     * now.
     */
    public static synchronized void addStudyList(long ptrCustomize, long ptrDic, long ptrCg, DBIndex entry, int rating,
                                                 long timestamp) {
        Customize c = customize(ptrCustomize);
        Record r = find(c, entry.word);
        if (r == null) {
            r = new Record();
            r.word = entry.word;
            c.study.add(r);
        }
        r.rating = rating;
        r.deleted = false;
        r.time = timestamp > 0 ? timestamp : System.currentTimeMillis();
        save(c);
    }

    /**
     * Takes the word off the study list; an erase mark stays so that a sync passes the removal on.
     */
    public static synchronized void eraseStudyRate(long ptrCustomize, DBIndex entry, int rating) {
        Customize c = customize(ptrCustomize);
        Record r = find(c, entry.word);
        if (r != null) {
            r.rating = 0;
            r.deleted = true;
            r.time = System.currentTimeMillis();
            save(c);
        }
    }

    private static CustomizeListItem item(String word, Record r) {
        CustomizeListItem item = new CustomizeListItem();
        item.idx.word = word;
        item.rating = r == null || r.deleted ? 0 : r.rating;
        item.tombstone = r != null && r.deleted;
        return item;
    }

    /**
     * The word's study record; rating 0 when it is not on the list.
     */
    public static synchronized CustomizeListItem getStudyRating(long ptrCustomize, String word, int recordType) {
        return item(word, find(customize(ptrCustomize), word));
    }

    public static synchronized CustomizeListItem getCustomizeItem(long ptrCustomize, long recordId) {
        List<Record> study = customize(ptrCustomize).study;
        if (recordId < 0 || recordId >= study.size()) {
            return null;
        }
        Record r = study.get((int) recordId);
        CustomizeListItem item = item(r.word, r);
        item.idx.recordId = (int) recordId;
        return item;
    }

    /**
     * A new handle to the study list as sections (one: all words), freeing the old handle: words
     * containing keyword, changed at or after filterDate (when > 0), in alphabetical order for
     * ORDER_TYPE_ALPHA and else in the order they were added.
     */
    public static synchronized long getCustomizeSections(long ptrCustomize, int listType, int orderType,
                                                         boolean orderDescending, String keyword, long filterDate,
                                                         long oldPtr, boolean forceReload) {
        freeCusSectionsPtr(oldPtr);
        List<Record> live = new ArrayList<>();
        for (Record r : customize(ptrCustomize).study) {
            if (!r.deleted && (TextUtils.isEmpty(keyword) || r.word.contains(keyword))
                    && (filterDate <= 0 || r.time >= filterDate)) {
                live.add(r);
            }
        }
        if (orderType == StudyListHelper.ORDER_TYPE_ALPHA) {
            Collections.sort(live, Comparator.comparing(r -> r.word.toLowerCase()));
        }
        if (orderDescending) {
            Collections.reverse(live);
        }
        List<String> words = new ArrayList<>();
        for (Record r : live) {
            words.add(r.word);
        }
        List<List<String>> sections = new ArrayList<>();
        sections.add(words);
        return open(sections);
    }

    @SuppressWarnings("unchecked")
    private static List<String> section(long ptr, int pos) {
        Object sections = handles.get(ptr);
        return sections == null ? new ArrayList<>() : ((List<List<String>>) sections).get(pos);
    }

    public static synchronized int CusSectionsListCountAtPos(long ptr, int pos) {
        return section(ptr, pos).size();
    }

    public static synchronized String CusSectionsListWordAtPos(long ptr, int section, int pos) {
        List<String> words = section(ptr, section);
        return pos < words.size() ? words.get(pos) : "";
    }

    public static synchronized void freeCusSectionsPtr(long ptr) {
        if (ptr != dicLib && ptr != cg && ptr != customize) {
            handles.remove(ptr);
        }
    }

    /**
     * The study list for a sync: {"words":[{"w":word,"r":rating,"t":change time,"d":erased}]}.
     */
    public static synchronized byte[] getSyncData(long ptrCustomize) {
        try {
            return new JSONObject().put("words", records(customize(ptrCustomize).study)).toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            return new byte[0];
        }
    }

    /**
     * Applies the server's merged list (same form as getSyncData): each of its records replaces the
     * local one of the word where that is missing or older.
     */
    public static synchronized boolean parseSyncResult(byte[] bytes, long ptrCustomize) {
        Customize c = customize(ptrCustomize);
        List<Record> merged = new ArrayList<>();
        try {
            readRecords(new JSONObject(new String(bytes, StandardCharsets.UTF_8)).getJSONArray("words"), merged);
        } catch (JSONException e) {
            return false;
        }
        for (Record r : merged) {
            Record local = find(c, r.word);
            if (local == null) {
                c.study.add(r);
            } else if (local.time < r.time) {
                c.study.set(c.study.indexOf(local), r);
            }
        }
        save(c);
        return true;
    }

    public static synchronized boolean resetDatabaseForLogout(long ptrCustomize) {
        Customize c = customize(ptrCustomize);
        c.study.clear();
        save(c);
        return true;
    }

    // ---- files and signing

    public static boolean unZipFile(String zipFile, String destDir, boolean overwriteOnly, String password) {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            byte[] buffer = new byte[64 * 1024];
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                File out = new File(destDir, e.getName());
                if (e.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream o = new FileOutputStream(out)) {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        o.write(buffer, 0, n);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The signature of a request's path and query.
     */
    public static String h(String signed) {
        return DeviceUtils.md5(signed);
    }

    public static long webApiTimeStamp() {
        return System.currentTimeMillis() / 1000;
    }
}
