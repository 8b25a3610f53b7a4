/*
 * Shows the study word list in a Wear recycler view and can read the words aloud one after
 * another. Words live in a native sections list that StudyListHelper loads; JniApi returns the
 * count and the word at a position, and the adapter is given only the count. Playback is a
 * callback chain: playNextWord starts speech, and onResult either moves on to the next word,
 * retries the same word, or stops. stopPlayWord clears playFlag so the next result is dropped and
 * the chain ends. The music service is bound in lazyInit and unbound in onDestroy only if lazyInit
 * ran.
 */
package app.dict.fragment

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.wear.widget.WearableRecyclerView
import app.dict.download.AppConstants
import app.dict.download.DictLookup
import app.dict.download.StudyListHelper
import dict.lookup.network.AudioResultListener
import app.util.ToastUtils
import com.altatro.dict.DBIndex
import com.altatro.dict.activity.ExplainActivity
import com.altatro.dict.activity.StudySettingsActivity
import com.altatro.dict.service.MusicListenerService
import com.altatro.dict.ui.widget.StudyWordListAdapter
import com.altatro.dict.util.JniApi
import com.altatro.dict.util.SpeechUtil
import com.altatro.eudic.R

class StudyFragment : LazyFragment(), AudioResultListener {

    /**
     * Consecutive failures allowed for one word; at this count the error message is shown and the
     * chain stops. playNextWord resets the counter for each new word.
     */
    val PLAY_WORD_FAIL_MAX_COUNT = 3
    /**
     * Index of the next word to read. playNextWord increments it after starting speech, so while
     * word 0 is being spoken it is already 1.
     */
    private var playWordIndex = 0
    private lateinit var adapter: StudyWordListAdapter
    private lateinit var musicIntent: Intent
    private lateinit var linearLayoutManager: LinearLayoutManager
    private var wordCount = 0
    private lateinit var musicBinder: MusicListenerService.MusicBinder
    private lateinit var playWordStr: String
    private var playFailCount = 0
    private var lazyInitState = false
    /**
     * Set false by stopPlayWord; onResult drops one result while it is false and sets it back to
     * true.
     */
    private var playFlag = true;

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_study, null)
    }

    val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {

        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The binder exists only after this runs, which is why judgeAndPlayWords checks
            // isInitialized before using it.
            musicBinder = service as MusicListenerService.MusicBinder
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The service is bound only in lazyInit, so it is unbound only if lazyInit ran.
        if (lazyInitState) {
            activity?.unbindService(serviceConnection);
        }
    }

    override fun onPause() {
        super.onPause()
        // Stopping here ends the read-aloud chain whenever the page leaves the foreground.
        stopPlayWord()
    }

    override fun onResume() {
        super.onResume()
        if (StudyListHelper.dataChanged) {
            initStudyWords()
            StudyListHelper.dataChanged = false
        }
        // The list is reloaded once after login; the argument is cleared so later resumes do not
        // reload it again.
        if (arguments?.getBoolean(AppConstants.REFRESH_AFTER_LOGIN_ACTION, false) == true) {
            initStudyWords()
            arguments?.putBoolean(AppConstants.REFRESH_AFTER_LOGIN_ACTION, false)
        }
        judgeAndPlayWords()
    }


    override fun onStart() {
        super.onStart()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // MainActivity handles the settings screen's result.
        view.findViewById<View>(R.id.tv_study_settings).setOnClickListener {
            activity?.startActivityForResult(Intent(activity, StudySettingsActivity::class.java), 0)
        }

    }

    /**
     * Called when a word has been read. Example with wordCount 3: after word 2 is read,
     * playWordIndex is 3, which equals wordCount, so it goes back to 0 and playback stops.
     */
    override fun onResult(success: Boolean, message: String) {
        if (!playFlag) {
            playFlag = true
            return
        }
        if (!success) {
            playFailCount = playFailCount + 1
            if (playFailCount >= PLAY_WORD_FAIL_MAX_COUNT) {
                ToastUtils.showText(context, message, Toast.LENGTH_SHORT)
            } else {
                //play again
                SpeechUtil.shareInstance().tryRead(playWordStr, this)
            }
            return
        }
        if (playWordIndex == wordCount) {
            playWordIndex = 0
            return
        }
        playNextWord()
    }

    override fun lazyInit() {
        initStudyWords()
        musicIntent = Intent(activity, MusicListenerService::class.java)
        activity?.bindService(musicIntent, serviceConnection, Context.BIND_AUTO_CREATE)
        lazyInitState = true
    }

    fun initStudyWords() {
        initWordCount()

        // A new adapter and layout manager are made on each reload. They are attached only if the
        // view exists, and playback starts again from the first word.
        adapter = StudyWordListAdapter(wordCount)
        adapter.setOnItemClickListener(object : StudyWordListAdapter.ItemClickListener {
            override fun onItemClick(position: Int) {
                // Section 0 at the clicked row gives the word, which is looked up and opened in
                // ExplainActivity.
                val wordStr = JniApi.CusSectionsListWordAtPos(StudyListHelper.getSectionsPtr(), 0, position)
                val dbIndex: DBIndex = DictLookup.lookupIndex(wordStr)
                val intent = Intent(activity, ExplainActivity::class.java).putExtra(DBIndex.IntentExtraName, dbIndex)
                startActivity(intent)

            }
        })
        linearLayoutManager = LinearLayoutManager(activity?.getApplicationContext(), LinearLayoutManager.VERTICAL, false);

        if (view?.findViewById<View>(R.id.dicList) != null) {
            requireView().findViewById<WearableRecyclerView>(R.id.dicList).run {
                setLayoutManager(linearLayoutManager)
            }
            requireView().findViewById<WearableRecyclerView>(R.id.dicList).run {
                setAdapter(this@StudyFragment.adapter)

            }
        }
        playWordIndex = 0
    }


    /**
     * Called before playWordIndex is incremented, so the current row is highlighted and the row
     * above it gets the default background again. Rows that are not laid out return null and are
     * skipped.
     */
    private fun highLightPlayingWord() {
        activity?.let {
            val highlightColor = it.getColor(R.color.colorPrimary)
            val playWordView = linearLayoutManager.findViewByPosition(playWordIndex)
            playWordView?.setBackgroundColor(highlightColor)
        }

        activity?.let {
            val shallowBGColor = it.getColor(R.color.default_background_color)
            val prePlayWordView = linearLayoutManager.findViewByPosition(playWordIndex - 1);
            prePlayWordView?.setBackgroundColor(shallowBGColor)
        }
    }

    private fun judgeAndPlayWords() {
        // Playback starts only when the settings screen asked for it. The flag is cleared at the
        // end so one request plays the list once.
        val playAsked = arguments?.getBoolean(StudySettingsActivity.PLAY_KEY, false);
        if (playAsked == true) {
            playFlag = true
            if (wordCount > 0) {
                if (playWordIndex >= wordCount) {
                    playWordIndex = 0
                }
                // The service connects asynchronously, so on the page's first resume the binder
                // may not have arrived yet.
                if (this::musicBinder.isInitialized) musicBinder.requestAudioFocus()
                playNextWord()
            } else {
                ToastUtils.showText(context, context?.getString(R.string.no_more_word_to_play), Toast.LENGTH_SHORT)
            }
        }
        arguments?.putBoolean(StudySettingsActivity.PLAY_KEY, false)
    }

    private fun playNextWord() {
        scrollNext()
        playFailCount = 0
        playWordStr = JniApi.CusSectionsListWordAtPos(StudyListHelper.getSectionsPtr(), 0, playWordIndex)
        highLightPlayingWord()
        SpeechUtil.shareInstance().tryRead(playWordStr, this)
        playWordIndex++
    }

    /**
     * Example with rows 2 to 5 visible: index 1 scrolls to 1, index 3 does not scroll, and index 5
     * or 6 scrolls to min(6, wordCount - 1).
     */
    private fun scrollNext() {
        var lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
        var firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition()
        if (playWordIndex < lastVisibleItem) {
            if (playWordIndex < firstVisibleItem) {
                requireView().findViewById<WearableRecyclerView>(R.id.dicList).run {
                    scrollToPosition(playWordIndex)
                }
            }
            //else no need to move
        } else {
            requireView().findViewById<WearableRecyclerView>(R.id.dicList).run {
                scrollToPosition(Math.min(lastVisibleItem + 1, wordCount - 1))
            }
        }
    }

    /**
     * Only stops the current playback; playWordIndex is kept, so the next request continues from
     * the next word.
     */
    fun stopPlayWord() {
        playFlag = false
        DictLookup.stopPlayback()
    }

    fun initWordCount(): Int {
        // Loads the list with these fixed arguments; the count is taken from section 0, which
        // every other lookup here also uses.
        StudyListHelper.loadSections(-1, 0, false, "", -1, false);
        wordCount = JniApi.CusSectionsListCountAtPos(StudyListHelper.getSectionsPtr(), 0)
        return wordCount
    }
}
