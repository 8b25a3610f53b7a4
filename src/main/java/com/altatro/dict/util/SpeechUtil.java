/*
 * Reads text aloud through an online speech service, picking the voice from "_uk_"/"_us_" markers
 * in the text or from whether it is Chinese. The tryRead overloads lead to baseTryRead, which
 * calls readOnlineLine; that method checks the network, may show a progress dialog, and then hands
 * the text and callbacks to EuDictHttpApi.speakOnline. The progress dialog sits in a static field
 * shared by all callers. showProgressDialog replaces any current dialog, and a result posted to
 * the main thread dismisses it.
 */
package com.altatro.dict.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import app.dict.download.AppConstants;
import dict.lookup.network.AudioResultListener;
import app.util.DeviceUtils;

import com.altatro.dict.api.EuDictHttpApi;
import com.altatro.eudic.R;

public class SpeechUtil {
	/**
	 * Created on the first shareInstance call and reused after that.
	 */
	private static SpeechUtil mInstance;
	
	/**
	 * At most one dialog is referenced at a time, and null means none is pending or visible.
	 */
	public static ProgressDialog mProgressDialog;
	
	/**
	 * Dismiss errors, for example when the owning window is gone, are caught and printed so
	 * callers never see them. The field is cleared only when dismiss returns normally.
	 */
	public static void dismissProgressDialog() {
		try {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static SpeechUtil shareInstance() {
		if (mInstance == null) {
			mInstance = new SpeechUtil();
		}
		return mInstance;
	}

	// 尝试朗读选中的文字
	@JavascriptInterface
	public void tryRead(String line) {
		// Called from page JavaScript with the application context, no progress dialog and no
		// listener, so the page gets no result back.
		tryRead(line, false, JniApi.appcontext, null);
	}

	@JavascriptInterface
	public void tryRead(final String line, final AudioResultListener listener) {
        tryRead(line, false, JniApi.appcontext, listener);
	}

	public void tryRead(String line, boolean showProgress, Context owner, AudioResultListener listener) {
		if (TextUtils.isEmpty(line)) {
			return;
		}
		baseTryRead(line, showProgress, owner, listener);
	}

	// 尝试朗读选中的文字
	public void baseTryRead(final String line, boolean showProgress, Context owner, AudioResultListener listener) {
		if (TextUtils.isEmpty(line)) {
			return;
		}

		String word = line;

		// 判断是否是在线语音类型
		if (line.contains("_uk_")) {
			// The first five characters are cut off wherever the marker appears, and the rest is
			// read unchanged, underscores included.
			readOnlineLine(word.substring(5), "en_uk_male", showProgress, owner, listener);
		} else if (line.contains("_us_")) {
			readOnlineLine(word.substring(5), "en_us_female", showProgress, owner, listener);
		} else {
			// Plain text loses the HTML extension constant and has its underscores turned into
			// spaces, so "good_morning" becomes "good morning" before the Chinese check.
			word = word.replace(AppConstants.HTML_EXTENSION, "");
			word = word.replace("_", " ");
			if (DeviceUtils.isChineseText(word)) {
				readOnlineLine(word, "cn_female", showProgress, owner, listener);
			} else {
				readOnlineLine(word, "auto", showProgress, owner, listener);
			}
		}
	}

	/**
	 * The dialog object is created at once but is only configured and shown after
	 * AppConstants.DELAY_MILLIS. If a result dismisses it first, the field is null and the delayed
	 * runnable shows nothing.
	 */
	public void showProgressDialog(Context owner) {
		dismissProgressDialog();
		mProgressDialog = new ProgressDialog(owner);
		// 延迟两秒显示
		DeviceUtils.mainHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					if (mProgressDialog != null && owner != null) {
						mProgressDialog.setTitle(owner.getString(R.string.progs_download_sound));
						mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						mProgressDialog.setMessage(owner.getString(R.string.progs_download_sound_msg));
						mProgressDialog.show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, AppConstants.DELAY_MILLIS);
	}
	
	public void readOnlineLine(String line, String voice, boolean showProgress, Context owner, AudioResultListener listener) {
		// Passes speed "0" and an empty pitch through to the HTTP call.
		this.readOnlineLine(line, voice, "0" , "" , showProgress, owner, listener);
	}

	public void readOnlineLine(String line, String voice, String spd, String pit, boolean showProgress, Context owner) {
		this.readOnlineLine(line, voice, spd, pit, showProgress, owner, null);
	}

	public void readOnlineLine(String line, String voice, String spd, String pit, boolean showProgress, Context owner, final AudioResultListener listener){
		// When offline, no request is made: the user sees a toast and the listener gets a failure
		// with the same text, so owner must be non-null here.
		if (!DeviceUtils.isNetworkAvailable(JniApi.appcontext)) {
			Toast.makeText(owner, R.string.toast_speak_error, Toast.LENGTH_SHORT).show();
			if (listener != null) {
				listener.onResult(false, owner.getString(R.string.toast_speak_error));
			}
			return;
		}
		try {
			if (showProgress) {
				showProgressDialog(owner);
			}

			// The caller's listener is passed twice, wrapped and as the last argument. The wrapper
			// only dismisses the dialog and forwards failures.
			EuDictHttpApi.getInstance().speakOnline(line, voice, spd, pit, new AudioResultListener() {
				@Override
				public void onResult(boolean success, String errorMsg) {
					// This runs on the main thread because the static dialog is touched. Only
					// failures reach the caller here, with their message.
					DeviceUtils.mainHandler.post(() -> {
						dismissProgressDialog();
						if (!success && listener != null) {
							listener.onResult(false, errorMsg);
						}
					});
				}
			}, listener);
		} catch (Exception e) {
			// An exception while starting the request reaches the listener as its toString text.
			if (listener != null) {
				listener.onResult(false, e.toString());
			}
		}
	}
}
