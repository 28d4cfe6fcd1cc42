package com.elrizo.BollywoodSongs2020;

    /**
     * Data callback for one item that passes the loaded result to the activity and keeps some
     * error messages.
     */
    final class Audioplayer_1581542762_2cf54504a3$16 implements DataSource.DataCallback {
        final AudioItem item;

        final AudioplayerActivity outer;

        Audioplayer_1581542762_2cf54504a3$16(AudioplayerActivity activity, AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        /**
         * Passes the loaded result for the item on to the activity.
         *
         * @param itemResult the loaded result
         */
        @Override
        public final void onResult(ItemResult itemResult) {
            outer.onItemResult(item, itemResult);
        }

        /**
         * Keeps the message for the error codes -3 and -1.
         *
         * @param message the error message
         * @param errorCode an <code>int</code> error code
         */
        @Override
        public final void onError(String message, int errorCode) {
            // Only error codes -3 and -1 store their message. Any other code is dropped with no
            // effect.
            if (errorCode == -3 || errorCode == -1) {
                outer.trackInfoError = message;
            }
        }
    }
