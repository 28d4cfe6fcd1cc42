/*
 * On creation, registers for the playlist manager's local broadcasts and starts a load of
 * playlist.json. A loaded or expanded playlist fills the RecyclerView, while a missing one is
 * built from resource arrays and sent in an expand request that also saves it. Tapping a track
 * shows dialog 3 and starts a DataSource fetch; onItemResult, called on the fetching thread, posts
 * to the UI thread to show an error, the plain track dialog or the parsed TrackInfo. Dialog 2
 * takes the info fields only while trackInfoReady is true.
 */
package com.elrizo.BollywoodSongs2020;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * The player screen: lists the playlist's tracks and shows the track info of a chosen track.
 */
public class AudioplayerActivity extends Activity {
	/**
	 * The same name is used for the load and for the save after expansion, so a built playlist is
	 * found again on the next start.
	 */
	static final String PLAYLIST_FILENAME = "playlist.json";

	// Track info shown by dialog 2
	String infoTitle = "";
	String infoArtist = "";
	String infoAlbum = "";
	String infoGenre = "";
	String infoYear = "";
	String infoComment = "";
	String infoUrl = "";
	String infoDescription = "";
	/**
	 * Volatile so values written by one thread are seen by another; requestTrackInfo resets both
	 * before each fetch.
	 */
	volatile boolean trackInfoReady;
	volatile String trackInfoError;

	private DataSource trackInfoRequest;
	private Dialog trackInfoDialog;
	private RecyclerView trackList;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AudioplayerPlaylistManager.PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				// No saved playlist yet: build it from the resources and have it saved.
				AudioplayerPlaylistManager.setPlaylist(new Playlist(getString(R.string.playlist_id),
						getString(R.string.playlist_title)));
				// The request carries all four array ids and the file name, with saving turned on,
				// so the expanded playlist is written where the next load looks for it.
				Intent expandIntent = new Intent(AudioplayerPlaylistManager.ACTION_EXPAND, null,
						AudioplayerActivity.this, AudioplayerPlaylistManager.class);
				expandIntent.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
				expandIntent.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
				expandIntent.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
				expandIntent.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
				expandIntent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
				expandIntent.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
				startService(expandIntent);
			} else {
				// Both LOADED and EXPANDED end here. The playlist is read from the manager rather
				// than from the intent, whose extras are not used.
				Playlist playlist = AudioplayerPlaylistManager.getPlaylist();
				// Null when no playlist has been stored yet; the list then stays as it was.
				if (playlist != null) {
					trackList.setAdapter(new TrackAdapter(playlist.tracks));
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		trackList = new RecyclerView(this);
		trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		setContentView(trackList);

		String prefix = AudioplayerPlaylistManager.getActionPrefix();
		// Only these three actions are received here; other broadcasts from the manager are not.
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the load starts, so the result broadcast always has a
		// receiver waiting.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate; broadcasts sent after this are not delivered to
		// this activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	/** Shows the progress dialog and fetches the track's info. */
	void requestTrackInfo(AudioItem item) {
		// Cleared before the fetch so that the previous track's info cannot fill the dialog for
		// the new one.
		trackInfoReady = false;
		trackInfoError = null;
		// showDialog builds dialog 3 through onCreateDialog the first time and reuses it after
		// that.
		showDialog(3);
		trackInfoRequest = new DataSource(item.url);
		// The request is kept in a field until resetTrackInfo drops it; the callback gets both the
		// activity and the item, so the result is reported for this track.
		trackInfoRequest.fetch(new TrackFetchCallback(this, item));
	}

	/** Called on the fetching thread; the dialogs are then shown on the UI thread. */
	void onItemResult(AudioItem item, ItemResult result) {
		// A null result counts as a failed fetch.
		if (result == null) {
			runOnUiThread(new ShowTrackInfoErrorTask(this));
			return;
		}
		// Parsing stays on the fetching thread and only the view work is posted. When the data
		// does not parse as track info, the plain track dialog is shown instead.
		final TrackInfo trackInfo = TrackInfo.read(result.data);
		if (trackInfo == null) {
			runOnUiThread(new ShowTrackDialogTask(this, item));
		} else {
			// Created here and captured by the posted Runnable, so the callback runs on the UI
			// thread.
			final TrackInfoCallback callback = new TrackInfoHandler(this, item);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callback.onTrackInfo(trackInfo);
				}
			});
		}
	}

	/** Drops the finished track info request. */
	void resetTrackInfo() {
		trackInfoRequest = null;
	}

	/** Puts the track info fields into the views of dialog 2. */
	void updateTrackInfo() {
		// Null until onCreateDialog has built dialog 2, so a call before then does nothing.
		if (trackInfoDialog == null) {
			return;
		}
		// The three arrays are parallel: entry i pairs a view, its format string and the value
		// placed into that format, so they must keep the same length and order.
		int[] viewIds = { R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_genre,
				R.id.info_year, R.id.info_comment, R.id.info_url, R.id.info_description };
		int[] formatIds = { R.string.info_title, R.string.info_artist, R.string.info_album,
				R.string.info_genre, R.string.info_year, R.string.info_comment, R.string.info_url,
				R.string.info_description };
		String[] values = { infoTitle, infoArtist, infoAlbum, infoGenre, infoYear, infoComment,
				infoUrl, infoDescription };
		for (int i = 0; i < viewIds.length; i++) {
			((TextView) trackInfoDialog.findViewById(viewIds[i])).setText(
					getString(formatIds[i], values[i] == null ? "" : values[i]));
		}
	}

	/** Fills dialog 2 once the track info is ready. */
	void prepareTrackInfoDialog() {
		// Runs from onPrepareDialog each time dialog 2 is shown, so a dialog shown before the info
		// is ready keeps its earlier text.
		if (trackInfoReady) {
			updateTrackInfo();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			// Kept in a field because updateTrackInfo looks up views in it; ids other than 2 and 3
			// fall through to the platform default.
			trackInfoDialog = new Dialog(this);
			trackInfoDialog.setTitle(R.string.track_info);
			trackInfoDialog.setContentView(R.layout.track_info);
			return trackInfoDialog;
		} else if (id == 3) {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Unlike onCreateDialog, onPrepareDialog runs before every showing, so a reused dialog 2
		// is refreshed here.
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			prepareTrackInfoDialog();
		}
	}

	/** Lists the tracks with their title and description; choosing one asks for its info. */
	private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final List<AudioItem> tracks;

		TrackAdapter(List<AudioItem> tracks) {
			// The list is stored as given, so later changes to it show only after the adapter is
			// notified.
			this.tracks = tracks;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(
					android.R.layout.simple_list_item_2, parent, false);
			// RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is enough to
			// hold the inflated row.
			return new RecyclerView.ViewHolder(view) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final AudioItem item = tracks.get(position);
			((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(item.title);
			((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(item.description);
			// The listener is set on every bind because rows are recycled; a tap always uses the
			// item bound most recently.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					requestTrackInfo(item);
				}
			});
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}
}
