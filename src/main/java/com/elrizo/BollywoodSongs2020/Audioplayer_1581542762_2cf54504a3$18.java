package com.elrizo.BollywoodSongs2020;

    final class Audioplayer_1581542762_2cf54504a3$18 implements Runnable {
        final AudioItem item;

        final Audioplayer_1581542762_2cf54504a3 outer;

        Audioplayer_1581542762_2cf54504a3$18(Audioplayer_1581542762_2cf54504a3 activity, AudioItem audioItem) {
            outer = activity;
            item = audioItem;
        }

        @Override
        public final void run() {
            // Fills the info fields from the item alone. Artist, album, genre and comment are
            // empty strings, and dialog 3 is replaced by dialog 2.
            outer.removeDialog(3);
            Audioplayer_1581542762_2cf54504a3.access$5300(outer);
            Audioplayer_1581542762_2cf54504a3.access$5500(outer);
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoDescription = item.description;
            Audioplayer_1581542762_2cf54504a3.access$5100(outer);

            outer.trackInfoReady = true;
            outer.showDialog(2);
        }
    }
