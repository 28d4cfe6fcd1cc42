/*
 * Forwards one item's fetch to the activity. onError stores the message in trackInfoError, then
 * onResult passes the item and the result, null after a failure, to onItemResult. Both run on
 * DataSource's background thread.
 */
package com.elrizo.BollywoodSongs2020;

/**
 * Passes a data-source fetch for one item back to the activity.
 */
final class ItemFetchCallback implements DataSource.DataCallback
{
    final AudioplayerActivity activity;
    final AudioItem item;
    
    ItemFetchCallback(final AudioplayerActivity activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 keep the message as the activity's error text; all other codes are
        // dropped.
        if (code == -3 || code == -1) {
            this.activity.trackInfoError = message;
        }
    }
    
    @Override
    public final void onResult(final ItemResult itemResult) {
        this.activity.onItemResult(this.item, itemResult);
    }
}
