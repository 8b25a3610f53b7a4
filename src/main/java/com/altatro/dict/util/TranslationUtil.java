/*
 * Translates text through one of several online engines and hands the result to a web-page UI.
 * startTranslate fills in default languages, builds a TranslationTask and passes it to
 * getTranslation. getTranslation picks Google, Bing or Altatro from the static engineId and falls
 * back to Altatro when Google or Bing fails. Each engine method parses its own response format
 * into task.resultText. Because engineId is static and changed by failure handlers, the engine
 * choice carries over to later calls. StartTranslate, callable from JavaScript, posts the finished
 * task or an error placeholder to the main thread for the subclass's finishTranslateUI.
 */
package com.altatro.dict.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import app.dict.download.AppConstants;
import app.dict.download.DictLookup;
import app.dict.download.ResultCallback;
import app.dict.download.util.BaseJsInterface;
import app.util.DeviceUtils;

import com.altatro.dict.api.EuDictHttpApi;
import com.altatro.eudic.R;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class TranslationUtil extends BaseJsInterface {
	public enum TranslationEngine {
		GOOGLE, BING, ALTATRO, UNKNOWN, BAIDU_API
	}

	public enum SearchMode {
		NORMAL, INSTANT_SEARCH, VOICE_SEARCH,
	}

	/**
	 * Starts as UNKNOWN, which getTranslation treats like GOOGLE; only the failure handlers in
	 * getTranslation change it.
	 */
	public static TranslationEngine engineId = TranslationEngine.UNKNOWN;

	/**
	 * Carries one request through the engines: each engine method clears resultText and appends to
	 * it, and on success the same object goes back to the caller.
	 */
	public static class TranslationTask {
		public String srcLang;
		public String destLang;
		public String resultText;
		public String sourceText;
		/**
		 * Milliseconds since the epoch, taken when the task is built.
		 */
		public long createTime;
		public SearchMode mode = SearchMode.NORMAL;

		public TranslationTask(String srcLang, String destLang,
						String sourceText, String userKey) {
			this.srcLang = srcLang;
			this.destLang = destLang;
			this.sourceText = sourceText;
			createTime = System.currentTimeMillis();
		}

		/**
		 * Escapes backslashes, single quotes and newlines so the result can sit inside a
		 * single-quoted JavaScript string. resultText must be set first.
		 */
		public String getEscapedText() {
			String res = resultText;
			res = res.replace("\\", "\\\\");
			res = res.replace("'", "\\'");
			res = res.replace("\n", "\\n");
			return res;
		}
	}

	/**
	 * Maps app language codes to Baidu codes, for example "ja" to "jp" and "zh-TW" to "zht". An
	 * empty code becomes "zh" as a target and "auto" as a source, and unknown codes pass through.
	 */
	public static String getBaiduLanguage(String lang, boolean destLanguage) {
		try {
			if (TextUtils.isEmpty(lang)) {
				if (destLanguage)
					return "zh";
				else
					return "auto";
			}
			if (lang.equals("fr")) {
				return "fra";
			} else if (lang.equals("es")) {
				return "spa";
			} else if (lang.equals("ja")) {
				return "jp";
			} else if (lang.equals("ko")) {
				return "kor";
			} else if (lang.equals("zh-CN")) {
				return "zh";
			} else if (lang.equals("zh-TW")) {
				return "zht";
			} else {
				return lang;
			}
		} catch (Exception e) {}
		return lang;
	}

	/**
	 * Maps Baidu-style codes and the zh-CN/zh-TW forms to Bing codes, for example "kor" to "ko"
	 * and "zht" to "zh-Hant". An empty code or "auto" becomes an empty string, and anything else
	 * passes through.
	 */
	public static String getBingLanguage(String lang) {
		try {
			if (TextUtils.isEmpty(lang)) {
				return "";
			}
			if (lang.equals("auto")) {
				return "";
			} else if (lang.equals("fra")) {
				return "fr";
			} else if (lang.equals("spa")) {
				return "es";
			} else if (lang.equals("jp")) {
				return "ja";
			} else if (lang.equals("kor")) {
				return "ko";
			} else if (lang.equals("zh") || lang.equals("zh-CN")) {
				return "zh-Hans";
			} else if (lang.equals("zht") || lang.equals("zh-TW")) {
				return "zh-Hant";
			} else {
				return lang;
			}
		} catch (Exception e) {}
		return lang;
	}

	private static void doBingTrans(TranslationTask task, final ResultCallback<TranslationTask> callback) {
		task.resultText = "";
		EuDictHttpApi.getInstance().translateBing(task, new ResultCallback<String>() {
			
			@Override
			public void onSuccess(String result) {
				// An empty body counts as a failure with code -1 and no exception, which sends
				// getTranslation to its fallback.
				if (!TextUtils.isEmpty(result)) {
					task.resultText = result;
					callback.onSuccess(task);
				} else {
					callback.onFailure(-1, null);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Exception error) {
				callback.onFailure(statusCode, error);
			}
		});
	}

	private static void doAltatroTrans(TranslationTask task, final ResultCallback<TranslationTask> callback) {
		task.resultText = "";
		EuDictHttpApi.getInstance().translateAltatro(task, new ResultCallback<String>() {
			@Override
			public void onSuccess(String result) {
				try {
					// Expects {"trans_result":{"data":[{"dst":...}]}}. A missing key makes
					// getJSONObject throw, which ends as a failure with code -1.
					JSONObject json = new JSONObject(result)
							.getJSONObject("trans_result");
					if (json == null) {
						task.resultText = "";
						callback.onSuccess(task);
					}
					JSONArray jsonTransResults = json.getJSONArray("data");
					// Segments are joined with newlines but none after the last, so items "a" and
					// "b" give "a\nb".
					for (int i = 0; i < jsonTransResults.length(); i++) {
						if (i == jsonTransResults.length() -1) {
							task.resultText += jsonTransResults.getJSONObject(
									i).getString("dst");
						} else {
							task.resultText += jsonTransResults.getJSONObject(
									i).getString("dst") + "\n";
						}
					}

					callback.onSuccess(task);
				} catch (Exception e) {
					callback.onFailure(-1, e);
				}
			}

			@Override
			public void onFailure(int statusCode, Exception error) {
				callback.onFailure(statusCode, error);
			}
		});
	}

	private static void doGoogleTrans(TranslationTask task, final ResultCallback<TranslationTask> callback) {
		task.resultText = "";
		// An empty source language is sent as "auto".
		if (TextUtils.isEmpty(task.srcLang)) {
			task.srcLang = "auto";
		}
		task.resultText = "";
		EuDictHttpApi.getInstance().translateGoogle(task, new ResultCallback<String>() {
			@Override
			public void onSuccess(String result) {
				try {
					// Empty array slots such as [1,,2] are not standard JSON, so each ",," becomes
					// ",0," before parsing; this also changes any ",," inside string values.
					result = result.replace(",,", ",0,");
					JSONObject json = new JSONObject(result);
					JSONArray jsonTransResults = json.getJSONArray("sentences");
					// Sentence entries without a "trans" field are skipped, and the rest are
					// concatenated with no separator.
					for (int i = 0; i < jsonTransResults.length(); i++) {
						if (jsonTransResults.getJSONObject(
								i).has("trans")) {
							task.resultText += jsonTransResults.getJSONObject(i)
									.getString("trans");
						}
					}
					
					callback.onSuccess(task);
				} catch (Exception e) {
					callback.onFailure(-1, e);
				}
			}
			
			@Override
			public void onFailure(int code, Exception error) {
				callback.onFailure(code, error);
			}
		});
	}

	/**
	 * Runs on the main thread, called by StartTranslate with either the translated task or an
	 * error placeholder.
	 */
	public abstract void finishTranslateUI(TranslationTask task);

	/**
	 * An exception thrown while starting a request is only printed, and the callback is not called
	 * from this method.
	 */
	private static void getTranslation(TranslationTask task, final ResultCallback<TranslationTask> callback) {
		task.resultText = "";

		try {
			// BING and ALTATRO pick their own engine. Every other value, UNKNOWN included, starts
			// with Google.
			if (engineId == TranslationEngine.BING) {
				// 微软翻译
				doBingTrans(task, new ResultCallback<TranslationTask>() {
					@Override
					public void onSuccess(TranslationTask result) {
						callback.onSuccess(result);
					}
					
					// A Bing failure moves engineId to ALTATRO for all later calls and retries the
					// same task there. Its result or failure goes straight to the caller.
					@Override
					public void onFailure(int statusCode, Exception error) {
						// 转为eusoft
						engineId = TranslationEngine.ALTATRO;
						doAltatroTrans(task, callback);
					}
				});
			} else if (engineId == TranslationEngine.ALTATRO) {
				// altatro
				doAltatroTrans(task, new ResultCallback<TranslationTask>() {

					@Override
					public void onFailure(int code, Exception error) {
						// Altatro has no fallback here, so its failure goes straight to the
						// caller.
						callback.onFailure(code, error);
					}

					@Override
					public void onSuccess(TranslationTask result) {
						callback.onSuccess(result);
					}
				});
			} else {
				// 谷歌服务器
				doGoogleTrans(task, new ResultCallback<TranslationTask>() {

					@Override
					public void onSuccess(TranslationTask result) {
						callback.onSuccess(result);
					}

					@Override
					public void onFailure(int code, Exception error) {
						// 转为eusoft
						engineId = TranslationEngine.BING;
						doAltatroTrans(task, callback);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void startTranslate(String srcLang, String destLang,
			String sourceText, String userKey, SearchMode mode, final ResultCallback<TranslationTask> callback) {
		// The Chinese check drives both default-language rules below.
		boolean hasChineseChar = DeviceUtils.isChineseText(sourceText);
		// When the target is "auto", Chinese input is translated into the UI language resource.
		// Other input goes to Simplified or Traditional Chinese depending on JniApi.isCht, and
		// outside English mode its source becomes the UI language; destLang must not be null.
		if (destLang.equals("auto")) {
			if (hasChineseChar) {
				destLang = JniApi.appcontext.getString(R.string.LANGUAGE);
			} else {
				if (!JniApi.isCht) {
					destLang = "zh-CN";
				} else {
					destLang = "zh-TW";
				}
				if (!DictLookup.isEnglish) {
					srcLang = JniApi.appcontext.getString(R.string.LANGUAGE);
				}
			}
		}

		// An empty or "auto" source is replaced by the UI language only outside English mode and
		// only for non-Chinese text. Otherwise it stays, and the Google path later turns an empty
		// value into "auto".
		if (TextUtils.isEmpty(srcLang)
				|| srcLang.equals("auto")) {
			String uiLanguage = JniApi.appcontext.getString(R.string.LANGUAGE);
			if (!DictLookup.isEnglish) {
				if (!hasChineseChar) {
					srcLang = uiLanguage;
				}
			}
		}

		TranslationTask task = new TranslationTask(srcLang, destLang,
				sourceText, userKey);
		task.mode = mode;

		getTranslation(task, new ResultCallback<TranslationTask>() {
			@Override
			public void onSuccess(TranslationTask result) {
				callback.onSuccess(result);
			}

			@Override
			public void onFailure(int code, Exception error) {
				callback.onFailure(code, error);
			}
		});
	}

	@JavascriptInterface
	public void SaveTranslateLanguagePair(String srcLang, String destLang) {
		// apply() writes the pair in the background without reporting errors.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(JniApi.appcontext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(AppConstants.TOOL_TRANS_SRC_LANG_KEY, srcLang);
		editor.putString(AppConstants.TOOL_TRANS_DEST_LANG_KEY, destLang);
		editor.apply();
	}

	@JavascriptInterface
	public void StartTranslate(String srcLang, String destLang,
			String sourceText, String userKey) {
		// Calls from JavaScript always use NORMAL mode.
		StartTranslate(srcLang, destLang, sourceText, userKey, SearchMode.NORMAL);
	}

	public void StartTranslate(String srcLang, String destLang, String sourceText, String userKey, SearchMode searchMode) {
		startTranslate(srcLang, destLang, sourceText, userKey, searchMode, new ResultCallback<TranslationTask>() {
			@Override
			public void onSuccess(final TranslationTask task) {
				// Results may arrive off the main thread, so UI work is posted to the main
				// handler.
				DeviceUtils.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						finishTranslateUI(task);
					}
				});
			}

			@Override
			public void onFailure(int code, Exception error) {
				DeviceUtils.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Any failure shows a placeholder task whose resultText is the no-data
						// message, with fixed languages and an empty source text.
						TranslationTask placeholder = new TranslationTask("en", "cn", "", "");
						placeholder.resultText = JniApi.appcontext
								.getString(R.string.common_no_data_error);
						finishTranslateUI(placeholder);
					}
				});
			}
		});
	}
}
