package app.dict.download;

import android.content.DialogInterface;

// Sets the cancelled flag when the progress dialog is cancelled.
public final class CancelFlagListener implements DialogInterface.OnCancelListener {
    public final MainDbDownloader owner;

    public CancelFlagListener(MainDbDownloader owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // The download loop checks this flag before each read, so it stops before the next chunk.
        owner.cancelled = true;
    }
}
