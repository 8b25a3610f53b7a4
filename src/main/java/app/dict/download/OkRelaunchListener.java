/*
 * Click listener for the download-finished alert's OK button. It checks that the task reference is
 * non-null, dismisses the dialog, then calls the task's relaunch().
 */
package app.dict.download;

import android.content.DialogInterface;

import java.util.Objects;

public final class OkRelaunchListener implements DialogInterface.OnClickListener {
    public final MainDbDownloader.DownloadTask task;

    public OkRelaunchListener(MainDbDownloader.DownloadTask task) {
        this.task = task;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Objects.requireNonNull(task);
        dialog.dismiss();
        task.relaunch();
    }
}
