/*
 * Receives fetched track info for one item, closes the progress dialog, fills the activity's info
 * fields from the item and the info, then marks them ready and opens the track info dialog.
 */
package com.elrizo.BollywoodSongs2020;

final class TrackInfoHandler implements TrackInfoCallback {
    final AudioplayerActivity audioPlayer;
    final AudioItem item;

    TrackInfoHandler(
            AudioplayerActivity audioPlayer,
            AudioItem item) {

        this.audioPlayer = audioPlayer;
        this.item = item;
        }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // progress dialog shown while the track info is fetched
        audioPlayer.removeDialog(3);

        audioPlayer.resetTrackInfo();

        audioPlayer.infoTitle = item.title;

        // A null trackInfo leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
        	audioPlayer.infoArtist = trackInfo.artist;
        	audioPlayer.infoAlbum = trackInfo.album;
        	audioPlayer.infoYear = trackInfo.year;
            }
        else {
            audioPlayer.infoArtist = "";
            audioPlayer.infoAlbum = "";
            audioPlayer.infoYear = "";
            }

        // Genre is cleared in both branches, because trackInfo supplies none here.
        audioPlayer.infoGenre = "";
        audioPlayer.infoDescription = item.description;
        audioPlayer.updateTrackInfo();

        audioPlayer.trackInfoReady = true;

        audioPlayer.prepareTrackInfoDialog();
        // track info dialog
        audioPlayer.showDialog(2);
        }
    }
