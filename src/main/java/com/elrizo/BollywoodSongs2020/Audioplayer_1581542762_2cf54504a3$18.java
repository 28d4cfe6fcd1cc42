/*
 * Shows dialog 2 for one item without track details: only the title and description are filled,
 * and artist, album, genre and comment are left empty.
 */
package com.elrizo.BollywoodSongs2020;

    final class Audioplayer_1581542762_2cf54504a3$18 implements Runnable {
        final AudioItem item;

        final AudioplayerActivity outer;

        Audioplayer_1581542762_2cf54504a3$18(AudioplayerActivity activity, AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            outer.resetTrackInfo();
            // Unlike the TrackInfo callback, this path prepares the dialog before the fields are
            // filled.
            outer.prepareTrackInfoDialog();
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoDescription = item.description;
            outer.updateTrackInfo();

            outer.trackInfoReady = true;
            outer.showDialog(2);
        }
    }
