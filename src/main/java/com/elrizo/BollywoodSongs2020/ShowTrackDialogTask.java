package com.elrizo.BollywoodSongs2020;

/**
 * Shows the track info dialog with only the item's title and description, without fetched details.
 */
final class ShowTrackDialogTask implements Runnable {
    final AudioplayerActivity audioPlayer;
    final AudioItem item;

    ShowTrackDialogTask(
            AudioplayerActivity audioPlayer,
            AudioItem item) {

        this.audioPlayer = audioPlayer;
        this.item = item;
        }


        @Override
        public final void run() {

    	// progress dialog shown while the track info is fetched
    	audioPlayer.removeDialog(3);

    	audioPlayer.resetTrackInfo();
    	audioPlayer.infoTitle = item.title;

    	audioPlayer.infoArtist = "";
    	audioPlayer.infoAlbum = "";
    	audioPlayer.infoYear = "";

        audioPlayer.infoGenre = "";
    	audioPlayer.infoDescription = item.description;

        audioPlayer.updateTrackInfo();

        audioPlayer.trackInfoReady = true;
    	// Like TrackInfoHandler, this prepares the dialog only after the fields are filled in.
    	audioPlayer.prepareTrackInfoDialog();
    	// track info dialog
    	audioPlayer.showDialog(2);
        }
    }
