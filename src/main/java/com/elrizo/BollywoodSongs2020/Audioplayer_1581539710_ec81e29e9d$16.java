package com.elrizo.BollywoodSongs2020;

/**
 * Passes a data-source fetch for one item back to the activity.
 */
final class ItemFetchCallback implements DataSource.DataCallback
{
    final Audioplayer_1581539710_ec81e29e9d activity;
    final AudioItem item;
    
    ItemFetchCallback(final Audioplayer_1581539710_ec81e29e9d activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onStatus(final String message, final int code) {
        // Only codes -3 and -1 keep the message as the activity's error text; all other codes are
        // dropped.
        if (code == -3 || code == -1) {
            this.activity.errorMessage = message;
        }
    }
    
    @Override
    public final void onResult(final ItemResult itemResult) {
        Audioplayer_1581539710_ec81e29e9d.handleItemResult(this.activity, this.item, itemResult);
    }
}
