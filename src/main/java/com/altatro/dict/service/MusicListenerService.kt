/*
 * A bound service that, when a client calls requestAudioFocus through its binder, checks whether
 * music is already playing and, if so, takes transient audio focus so the other player pauses.
 * onCreate must run before any binder call because it sets the audio manager and listener.
 * onDestroy gives the focus back only when the last check found music playing.
 */
package com.altatro.dict.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Binder
import android.os.IBinder

class MusicListenerService : Service() {
    val TAG: String = javaClass.simpleName

    // 获得当前是否正在播放
    private var musicIsPlaying = false
    private lateinit var audioManager: AudioManager
    /**
     * The same listener instance must go to both the request and the abandon call, because the
     * system matches them by listener.
     */
    private lateinit var audioFocusChangeListener: ThirdPartyAudioFocusChangeListener
    override fun onBind(intent: Intent?): IBinder {
        // Each bind returns a new binder, but every binder reads and writes this service's state.
        return MusicBinder()
    }

    override fun onCreate() {
        super.onCreate()

        audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioFocusChangeListener = ThirdPartyAudioFocusChangeListener()

    }

    override fun onDestroy() {
        super.onDestroy()
        if (musicIsPlaying) {
            audioManager.abandonAudioFocus(audioFocusChangeListener)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return super.onStartCommand(intent, flags, startId)
    }

    inner class ThirdPartyAudioFocusChangeListener : AudioManager.OnAudioFocusChangeListener {
        override fun onAudioFocusChange(focusChange: Int) {
        }
    }

    inner class MusicBinder : Binder() {
        fun requestAudioFocus() {
            //当系统的音乐正在播放，仅对音乐播放有效
            musicIsPlaying = audioManager.isMusicActive
            if (musicIsPlaying) { //暂停第三方的音频播放
                audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            }
        }
    }
}
