package com.pelmevex.music2018;

/**
 * Acts on the outcome of a FileDeleteTask for one cache entry: a deleted file leaves the entry
 * not completed and READY and is announced with DELETED; a file that stayed gives a file error.
 */
public class DeleteCompletionListener {

    final AudioCacheService service;
    final String file;
    final String filePath;

    public DeleteCompletionListener(AudioCacheService service, String file, String filePath) {
        super();
        this.service = service;
        this.file = file;
        this.filePath = filePath;
    }

    final void onDeleteComplete(boolean deleted) {

        if(deleted) {

            // Completed is cleared before the status is set, so a listener told READY already sees
            // the file as not cached.
            this.service.setCompleted(this.file, false);
            this.service.setStatus(this.file, DownloadStatus.READY);

            // filePath was captured when this listener was made, so DELETED names the file that
            // was removed.
            this.service.broadcastDeleted(this.file, this.filePath);

        } else {

            this.service.broadcastFileError(this.file);
        }
    }
}
