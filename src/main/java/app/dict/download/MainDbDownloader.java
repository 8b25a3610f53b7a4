/*
 * Downloads the main dictionary package on a background AsyncTask, resumes a partial download,
 * then unzips the package into the library path. Progress and results go either to a
 * DownloadCallback or, when the callback is null, to a ProgressDialog and alert dialogs owned by
 * the activity. Cancellation crosses threads through the volatile cancelled flag, which the UI
 * sets and the download loop polls. In dialog mode, a successful run ends in relaunch(), which
 * restarts the offline package activity or exits the process.
 */
package app.dict.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import app.util.DeviceUtils;

import com.altatro.dict.LocalStorage;
import com.altatro.dict.api.EuDictHttpApi;
import com.altatro.dict.util.JniApi;
import com.altatro.eudic.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class MainDbDownloader {
    public Activity activity;
    public boolean downloaded = false;
    /**
     * Created only in start() when no callback is given; every use of it sits in a callback-null
     * branch.
     */
    private ProgressDialog progressDialog;
    /**
     * Last published percent, 0 to 100. It is written on the background thread and read in
     * onProgressUpdate on the UI thread.
     */
    private int progress = 0;
    /**
     * Volatile because the UI thread sets it while the download thread reads it between buffer
     * reads.
     */
    public volatile boolean cancelled = false;
    private DownloadCallback callback;

    public MainDbDownloader(Activity activity, DownloadCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void start() {
        try {
            if (callback != null) {
                this.callback.onStarted();
            } else {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setTitle(activity.getString(R.string.progs_download_dic));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMax(100);
                progressDialog.setCanceledOnTouchOutside(false);
                // The Cancel button calls progressDialog.cancel(), which fires the
                // CancelFlagListener set on the next line, so the button and the Back key stop the
                // download the same way.
                progressDialog.setButton(activity.getString(R.string.btn_cancel_download), (dialog, c ) -> cancelDialog(dialog, c));
                progressDialog.setOnCancelListener(new CancelFlagListener(this));
                progressDialog.show();
            }
            // The thread pool executor lets this task run in parallel with other AsyncTasks rather
            // than queuing on the serial default executor.
            new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cancelDialog(DialogInterface dialog, int c) {
        progressDialog.cancel();
    }

    private void onDialogCancel(DialogInterface dialog) {
        this.cancelled = true;
    }

    public void cancel() {
        this.cancelled = true;
    }

    public void onDialogCancelled(DialogInterface dialog) {
        cancelled = true;
    }

    /**
     * Private constructor below means only start() creates tasks, so each task shares this
     * downloader's progress, cancelled and callback fields.
     */
    public class DownloadTask extends AsyncTask<Object, Object, Boolean> {
        private DownloadTask() {}

        @Override
        public Boolean doInBackground(Object... args) {
            try {
                String dirDestination = LocalStorage.sharedInstance().getLibraryPath();
                String filePackage = activity.getString(R.string.dict_native_db_package);
                String fileCheck = activity.getString(R.string.dict_native_db_package_unziped);
                File fileAll = new File(dirDestination, filePackage);
                File fileUnziped = new File(dirDestination, fileCheck);
                // When the server reports the unzipped file as up to date, nothing is downloaded.
                // Progress jumps to 100 so the UI shows unzipping, then the package is unzipped
                // and deleted. This path returns true without calling onDownloaded.
                if (EuDictHttpApi.isDownloadUpToDate(AppConstants.MAIN_DB_AUTH_URL, fileUnziped)) {
                    progress = 100;
                    publishProgress();

                    JniApi.dealloc();
                    JniApi.unZipFile(fileAll.getAbsolutePath(), dirDestination, false, "");
                    fileAll.delete();

                    return true;
                }
                URL url = new URL(EuDictHttpApi.resolveUrl(AppConstants.MAIN_DB_AUTH_URL));
                // Open a connection to that URL.
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try {
                    urlConnection.setRequestProperty("User-Agent", EuDictHttpApi.getInstance().getUserAgent());
                    urlConnection.setRequestProperty("EudicUserAgent", EuDictHttpApi.getInstance().getUserAgent());
                    // If this URI cannot be parsed, the empty catch skips only the Authorization
                    // header; both user-agent headers are already set and the request still goes
                    // out.
                    urlConnection.setRequestProperty("Authorization", DeviceUtils.buildAuthHeader(new URI(AppConstants.MAIN_DB_AUTH_URL)));
                } catch (URISyntaxException e) {
                }

                // Check whether temporary file exists. Resume downloading if exists.
                // Save as a *.tmp file, and rename it when downloaded completely.
                File fileToWrite = new File(fileAll.getAbsolutePath() + ".tmp");
                // A .tmp file left by a cancelled or failed run is resumed by asking only for
                // bytes from its current length. For example, a 5000000-byte file sends
                // "bytes=5000000-".
                if (fileToWrite.exists()) {
                    urlConnection.setRequestProperty("Range", "bytes=" + fileToWrite.length() + "-");
                }
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
                // By HTTP rules, the server honors the Range with a 206 only if this stored
                // Last-Modified value still matches; otherwise it sends the whole file with 200,
                // which the branch below handles.
                urlConnection.setRequestProperty("If-Range", settings.getString(AppConstants.MAIN_DB_AUTH_URL, ""));
                urlConnection.setConnectTimeout(10000);
                urlConnection.setReadTimeout(30000);
                urlConnection.connect();

                // Stored right after connecting, so the next resume sends the validator of this
                // response.
                String last_modify_date = urlConnection.getHeaderField("Last-Modified");
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(AppConstants.MAIN_DB_AUTH_URL, last_modify_date);
                editor.commit();

                // this will be useful so that you can show a typical 0-100% progress bar
                final InputStream inputStream = urlConnection.getInputStream();
                // This is the size of this response body only, which for a 206 is just the
                // remaining part. An unknown size (-1) or zero throws into the catch and counts as
                // a failure.
                int length = urlConnection.getContentLength();
                if (length <= 0) {
                    throw new RuntimeException("unknown file size ");
                }
                if (inputStream == null) {
                    throw new RuntimeException("stream is null");
                }
                (new File(dirDestination)).mkdir();
                BufferedOutputStream bufferedOutputStream;
                double total = 0;
                // A 206 appends to the .tmp file, starts total at the bytes already on disk and
                // adds them to length, so percentages cover the whole file. Example: 40000000
                // bytes on disk plus 60000000 remaining gives a length of 100000000, and the first
                // buffer shows 40%. Any other status rewrites the .tmp file from zero.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                    bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(fileToWrite, true));
                    total = fileToWrite.length();
                    length = (int) (total + length);
                } else {
                    bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(fileToWrite));
                }
                byte[] buffer = new byte[64 * 1024];
                int count;
                // read from android input stream buffer to local buffer.
                while (true) {
                    // Checked once per buffer. A cancel closes everything and returns false
                    // without calling onFailure, and it leaves the .tmp file so the next start
                    // resumes it.
                    if (cancelled) {
                        bufferedOutputStream.close();
                        inputStream.close();
                        urlConnection.disconnect();
                        return false;
                    }
                    count = inputStream.read(buffer);
                    if (count > 0) {
                        // write buffer to local output stream
                        bufferedOutputStream.write(buffer, 0, count);
                        total += count;
                        // total is a double, so the division is not truncated to zero. For
                        // example, 25000000 of 100000000 gives 0.25 * 100 = 25.
                        int percent = (int) (total / length * 100);
                        // calculate progress. Only publish when progress changed
                        if (percent > progress) {
                            progress = percent;
                            publishProgress();
                        }
                    }
                    // read returns -1 at end of stream; the buffer is never empty, so this ends
                    // the loop only when the body is exhausted.
                    if (count <= 0) {
                        break;
                    }
                }
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
                inputStream.close();

                // Download completed
                fileToWrite.renameTo(fileAll);
                JniApi.dealloc();
                JniApi.unZipFile(fileAll.getAbsolutePath(), dirDestination, false, "");
                fileAll.delete();
                // Download complete, call back if pointer is not null
                if (callback != null) {
                    callback.onDownloaded();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onFailure();
                }
                return false;
            }

            return true;
        }

        private void dismissAndRelaunch(DialogInterface dialog, int which) {
            dialog.dismiss();
            relaunch();
        }

        private void relaunchOnCancel(DialogInterface dialog) {
            relaunch();
        }

        /**
         * Runs on the UI thread with the value returned by doInBackground.
         */
        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                // If a callback is set, report the result to it.
                if (callback != null) {
                    // Only success is reported from here; failures were already sent through
                    // onFailure, and a cancelled run reports nothing to the callback.
                    if (result != null && result) {
                        callback.onSuccess();
                    }
                } else {
                    progressDialog.dismiss();
                    if (result != null && result) {
                        // Set only on this dialog-mode success path.
                        downloaded = true;
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                        AlertDialog alert = alertDialogBuilder.create();
                        // Setting Dialog Title
                        alert.setTitle(activity.getString(R.string.alert_title_tip));
                        // Setting Dialog Message
                        alert.setMessage(activity.getString(R.string.alert_mobile_download_finish));
                        alert.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.common_button_ok),
                                new OkRelaunchListener(this));
                        alert.setOnCancelListener(new CancelRelaunchListener(this));
                        alert.show();
                    } else {
                        // A run the user cancelled ends quietly; only other failures show the
                        // failed-download alert.
                        if (!cancelled) {
                            // Create an alert dialog: okBuilder to create alert dialog's content
                            AlertDialog.Builder okBuilder = new AlertDialog.Builder(activity);
                            AlertDialog alert = okBuilder.create();
                            // Setting Dialog Message
                            alert.setMessage(activity.getString(R.string.alert_maindb_download_failed));
                            alert.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.common_button_ok),
                                    (di, c ) -> di.dismiss());
                            alert.show();
                        }
                    }
                }
            } catch (Exception e) {

            }
        }

        /**
         * Compares the runtime class's simple name. For that activity it finishes and restarts it
         * with its own intent, suppressing transition animations both before and after finish. Any
         * other activity ends the whole process with System.exit(0).
         */
        public void relaunch() {
            // Restart the offline package activity in place; otherwise exit the process.
            if (activity.getClass().getSimpleName().equals("DownloadOfflinePackageActivity")) {
                Intent i = activity.getIntent();
                activity.overridePendingTransition(0, 0);
                i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                activity.finish();
                activity.overridePendingTransition(0, 0);
                activity.startActivity(i);
                LocalStorage.sharedInstance().verifyMainLibExist(false);
            } else {
                System.exit(0);
            }
        }

        public void onOkClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            relaunch();
        }

        public void onCancelled(DialogInterface dialog) {
            relaunch();
        }

        /**
         * Runs on the UI thread after each publishProgress(); the arguments are empty and the
         * value comes from the shared progress field.
         */
        @Override
        public void onProgressUpdate(Object... args) {
            if (callback != null) {
                callback.onProgress(progress);
                // Reaching 100 means unzipping comes next, in both the up-to-date path and after
                // the last buffer is written, so the status text switches to unzipping.
                if (progress == 100) {
                    callback.onStatus(activity.getString(R.string.tool_dict_unzipping));
                }
            } else {
                progressDialog.setProgress(progress);
                if (progress == 100) {
                    // The dialog switches from a bar to a spinner because no progress is reported
                    // while unzipping.
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setTitle(activity.getString(R.string.tool_dict_unzipping));
                }
            }
            super.onProgressUpdate(args);
        }
    }

    /**
     * Callback can be null. If null, progress and results are shown in dialogs in the activity
     * launching this downloader.
     */
    public interface DownloadCallback {
        /**
         * Called when the download is started with a callback set.
         */
        void onStarted();

        /**
         * Reports the download progress.
         *
         * @param progress Value from 0-100.
         */
        void onProgress(int progress);

        /**
         * Reports a status text, such as when un-zipping is started.
         */
        void onStatus(String status);

        /**
         * Called when the whole download finished successfully.
         */
        void onSuccess();

        /**
         * Called when the download process exits due to an error.
         */
        void onFailure();

        /**
         * 离线包下载完成。
         */
        void onDownloaded();
    }
}
