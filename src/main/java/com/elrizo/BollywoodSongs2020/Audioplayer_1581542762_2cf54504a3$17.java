/*
 * Fills the activity's track info fields for one audio item from a loaded TrackInfo, taking the
 * title and description from the item itself, then marks the info ready and shows dialog 2.
 */
package com.elrizo.BollywoodSongs2020;

    final class Audioplayer_1581542762_2cf54504a3$17 implements TrackInfoCallback {
        final AudioItem item;

        final AudioplayerActivity outer;

        Audioplayer_1581542762_2cf54504a3$17(AudioplayerActivity activity, AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        /**
         * <p>Obtained track information.</p>
         *
         * @param trackInfo a {@code TrackInfo}, or {@code null}
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed and the old values are reset before anything new is written.
            outer.removeDialog(3);
            outer.resetTrackInfo();
            outer.infoTitle = item.title;
            if (trackInfo != null) {
                outer.infoArtist = trackInfo.artist;
                outer.infoAlbum = trackInfo.album;
                outer.infoGenre = trackInfo.genre;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }

            outer.infoComment = "";
            outer.infoDescription = item.description;
            outer.updateTrackInfo();

            // The fields are all set before the dialog is prepared and shown.
            outer.trackInfoReady = true;
            outer.prepareTrackInfoDialog();
            outer.showDialog(2);
        }
    }
