package com.dramelix.rebotaremix;

/**
 * This forwards metadata results for one AudioItem to the outer instance.
 */
final class ShoutcastLoadCallback implements MetadataLoadTask.ItemListener {
    final Audio552625 this$0;
    final AudioItem val$a;

    ShoutcastLoadCallback(Audio552625 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$a = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
        this.this$0.showTrackInfo(this.val$a, shoutcastInfo);
    }

    @Override
    public final void onError(String string, int n) {
        // Only codes -3 and -1 record the failing URL in lastUrl; every other code is ignored.
        switch (n) {
            default: {
                return;
            }
            case -3: 
            case -1: 
        }
        this.this$0.lastUrl = string;
    }
}
