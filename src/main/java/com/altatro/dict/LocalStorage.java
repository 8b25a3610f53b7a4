/*
 * Manages the dictionary's files in the app's internal storage. It resolves and caches the
 * library, resource and temp paths, copies bundled raw resources and assets into place, and
 * records the main database state in mainDbStatus. sharedInstance keeps one instance. Creating it
 * compares a stored resource version with the package versionCode, forces re-extraction when they
 * differ, and always ends by running verifyMainLibExist. It also checks external storage and free
 * space before starting a MainDbDownloader. Every path getter needs JniApi.appcontext to be set
 * first.
 */
package com.altatro.dict;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.dict.download.AppConstants;
import app.dict.download.MainDbDownloader;
import app.util.ToastUtils;

import com.altatro.dict.util.JniApi;
import com.altatro.eudic.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashSet;

//In core data storage
    public class LocalStorage {
        /**
         * These are filled lazily on first use and then reused, with LIBRARY_PATH set by
         * getDefaultPath.
         */
        private static String LIBRARY_PATH, RESOURCE_PATH, TEMP_PATH,FILE_PATH_BASE_IMAGE_RESOURCE;
        private static String EXTRA_DICT_LIBRARY_PATH = null;
        private static String EXTRA_TING_LIBRARY_PATH = null;
        private static LocalStorage _shared;

        public static final int MAIN_DB_UNKNOWN=0;
        public static final int MAIN_DB_NOT_EXIST=1;
        public static final int MAIN_DB_CONCISE=2;
        public static final int MAIN_DB_NORMAL=3;
        public static final int MAIN_DB_SDCARD_NOT_READY=4;

        /**
         * verifyMainLibExist sets this, and sharedInstance reads it to decide whether to rebuild
         * the instance.
         */
        public static int mainDbStatus =MAIN_DB_UNKNOWN;

        public static String MAIN_STORAGE = "";
        private static String MAIN_PATH_CONFIG_FILE=".mainConfig";
        public static final int MAIN_STORAGE_CHECK_RESULT_USING=0;
        public static final int MAIN_STORAGE_CHECK_RESULT_CHANGE=2;
        public static final int MAIN_STORAGE_CHECK_RESULT_ERROR=4;
        public static final int MAIN_STORAGE_CHECK_RESULT_SUCCESS=5;
        public static int mainStorageCheckResult;

        public static HashSet<String> resFileSet=new HashSet<String>();

        private static String FILE_COMBINED = "combined.bin";
        private static String FILE_CG = "cg.bin";
        private static String FILE_CONCISE = "concise.bin";

        public static String getDefaultPath() {
            // The library directory is the app files directory joined with the dict_native_root
            // string resource. It is created if missing and cached in LIBRARY_PATH.
            File f = new File(JniApi.appcontext.getFilesDir(), JniApi.appcontext.getString(R.string.dict_native_root));
            LocalStorage.makePathDir(f);
            LIBRARY_PATH = f.getAbsolutePath();
            return LIBRARY_PATH;
        }

        public static String getDictPath() {
            return getLibraryPath();
        }

        public static String getLibraryPath() {
            // TextUtils.isEmpty is true for both null and "", so either one falls back to building
            // the default path.
            if (TextUtils.isEmpty(LIBRARY_PATH)) {
                return getDefaultPath();
            }
            return LIBRARY_PATH;
        }

        public static String getExtraLibraryPath() {
            return EXTRA_DICT_LIBRARY_PATH;
        }

        public String getPackageName() {
            Context appContext = JniApi.appcontext;
            // Without an app context this returns "" rather than throwing.
            if (appContext == null)
                return "";
            else
                return appContext.getApplicationContext().getPackageName();
           }


        public static String getResourcePath() {
            // Only null triggers a lookup, so the files directory is resolved once and then
            // reused.
            if (RESOURCE_PATH == null) {
                RESOURCE_PATH = JniApi.appcontext.getFilesDir().getAbsolutePath();
            }
            return RESOURCE_PATH;
        }

        public static String getTempPath() {
            if (TextUtils.isEmpty(TEMP_PATH)) {
                File f = new File(getLibraryPath(), "tmp");
                makePathDir(f);
                TEMP_PATH = f.getAbsolutePath();
            }
            return TEMP_PATH;
        }

        /**
         * The result of mkdirs is not inspected, so true means only that no exception was thrown,
         * not that the directory now exists.
         */
        public static Boolean makePathDir(File file) {
            if (!file.exists()) {
                try {
                    file.mkdirs();
                } catch (Exception e) {
                    return false;
                }
            }
            return true;
        }

        /**
         * On the first run the stored version is 0. If versionCode is, say, 120, the two differ,
         * so 120 is saved and a forced extraction runs. The next launch of that same build finds a
         * match and copies only files that are missing.
         */
        public LocalStorage() {
            try {
                PackageManager manager = JniApi.appcontext.getPackageManager();

                PackageInfo info = manager.getPackageInfo(JniApi.appcontext.getPackageName(), 0);
                //assets or raw files 僅會在新版本安裝
                boolean bForce = false;
                if (JniApi.prefs.getInt(AppConstants.RAW_RESOURCE_VERSION_KEY, 0) != info.versionCode) {
                    // The new code is saved before extraction, so the same build will not force
                    // extraction again on a later launch even if this extraction throws.
                    JniApi.prefs.edit().putInt(AppConstants.RAW_RESOURCE_VERSION_KEY, info.versionCode).apply();
                    bForce = true;
                }
                // Extraction and the main database check run on the thread that first creates the
                // instance.
                extractDicRes(bForce);
            } catch (PackageManager.NameNotFoundException e) {

            }
        }

        public static LocalStorage reInit() {
            // Clearing the cached instance makes sharedInstance build a new one, which re-runs
            // extraction and verification.
            _shared = null;
            return sharedInstance();
        }

        public static LocalStorage sharedInstance() {
            if (_shared == null) {
                _shared = new LocalStorage();
            } else {
                // While the main database is missing, every call builds a new instance, which
                // retries the copy and the check each time.
                if (mainDbStatus == MAIN_DB_NOT_EXIST) {
                    _shared = new LocalStorage();
                }
            }
            return _shared;
        }

        /**
         * Copies the bundled concise and conjugation databases into the library path. It returns
         * false on any exception, which can happen after the first file has already been written.
         */
        private boolean copyConciseMainDB() {
            try {
                InputStream stream = JniApi.appcontext.getResources().openRawResource(R.raw.concise_bin);
                FileOutputStream fi = new FileOutputStream(new File(LocalStorage.getLibraryPath(), FILE_CONCISE));
                byte[] buffer = new byte[4096];
                int length = 0;
                // The loop reads until read returns -1, and writes only the bytes that the last
                // read filled.
                while (length != -1) {
                    length = stream.read(buffer);
                    if (length != -1) {
                        fi.write(buffer, 0, length);
                    }
                }
                fi.flush();
                fi.close();
                stream.close();

                // The same stream, buffer and length variables are reused for the second file.
                stream = JniApi.appcontext.getResources().openRawResource(R.raw.cg_bin);
                fi = new FileOutputStream(new File(LocalStorage.getLibraryPath(), FILE_CG));
                buffer = new byte[4096];
                length = 0;
                while (length != -1) {
                    length = stream.read(buffer);
                    if (length != -1) {
                        fi.write(buffer, 0, length);
                    }
                }
                fi.flush();
                fi.close();
                stream.close();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        /**
         * The caller owns both streams and must flush and close them after this returns.
         */
        private void copyFile(InputStream in, OutputStream out) throws IOException {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }

        public static void createNoMedia(File destFolder) {
            // An existing .nomedia file leaves createNewFile returning false, and any IOException
            // is ignored, so this never reports failure.
            File nomedia = new File(destFolder, ".nomedia");
            try {
                nomedia.createNewFile();
            } catch (IOException e) {}
        }

        public boolean extractDicRes(boolean overwrite) {
            try {
                // getFileStreamPath resolves to the same private files directory that
                // openFileOutput writes to, so this existence check tests the exact copy target.
                File  f = JniApi.appcontext.getFileStreamPath("res.html");
                // Each bundled raw file is copied when extraction is forced or when its copy is
                // missing.
                if (overwrite || !f.exists()) {
                    InputStream stream = JniApi.appcontext.getResources().openRawResource(R.raw.res_html);
                    FileOutputStream fi = JniApi.appcontext.openFileOutput("res.html", Context.MODE_PRIVATE);
                    byte[] buffer = new byte[4096];
                    int length = 0;
                    while (length != -1) {
                        length = stream.read(buffer);
                        if (length != -1) {
                            fi.write(buffer, 0, length);
                        }
                    }
                    fi.flush();
                    fi.close();
                    stream.close();
                }

                f = JniApi.appcontext.getFileStreamPath("utf8.bin");
                if (overwrite || !f.exists()) {
                    InputStream stream = JniApi.appcontext.getResources().openRawResource(R.raw.utf8_bin);
                    FileOutputStream fi = JniApi.appcontext.openFileOutput("utf8.bin", Context.MODE_PRIVATE);
                    byte[] buffer = new byte[4096];
                    int length = 0;
                    while (length != -1) {
                        length = stream.read(buffer);
                        if (length != -1) {
                            fi.write(buffer, 0, length);
                        }
                    }
                    fi.flush();
                    fi.close();
                    stream.close();
                }

                f = JniApi.appcontext.getFileStreamPath("frsegment.bin");
                if (overwrite || !f.exists()) {
                    InputStream stream = JniApi.appcontext.getResources().openRawResource(R.raw.frsegment);
                    FileOutputStream fi = JniApi.appcontext.openFileOutput("frsegment.bin", Context.MODE_PRIVATE);
                    byte[] buffer = new byte[4096];
                    int length = 0;
                    while (length != -1) {
                        length = stream.read(buffer);
                        if (length != -1) {
                            fi.write(buffer, 0, length);
                        }
                    }
                    fi.flush();
                    fi.close();
                    stream.close();
                }

                // .eudb assets are copied only on a forced run, and even then only the ones not
                // already present.
                if (overwrite) {
                    String[] filelist = JniApi.appcontext.getAssets().list("");
                    for (String fname : filelist) {
                        if (fname.endsWith(".eudb")) {
                            try {
                                f = JniApi.appcontext.getFileStreamPath(fname);
                                if (!f.exists()) {
                                    InputStream in = JniApi.appcontext.getAssets().open(fname);
                                    OutputStream out = JniApi.appcontext.openFileOutput(fname, Context.MODE_PRIVATE);
                                    copyFile(in, out);
                                    in.close();
                                    // write the output file (You have now copied the file)
                                    out.flush();
                                    out.close();
                                }
                            } catch (Exception e) {
                                // A partial copy would count as present next time.
                                f.delete();
                            }
                        }
                    }
                    // The .nomedia marker is placed in the library directory on forced runs only.
                    createNoMedia(new File(getLibraryPath()));
                }
                // This is reached only when nothing above threw. Any exception returns false and
                // skips verification.
                verifyMainLibExist(overwrite);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        /**
         * The concise copy is redone when forced, when concise.bin is missing or under 10 KB, or
         * when cg.bin is missing or under 20 KB. For example, with no overwrite and an 8 KB
         * concise.bin, both files are recopied. Then a 3 MB combined.bin is deleted and the status
         * becomes MAIN_DB_CONCISE if the copy succeeded.
         */
        public void verifyMainLibExist(boolean overwrite) {
            // check for build-in dic
            File f = new File(getDictPath(), FILE_CONCISE);
            File f2 = new File(getDictPath(), FILE_COMBINED);
            File f3 = new File(getDictPath(), FILE_CG);
            if (overwrite||(!f.exists() || f.length() < 10*1024)||(!f3.exists() || f3.length() < 20*1024)) {
                boolean copied = copyConciseMainDB();
                // combined.bin is never copied here. It is only accepted when it is above 5242880
                // bytes (5 MB).
                if (f2.exists()&&f2.length()>5242880) {
                    mainDbStatus=MAIN_DB_NORMAL;
                } else {
                    f2.delete();
                    //verify main lib file failed
                    mainDbStatus=copied ? MAIN_DB_CONCISE : MAIN_DB_NOT_EXIST;
                }
            }
            else{
                // The files passed the size check, so status is chosen by priority: a combined
                // file over 5 MB gives NORMAL, then a concise file over 1000 bytes gives CONCISE.
                if (f2.exists() && f2.length() > 5242880) {
                    mainDbStatus = MAIN_DB_NORMAL;
                }else if (f.exists() && f.length() > 1000){
                    mainDbStatus=MAIN_DB_CONCISE;
                }else {
                    mainDbStatus=MAIN_DB_NOT_EXIST;
                }

            }
        }

        /**
         * Returns free space in megabytes for the library path's filesystem. For example,
         * 4096-byte blocks × 262144 free blocks / 1048576 = 1024. It returns 0 when external
         * storage is not mounted and 300 when StatFs throws.
         */
        public long storageAvailableSize(){
            if (!storageAvailable()) {
                return 0;
            }
            try {
                StatFs stat = new StatFs(getLibraryPath());
                long blockSize = stat.getBlockSize();
                long availableBlocks = stat.getAvailableBlocks();
                return blockSize * availableBlocks / 1048576 ;
            }catch (Exception e){
                return 300;
            }
        }

        /**
         * With external storage mounted, under 50 MB free shows a dialog, else a download starts;
         * not mounted, a toast is shown. The result is null unless a download started.
         */
        public MainDbDownloader downloadMainDb(WeakReference<Activity> activityRef, MainDbDownloader.DownloadCallback callback){
            MainDbDownloader mainDbDownloader= null;
            long storageAvailableSize = storageAvailableSize();
            Activity activity = activityRef.get();
            // With storage mounted but under 50 MB free, a tip dialog is shown and no download
            // starts.
            if (storageAvailable() && storageAvailableSize < 50) {
                AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                alertDialog.setTitle(activity.getString(R.string.alert_title_tip));
                alertDialog.setMessage(activity.getString(R.string.alert_maindb_nospace));
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        activity.getString(R.string.common_button_ok), new DialogInterface.OnClickListener() {
                            // The listener is empty, so the OK button only dismisses the dialog.
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                alertDialog.show();
            } else if (storageAvailable()) {
                mainDbDownloader = new MainDbDownloader(activity,callback);
                // The downloader is started here and also returned, so the caller can keep a
                // reference to it.
                mainDbDownloader.start();
            }else {
               ToastUtils.showText(activity, R.string.alert_sd_error,Toast.LENGTH_LONG);
            }
            return mainDbDownloader;
        }

        public static Boolean storageAvailable() {
            String state = Environment.getExternalStorageState();
            File storageDir = Environment.getExternalStorageDirectory();
            // startsWith("mounted") accepts both the "mounted" and the read-only "mounted_ro"
            // states of Environment.
            if (storageDir != null && state.startsWith("mounted"))
                return true;
            else
                return false;
        }

        public static boolean mainStorageSuccess(){
            // This is true only when mainStorageCheckResult equals
            // MAIN_STORAGE_CHECK_RESULT_SUCCESS (5).
            return mainStorageCheckResult==MAIN_STORAGE_CHECK_RESULT_SUCCESS;
        }
    }
