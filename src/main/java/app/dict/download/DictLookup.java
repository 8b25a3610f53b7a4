/*
 * Static entry point for dictionary lookups and audio playback. Word lookups go to the native
 * library through JniApi: lookupIndex splits off a '#' anchor, tries findFirstIndex and falls back
 * to findBestMatch, and buildExplain renders HTML for the index it gets. fetchExplain gives the
 * network request to an ExplainFetcher, which reports back through ExplainCallback. All playback
 * methods share one static MediaPlayer, and each play call first runs stopAndRelease, so at most
 * one player is held. The language flags are read from a string resource when the class loads, so
 * JniApi.appcontext must be set before this class is first used.
 */
package app.dict.download;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altatro.dict.DBIndex;
import com.altatro.dict.LocalStorage;
import com.altatro.dict.OnlineDicData;
import com.altatro.dict.api.EuDictHttpApi;
import com.altatro.dict.model.HtmlExplain;
import com.altatro.dict.ui.widget.ListViewItem;
import com.altatro.dict.util.JniApi;
import com.altatro.eudic.R;

import dict.lookup.network.AudioResultListener;
import dict.lookup.network.ExplainFetcher;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class DictLookup {
    /**
     * The one shared player, or null when none is held. playUrl and playAudioData replace it,
     * while stopAndRelease and the completion listener release it and set it to null.
     */
    private static MediaPlayer mediaPlayer;

    public static MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Returns the value just stored. The completion listener passes null here to drop the player
     * it has released.
     */
    public static MediaPlayer setMediaPlayer(MediaPlayer mediaPlayer) {
        DictLookup.mediaPlayer = mediaPlayer;
        return DictLookup.mediaPlayer;
    }

    /**
     * Gives the constant name for the two MediaPlayer "what" codes handled in mediaErrorText, and
     * an empty string for any other code.
     */
    public static String getMediaErrorName(int error_value) {
        return mediaErrorText(error_value);
    }

    public static String getMediaExtraName(int extra_value) {
        return mediaExtraText(extra_value);
    }

    /**
     * Example: "run#verb" has '#' at 3, so anchorPos becomes "#verb" and the lookup uses "run". A
     * '#' at position 0 stays in the word because the test needs a position above 0. When the
     * first lookup fails, a new index comes from findBestMatch, and that index does not carry the
     * anchor stored here.
     */
    public static DBIndex lookupIndex(String word) {
        DBIndex index = new DBIndex();
        int anchorPos = word.indexOf('#');
        if (anchorPos > 0) {
            index.anchorPos = word.substring(anchorPos);
            word = word.substring(0, anchorPos);
        }
        // hideLowQuality and emptyExp are both true here. findBestMatch is then called with
        // haveShapes false.
        boolean found = findFirstIndex(word, true, index, true);
        if (!found) {
            return findBestMatch(word, false);
        }
        return index;
    }

    /**
     * Returns null for a null or empty word. Otherwise it asks the native library for the closest
     * entry. If the library is not ready, it returns a bare index that holds only the word.
     */
    public static DBIndex findBestMatch(String word, boolean haveShapes) {
        if (word == null || word.length() == 0)
            return null;
        if (isLibraryReady())
            return JniApi.getBestMatchDBIndex(JniApi.ptr_DicLib(), JniApi.ptr_cg(), word, haveShapes);

        DBIndex index = new DBIndex();
        index.word = word;
        return index;
    }

    public interface OnlineDicCallback {
        void onResult(boolean apiResult, OnlineDicData data);
    }

    /**
     * The native call receives the index, the anchor and the explanation's olnData object. Only
     * its returned string is stored, as the HTML.
     */
    public static HtmlExplain buildExplain(DBIndex index, String anchorPos, boolean isCht) {
        HtmlExplain explain = new HtmlExplain();
        explain.html = JniApi.getExplainInLib(JniApi.ptr_DicLib(), JniApi.ptr_cg(), index, anchorPos, explain.olnData, isCht);
        return explain;
    }

    /**
     * onStartNetworkExecute runs synchronously inside fetchExplain, before the request is queued.
     * onResult comes later from the fetcher, either with the online result or with the local
     * fallback.
     */
    public interface ExplainCallback {
        void onResult(boolean apiResult, DBIndex index, HtmlExplain explain);

        void onStartNetworkExecute(ExplainFetcher fetcher);
    }

    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_STOPPED = 4;
    public static final int STATE_ERROR = 5;
    private static String lastAudioUrl;
    public static int pendingRequests;
    public static int[] currentVc;

    public static final int TYPE_NONE = 0;
    public static final int TYPE_WORD = 1;
    public static final int TYPE_PHRASE = 2;
    public static final int TYPE_SENTENCE = 3;
    public static final int TYPE_IDIOM = 4;
    public static final int TYPE_EXAMPLE = 5;
    public static final int TYPE_OTHER = 6;


    public static final int SOURCE_LOCAL = 0;
    public static final int SOURCE_ONLINE = 1;
    public static final int SOURCE_CACHE = 2;
    public static final int SOURCE_NETWORK = 3;


    public static final int ERROR_GENERIC = -8;
    /**
     * Each flag compares the LANGUAGE resource with a two-letter code once, when the class
     * initialises. Because they test the same string, at most one flag is true.
     */
    public static boolean isEnglish = JniApi.appcontext
            .getString(R.string.LANGUAGE)
            .equals("en");
    public static boolean isFrench = JniApi.appcontext
            .getString(R.string.LANGUAGE)
            .equals("fr");
    public static boolean isGerman = JniApi.appcontext
            .getString(R.string.LANGUAGE)
            .equals("de");
    public static boolean isSpanish = JniApi.appcontext
            .getString(R.string.LANGUAGE)
            .equals("es");

    public interface SearchCallback {
        void onSearchResult(boolean success, @NonNull String key, @NonNull ArrayList<ListViewItem> items, int source);

        void onSearchDone();
    }

    /**
     * Returns false for a null or empty word without touching i. Otherwise the native lookup fills
     * i and returns whether an entry was found. The sixth argument is always false.
     */
    public static boolean findFirstIndex(String word, boolean hideLowQuality, DBIndex i, boolean emptyExp) {
        if (word == null || word.length() == 0)
            return false;
        if (isLibraryReady())
            return JniApi.getFirstDicIdx(JniApi.ptr_DicLib(), JniApi.ptr_cg(), word, hideLowQuality, i, false, emptyExp);
        return false;
    }

    /**
     * The callback receives the fetcher before the request is queued, so the caller holds it
     * before any response can arrive.
     */
    public static void fetchExplain(Activity context, DBIndex index, int lookupMode, int[] vc, ExplainCallback callback) {
        ExplainFetcher fetcher = new ExplainFetcher(context, index, lookupMode, vc, callback);
        callback.onStartNetworkExecute(fetcher);
        // The fetcher is itself the OkHttp callback, so its onResponse or onFailure decides what
        // the ExplainCallback receives.
        EuDictHttpApi.getInstance().requestExplain(fetcher);
    }

    public static Boolean isLibraryReady() {
        return true;
    }

    /**
     * Any mainDbStatus other than MAIN_DB_CONCISE counts as missing. ExplainFetcher uses this to
     * pick between its two error pages.
     */
    public static Boolean isMainDbMissing() {
        if (isMainDbReady())
            return false;
        return true;
    }

    /**
     * Only MAIN_DB_CONCISE counts as ready.
     */
    public static Boolean isMainDbReady() {
        if (LocalStorage.mainDbStatus == LocalStorage.MAIN_DB_CONCISE)
            return true;
        return false;
    }

    /**
     * Counts loadLocalExplain calls made with isFallback set to true.
     */
    public static int fallbackCount;

    /**
     * Any exception from isPlaying, such as IllegalStateException on a player in an error state,
     * is read as not playing.
     */
    public static boolean isPlaying() {
        if (mediaPlayer != null) {
            try {
                return mediaPlayer.isPlaying();
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * prepare() is synchronous, so the calling thread waits until the source is ready. If an
     * exception occurs, it is only printed, and the new, unstarted player stays in the field. No
     * completion listener is set, so the player is held until the next stopAndRelease.
     */
    public static void playUrl(String path) {
        stopAndRelease();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Example: "a%2Fb.mp3" decodes to "a/b.mp3" and becomes "a/b.wav". If that file exists, it is
     * played. Otherwise the native library is asked to write the sound, and a file of the same
     * name is looked for in the temp folder. If neither file exists, nothing plays and nothing is
     * reported.
     */
    public static void playCachedSound(String audioURL) {
        String decodedURL = URLDecoder.decode(audioURL);
        String tempfile = decodedURL.substring(0, decodedURL.lastIndexOf(".")) + ".wav";
        File wavFile = new File(tempfile);
        if (wavFile.exists())
            playUrl(wavFile.getAbsolutePath());
        else {
            // let the native library extract the sound into the temp folder
            JniApi.writeSoundFile(decodedURL, JniApi.ptr_DicLib());
            File localPath = new File(LocalStorage.getTempPath(), wavFile.getName());
            if (localPath.exists()) {
                playUrl(localPath.getAbsolutePath());
            }
        }
    }

    /**
     * Runs a lookup of "test" and an HTML render, passing 0L where other calls pass ptr_cg(). Both
     * results are discarded.
     */
    public static void runLookupSelfTest() {
        DBIndex index = new DBIndex();
        JniApi.getFirstDicIdx(JniApi.ptr_DicLib(), 0L, "test", false, index, false, false);
        JniApi.getHtmlExplainInLib(JniApi.ptr_DicLib(), 0L, index, -1);
    }

    /**
     * Afterwards the field is null, so isPlaying returns false and getMediaPlayer returns null
     * until the next play call.
     */
    public static void stopAndRelease() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                // A player that never got prepared cannot stop; it is released all the same.
                e.printStackTrace();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    /**
     * Returns without calling the callback when the word is null or empty, when no library path is
     * set, or when from is not 1. For from 1, the native search fills the list on the calling
     * thread, and from is passed on as the source.
     */
    public static void searchWord(String currentAnalyzedWord, @Nullable int[] vc, int from, SearchCallback callback) {
        if (currentAnalyzedWord == null || currentAnalyzedWord.length() == 0)
            return;
        if (LocalStorage.sharedInstance().getLibraryPath() == null)
            return;
        if (from == 1) {
            ArrayList<ListViewItem> result = new ArrayList<ListViewItem>(0);
            JniApi.searchWord(JniApi.ptr_DicLib(), JniApi.ptr_cg(), JniApi.ptr_Customize(), currentAnalyzedWord, result, vc);
            callback.onSearchResult(true, currentAnalyzedWord, result, from);
        }
    }

    /**
     * Unlike stopAndRelease, this keeps the player in the field. A stopped MediaPlayer must be
     * prepared again before it can start.
     */
    public static void stopPlayback() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean playAudio(byte[] audioData, AudioResultListener listener) {
        return playAudioData(audioData, listener);
    }

    /**
     * An empty array returns false at once: the current player is kept and the listener is not
     * called. The bytes are sent as a base64 data URI labelled audio/amr, so no temporary file is
     * needed. A true result means playback has started, and the listener hears onResult(true, "")
     * on completion. On IOException or IllegalStateException, the listener gets false with the
     * exception text, and the new player stays in the field.
     */
    public static boolean playAudioData(byte[] audioData, AudioResultListener listener) {
        if (audioData.length > 0) {
            try {
                stopAndRelease();

                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build());
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (listener != null) {
                            listener.onResult(true, "");
                        }

                        // This releases whatever player the field holds when playback completes,
                        // not the mp argument.
                        if (getMediaPlayer() != null)
                            getMediaPlayer().release();
                        setMediaPlayer(null);
                    }
                });

                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        if (listener != null) {
                            // The message has the form "what,extra", for example
                            // "MEDIA_ERROR_UNKNOWN,MEDIA_ERROR_IO". Codes that are not mapped give
                            // empty parts, down to just ",".
                            listener.onResult(false, getMediaErrorName(what) + "," + getMediaExtraName(extra));
                        }
                        // Returning true keeps MediaPlayer from also calling the completion
                        // listener, so the listener hears no success after the failure; the next
                        // play releases the player.
                        return true;
                    }
                });
                String base64 = android.util.Base64.encodeToString(audioData, android.util.Base64.DEFAULT);
                base64 = "data:audio/amr;base64," + base64;
                mediaPlayer.setDataSource(base64);
                mediaPlayer.prepare();
                mediaPlayer.start();
                return true;
            } catch (IOException e) {
                if (listener != null) {
                    listener.onResult(false, e.toString());
                }
            } catch (IllegalStateException e) {
                if (listener != null) {
                    listener.onResult(false, e.toString());
                }
            }
        }
        return false;
    }

    private static String mediaErrorText(int what) {
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                return "MEDIA_ERROR_SERVER_DIED";
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                return "MEDIA_ERROR_UNKNOWN";
            default:
                return "";
        }
    }

    /**
     * Names the MediaPlayer "extra" detail codes. Any code not listed maps to an empty string.
     */
    private static String mediaExtraText(int extra) {
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                return "MEDIA_ERROR_IO";
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                return "MEDIA_ERROR_MALFORMED";
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                return "MEDIA_ERROR_TIMED_OUT";
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                return "MEDIA_ERROR_UNSUPPORTED";
            default:
                return "";
        }
    }

}
