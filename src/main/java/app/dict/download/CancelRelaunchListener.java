/*
 * Dialog cancel listener that calls relaunch() on the given download task, so cancelling the
 * download-finished alert has the same effect as pressing its OK button.
 */
package app.dict.download;

import android.content.DialogInterface;

// Relaunches when the download-finished dialog is cancelled.
public final class CancelRelaunchListener implements DialogInterface.OnCancelListener {
    public final MainDbDownloader.DownloadTask task;

    public CancelRelaunchListener(MainDbDownloader.DownloadTask task) {
        this.task = task;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        task.relaunch();
    }
}
