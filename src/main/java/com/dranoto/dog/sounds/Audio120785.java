/*
 * Shows a list of sound tracks and controls their playback through a bound audio service, sending
 * play, pause, stop, previous and next as service-start intents. The playlist is built straight
 * from resource arrays in onCreate or, when it is expandable, comes from a background playlist
 * manager that loads, expands and saves a JSON file and reports back by local broadcast to
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers three
 * receivers, and onStop undoes all of it, so service fields are only live between those calls. The
 * service connections reconcile this screen's playlist with whatever the service already holds.
 * Context-menu actions set ringtones after a permission chain, share tracks, or drive downloads
 * and cache state, and CacheSyncTask reconciles cache flags with stored files in the background.
 */
package com.dranoto.dog.sounds;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio120785 extends AndromoActivity
    implements View.OnClickListener, TrackAdapter.ContextMenuListener, TrackAdapter.ItemClickListener {
	private static boolean sEnabled = true;
	/**
	 * Static, so the ad decision made in shouldShowAds is computed once and shared by every
	 * instance of this activity in the process.
	 */
	private static AndromoActivity.CachedFlag sShowAds = new AndromoActivity.CachedFlag();
	/**
	 * Last status or error text put in the track title view. It is saved in onSaveInstanceState
	 * and reapplied in onCreate, so the message survives recreation.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * The pair of flags tracks the cache binding: binding is set when bindService is called and
	 * bound when the connection arrives. onStop unbinds if either is set, which also releases a
	 * bind that has not connected yet.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Started fresh on every cache-service connection and cancelled in onStop, so at most one sync
	 * runs while the activity is visible.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info text. It is reset to zero when new info arrives and
	 * restored from the saved state, then reapplied by a posted scroll in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the sections of dialog 2. Null or empty sections are hidden by
	 * onPrepareDialog, and all of them are saved and restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched. Non-null while dialog 3 is in progress; it is
	 * parcelled on save so onCreate knows a fetch was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running fetch task for the track info dialog. It is cancelled when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL whose stream info is not fetched; shouldFetchStreamInfo compares against it. Being
	 * volatile, a write made on another thread becomes visible to the UI thread without locking.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the playlist manager instead of resource arrays. It
	 * decides loading in onCreate, reloading in onRestart, saving in onStop and whether the
	 * refresh action exists.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Request to start track 0 once the service is connected and the playlist is shown. Cleared
	 * after it is acted on, so it fires once.
	 */
	private boolean autoPlayFirstTrack;
	/**
	 * Set by onRetainCustomNonConfigurationInstance during a configuration change, so onDestroy
	 * and onUserLeaveHint leave playback running. onPause clears it, and it runs before the retain
	 * callback.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show the refresh spinner made before the options menu existed.
	 * onCreateOptionsMenu replays it once the menu item can be found.
	 */
	private boolean startProgressWhenActionReady;
	/**
	 * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 should show track info. Both ways of closing the dialog clear it, and
	 * onPrepareDialog fills nothing when it is false.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi audioCacheApi;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private int accentColor;
	/**
	 * Position of this class among the activity class names in resources. It stays -1 until
	 * onCreate finds it, and stays -1 if the class is not listed.
	 */
	int activityIndex = -1;
	/**
	 * Request type (1 ringtone, 2 notification, 3 alarm) carried across permission dialogs, the
	 * permission result and the settings screen. -1 here and in pendingTrackIndex means nothing is
	 * pending.
	 */
	private int pendingRequestType = -1;
	/**
	 * Track position that goes with pendingRequestType. It is read back by
	 * onRequestPermissionsResult, because the permission request code carries only the type.
	 */
	private int pendingTrackIndex = -1;
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean showShareAction = true;
	private boolean showTimeOnNextTick = false;
	/**
	 * Created on the thread that constructs the activity, the main thread, so runnables posted
	 * from fetch results run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate. onPause compares it with the current rotation to tell
	 * a rotation apart from leaving the screen.
	 */
	private int displayRotation = -1;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra. -1 means none; the value
	 * is reset to -1 once it has been acted on.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Reconciles the playlist on connect. When the service already plays a non-empty playlist that
	 * is the same logical playlist, the activity takes over the service's instance so both share
	 * index and state. A different non-empty playlist is left alone, and an empty or missing one
	 * is replaced by this screen's list.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The binder holds a reference to the service, which is read here once per connection.
			Audio120785.this.audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
			Audio120785.this.audioServiceBound = true;
			if (Audio120785.this.playlist != null && Audio120785.this.audioService != null) {
				final Playlist servicePlaylist = Audio120785.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio120785.this.playlist.isSamePlaylist(servicePlaylist)) {
						Audio120785.this.playlist = servicePlaylist;
						Audio120785.this.audioService.playerType = 1;
						Audio120785.this.audioService.setAutoPlay(false);
						// The adapter has to be repointed as well, or the rows would keep showing
						// the activity's old instance after the swap.
						final TrackAdapter adapter = (TrackAdapter) Audio120785.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					Audio120785.this.audioService.setPlaylist(Audio120785.this.playlist);
					Audio120785.this.audioService.playerType = 1;
					Audio120785.this.audioService.setAutoPlay(false);
				}
				// An explicit track from the launching intent takes precedence over starting the
				// first track. Both requests are cleared, so a reconnect does not play again.
				if (Audio120785.this.autoPlayTrack >= 0) {
					Audio120785.this.playTrack(Audio120785.this.autoPlayTrack);
					Audio120785.this.autoPlayTrack = -1;
					Audio120785.this.autoPlayFirstTrack = false;
					return;
				}
				if (Audio120785.this.autoPlayFirstTrack) {
					Audio120785.this.playTrack(0);
					Audio120785.this.autoPlayFirstTrack = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the bound flag is cleared; the service reference is kept until onDestroy nulls
			// it.
			Audio120785.this.audioServiceBound = false;
		}
	};
	/**
	 * On connect, makes sure the cache service has the shared cache file open, starts a merge of
	 * the per-activity cache file into it, and then launches CacheSyncTask to reconcile cache
	 * state with this playlist.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			Audio120785.this.audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
			Audio120785.this.cacheServiceBound = true;
			final AudioCacheService cacheService = Audio120785.this.audioCacheService;
			if ("audio_cache.dat".length() > 0) {
				// With a cache map already loaded but a different file open, a null or empty name
				// means there is nothing to keep, so the switch passes true.
				if (cacheService.cacheMap != null) {
					if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
						if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
							cacheService.switchCache("audio_cache.dat", true);
						}
						else {
							// store the cache that is open before switching to the shared one
							cacheService.saveFile(cacheService.currentFilename);
							cacheService.closeCache(cacheService.currentFilename);
							cacheService.switchCache("audio_cache.dat", false);
						}
					}
				}
				else {
					cacheService.switchCache("audio_cache.dat", false);
				}
			}
			// Starts AudioCacheLoader with the per-activity file name and the merge-and-delete
			// flag. This happens unless isNotFound reports the file already merged or missing, and
			// only when that file is not the cache currently open.
			final AudioCacheService mergeService = Audio120785.this.audioCacheService;
			if ("Audio120785_cache.dat".length() > 0 && !AudioCacheService.isNotFound(mergeService, "Audio120785_cache.dat")
					&& !"Audio120785_cache.dat".equals(mergeService.currentFilename)) {
				final Intent intent = new Intent(mergeService, AudioCacheLoader.class);
				intent.putExtra("com.dranoto.dog.sounds.extra.FILENAME", "Audio120785_cache.dat");
				intent.putExtra("com.dranoto.dog.sounds.extra.MERGE_AND_DELETE", true);
				mergeService.startService(intent);
			}
			// A new task on every connection, since an AsyncTask can only be executed once. The
			// activity reference must be set before execute because doInBackground reads it.
			Audio120785.this.cacheSyncTask = Audio120785.this.new CacheSyncTask();
			Audio120785.this.cacheSyncTask.activity = Audio120785.this;
			Audio120785.this.cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			Audio120785.this.cacheServiceBound = false;
			// Dropping the API reference keeps later code from calling into a service that is
			// gone.
			Audio120785.this.audioCacheApi = null;
		}
	};
	/**
	 * Each tick flips the current-time label between visible and invisible, which makes the time
	 * blink.
	 */
	private PeriodicTask blinkTask = new PeriodicTask(new Runnable() {
		@Override
		public final void run() {
			if (Audio120785.this.timeCurrentView != null) {
				if (Audio120785.this.showTimeOnNextTick) {
					Audio120785.this.timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					Audio120785.this.timeCurrentView.setVisibility(View.INVISIBLE);
				}
				Audio120785.this.showTimeOnNextTick = !Audio120785.this.showTimeOnNextTick;
			}
		}
	});
	/**
	 * Copies the service position into the seek bar and the time label, then re-posts itself one
	 * second later while playing. Once playback stops it is not re-posted, so the loop ends on its
	 * own.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio120785.this.audioService != null) {
				if (Audio120785.this.seekBar != null) {
					final int position = Audio120785.this.audioService.getCurrentPosition();
					// A position of -1 is passed to the bar as is, and the label shows 0:00
					// instead of a formatted time.
					if (position != -1) {
						Audio120785.this.seekBar.setProgress(position);
						Audio120785.this.setCurrentTime(TimeFormatter.format(position));
					}
					else {
						Audio120785.this.seekBar.setProgress(position);
						Audio120785.this.setCurrentTime("0:00");
					}
					if (Audio120785.this.audioService.isPlaying()) {
						Audio120785.this.seekBar.postDelayed(Audio120785.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected final void setAccentColor(final int color) {
		// -1 is ignored, so the previous accent color stays.
		if (color != -1) {
			this.accentColor = color;
		}
	}

	/**
	 * Builds title (artist, album, year) from whichever metadata parts are non-empty, appends the
	 * URL for remote items, and wraps the result in the listening_to string. Example: title Bark,
	 * artist Rex and year Y give Bark (Rex, Y); album Pups alone gives Bark (Pups). With no title
	 * the URL alone is used; with neither, an empty string goes into the format.
	 */
	private String getShareText(final AudioItem audioItem) {
		String s = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (!hasAlbum) {
						if (hasYear) {
							details = details + year;
						}
					}
					else {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// Remote items get their URL after a space, so the shared text links to the
				// source.
				if (audioItem.isRemote()) {
					String prefix;
					if (title.length() > 0) {
						prefix = title + " ";
					}
					else {
						prefix = title;
					}
					s = prefix + audioItem.url;
				}
				else {
					s = title;
				}
			}
			else {
				final String url = audioItem.url;
				if (url != null && url.length() > 0) {
					s = audioItem.url;
				}
			}
		}
		return this.getString(R.string.listening_to, s);
	}

	/**
	 * Stores the request first, so the dialog and permission callbacks can finish or drop it. If
	 * storage writing is granted, the ringtone change runs now and the request is cleared.
	 * Otherwise a rationale dialog is shown when the platform says one is due, or the permission
	 * is requested directly with the request type as request code.
	 */
	private void checkStoragePermission(final int requestType, final int trackIndex) {
		this.pendingRequestType = requestType;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which) {
						switch (which) {
						// Any other button than the positive one, or a cancel, drops the pending
						// request.
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is the pending type, 1 to 3, which
							// onRequestPermissionsResult maps back to the ringtone type.
							ActivityCompat.requestPermissions(Audio120785.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio120785.this.pendingRequestType);
							return;
						default:
							Audio120785.this.pendingRequestType = -1;
							Audio120785.this.pendingTrackIndex = -1;
							return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Audio120785.this.pendingRequestType = -1;
						Audio120785.this.pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
			return;
		}
		// Type 1 maps to ringtone, 2 to notification and 3 to alarm; any other type does nothing
		// but still clears the pending request.
		switch (requestType) {
		case 1:
			this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		this.pendingRequestType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON file, passing a maximum age.
	 * onCreate and onRestart pass a day, and onCreate passes zero while track info is shown or
	 * being restored. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent intent = new Intent("com.dranoto.dog.sounds.Audio120785.PlaylistManager.action.LOAD", null, this, Audio120785_PlaylistManager.class);
		intent.putExtra("com.dranoto.dog.sounds.PlaylistManager.extra.FILENAME", "Audio120785_playlist.json");
		intent.putExtra("com.dranoto.dog.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}

	/**
	 * Blanks the track info that dialog 2 showed last, before new info is filled in.
	 */
	static void clearPreviousTrackInfo(final Audio120785 audio) {
		audio.trackInfoTitle = "";
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = "";
	}

	/**
	 * The track info fetch is over, so the running task and the item it was for are dropped.
	 */
	static void notifyTrackInfoReady(final Audio120785 audio) {
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
	}

	/**
	 * New track info is shown from its top.
	 */
	static void refreshTrackDisplay(final Audio120785 audio) {
		audio.trackInfoScrollY = 0;
	}

	/**
	 * Drops the finished fetch, then on the UI thread closes progress dialog 3 and opens dialog 2.
	 * With a result, the title gets the stream's current title after a blank line and the status
	 * section lists online state, listeners, peak, maximum and bitrate, one per line. With the
	 * empty result only the item title and description are shown.
	 */
	void showStreamInfo(final AudioItem audioItem, final PlaylistResult playlistResult) {
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio120785.this.removeDialog(3);
					String shoutcastInfo = "";
					// The empty result is detected by reference, so only the shared empty()
					// instance counts as having no data.
					if (playlistResult != null && playlistResult != PlaylistResult.empty()) {
						final String property = System.getProperty("line.separator");
						String title;
						if (playlistResult.getStreamTitle().length() > 0) {
							title = audioItem.title + property + property + playlistResult.getStreamTitle();
						}
						else {
							title = audioItem.title;
						}
						Audio120785.this.trackInfoTitle = title;
						shoutcastInfo = Audio120785.this.getString((playlistResult.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + property
								+ Audio120785.this.getString(R.string.metadata_current_listeners, playlistResult.currentListeners, playlistResult.listenerCapacity) + property
								+ Audio120785.this.getString(R.string.metadata_peak_listeners, playlistResult.peakListeners) + property
								+ Audio120785.this.getString(R.string.metadata_max_listeners, playlistResult.maxListeners) + property
								+ Audio120785.this.getString(R.string.metadata_bitrate, playlistResult.bitrate);
					}
					else {
						Audio120785.this.trackInfoTitle = audioItem.title;
					}
					Audio120785.this.trackInfoShoutcast = shoutcastInfo;
					Audio120785.this.trackInfoArtist = "";
					Audio120785.this.trackInfoAlbum = "";
					Audio120785.this.trackInfoYear = "";
					Audio120785.this.trackInfoDescription = audioItem.description;
					// The scroll reset and the showing flag must be set before showDialog, because
					// onPrepareDialog fills nothing unless showingTrackInfo is true.
					Audio120785.this.trackInfoScrollY = 0;
					Audio120785.this.showingTrackInfo = true;
					Audio120785.this.showDialog(2);
					Audio120785.this.shouldFetchStreamInfo(audioItem.url);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the playlist, and rebuilds the options menu so
	 * onPrepareOptionsMenu checks the matching item. The mode name is stored under REPEAT_MODE,
	 * where getRepeatMode reads it first. A non-empty message is shown in a single reused toast,
	 * so quick taps replace its text instead of stacking toasts.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.supportInvalidateOptionsMenu();
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.dranoto.dog.sounds.SoundBoardActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor edit = sharedPreferences.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the stored mode is in place before the next
				// getRepeatMode call.
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * One click listener serves both OK and Cancel, so listeners tell them apart by the which
	 * argument. Back or a touch outside the dialog goes to the cancel listener.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener);
		builder.setNegativeButton(android.R.string.cancel, onClickListener);
		builder.setOnCancelListener(onCancelListener).create().show();
	}

	private boolean isCachedFileAvailable(final String filename) {
		// The cache item's filename is used as a file path; with no cache service bound, every
		// file counts as unavailable.
		return this.audioCacheService != null && filename != null && filename.length() > 0 && new File(filename).exists();
	}

	/**
	 * False for a null URL and for the URL kept in lastBadHtml. For those, onPrepareDialog shows
	 * empty stream info at once instead of starting a fetch.
	 */
	private boolean shouldFetchStreamInfo(final String url) {
		return url != null && !url.equals(this.lastBadHtml);
	}

	/**
	 * First step for ringtone requests where writing system settings needs user approval. OK opens
	 * the system screen for this package with request code 50, and onActivityResult resumes with
	 * the storage step; any other outcome drops the request.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
		this.pendingRequestType = requestType;
		this.pendingTrackIndex = trackIndex;
		this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.dranoto.dog.sounds"));
					Audio120785.this.startActivityForResult(intent, 50);
					return;
				}
				default:
					Audio120785.this.pendingRequestType = -1;
					Audio120785.this.pendingTrackIndex = -1;
					return;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Audio120785.this.pendingRequestType = -1;
				Audio120785.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands newPlaylist to the service while keeping its playing track. If the service's playlist
	 * differs from this screen's current one, it must be the same logical playlist as newPlaylist,
	 * or the method returns without touching the service. The carried index is the service's index
	 * if it still points at the playing item; otherwise the playing item is searched in
	 * newPlaylist, first by equality, then by case-insensitive URL.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				final Playlist current = this.playlist;
				boolean unchanged;
				// Identity means unchanged. Otherwise every field is compared, and a null current
				// playlist counts as changed.
				if (current != servicePlaylist) {
					// A null current playlist counts as changed.
					if (current != null) {
						unchanged = ObjectUtils.equal(servicePlaylist.type, current.type) && ObjectUtils.equal(servicePlaylist.id, current.id)
								&& ObjectUtils.equal(servicePlaylist.title, current.title) && ObjectUtils.equal(servicePlaylist.folder, current.folder)
								&& ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) && ObjectUtils.equal(servicePlaylist.advanceMode, current.advanceMode)
								&& ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) && ObjectUtils.equal(servicePlaylist.source, current.source)
								&& ObjectUtils.equal(servicePlaylist.items, current.items) && ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName);
					}
					else {
						unchanged = false;
					}
				}
				else {
					unchanged = true;
				}
				if (!unchanged) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Example: if the service index 3 still holds the playing item, newPlaylist
					// gets index 3. If the list was reordered and the item now sits at 5, the
					// index becomes 5. If it cannot be found, index stays -1 and isValidIndex
					// leaves newPlaylist's own index alone.
					if (index == -1 || !AudioItem.same(servicePlaylist.get(index), this.audioService.getCurrentItem())) {
						// find the playing item in the new playlist, first by item, then by url
						final AudioItem currentItem = this.audioService.getCurrentItem();
						index = -1;
						if (currentItem != null) {
							if (newPlaylist.items != null) {
								final int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++) {
									if (currentItem.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							if (index == -1) {
								final String url = currentItem.url;
								if (newPlaylist.items != null && url != null) {
									final int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++) {
										if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copied whether or not an index was carried, so playback resumes at the same
				// offset in the new list.
				newPlaylist.playbackPosition = this.audioService.getPlaybackPosition();
			}
			// Reached also when the service had no playlist, in which case newPlaylist is handed
			// over without any index carry-over.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 1;
		}
	}

	/**
	 * The view is looked up lazily and cached. onStop and playTrack drop the cached view so it is
	 * looked up again after the layout changes.
	 */
	private void setStatusText(final String text) {
		this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index gives an
	 * item, the item is not a live stream, and telephony exists for the ringtone type; each
	 * failure shows its own toast. On success the work goes to SetRingtoneService with the item,
	 * the playlist folder and the type.
	 */
	private void setAsRingtone(final int trackIndex, final int ringtoneType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item;
				if (this.playlist.isValidIndex(trackIndex)) {
					item = this.playlist.get(trackIndex);
				}
				else {
					item = null;
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.dranoto.dog.sounds.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.dranoto.dog.sounds.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.dranoto.dog.sounds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					this.startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Sets the index on the activity's playlist but reads the item from the adapter's playlist, so
	 * nothing plays before updatePlaylistView has installed an adapter. The service is given the
	 * playlist and the play action with the track index, then bound if not already bound.
	 */
	private void playTrack(final int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		final TrackAdapter adapter = (TrackAdapter) this.recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.get(index) : null) : null;
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 1;
			this.audioService.setAutoPlay(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.dranoto.dog.sounds.extra.TRACK_INDEX", index);
			// The service is started before it is bound, so it keeps playing after the activity
			// unbinds in onStop.
			this.startService(intent);
			this.trackTitleView = null;
			if (!this.audioServiceBound) {
				this.audioServiceBinding = true;
				// Binding with the same play intent; the connection callback reconciles playlists
				// when it arrives.
				this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Throws for anything but the three RingtoneManager types, so callers must pass one of them.
	 */
	private String getRingtoneTypeName(final int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return this.getString(resId);
	}

	/**
	 * Lazily finds and caches the time view, like setStatusText, and does nothing if the layout
	 * has no such view.
	 */
	private void setCurrentTime(final String time) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = this.findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(time);
		}
	}

	private static String getEventCategory() {
		return "Soundboard".toLowerCase() + "_event";
	}

	/**
	 * Publishes a playlist that has only id, type, modes and owner through setCurrentPlaylist, and
	 * then asks the manager to fill it from the four resource arrays and save the result to the
	 * JSON file. Unlike onCreate, no tracks are set here; only the array resource ids travel in
	 * the intent. The refresh spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.dranoto.dog.sounds.Audio120785.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio120785_PlaylistManager.class);
		final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio120785/playlist_577588_416102_120785";
		playlistExpander.type = Playlist.Type.MANUAL;
		playlistExpander.shuffleMode = this.getShuffleMode();
		playlistExpander.repeatMode = this.getRepeatMode();
		playlistExpander.ownerClassName = this.getClass().getName();
		Audio120785_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.dranoto.dog.sounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio120785_track_files);
		intent.putExtra("com.dranoto.dog.sounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio120785_track_titles);
		intent.putExtra("com.dranoto.dog.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio120785_track_descriptions);
		intent.putExtra("com.dranoto.dog.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio120785_track_types);
		intent.putExtra("com.dranoto.dog.sounds.PlaylistManager.extra.FILENAME", "Audio120785_playlist.json");
		intent.putExtra("com.dranoto.dog.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.startRefreshProgress();
	}

	/**
	 * Installs or updates the adapter and scrolls back to the row saved by saveListPosition, then
	 * handles pending auto-play. An explicit track plays only if the service is stopped, or paused
	 * on a different playlist, so an ongoing session of the same list is not interrupted; the
	 * request is consumed either way. Otherwise track 0 plays under the same condition when
	 * autoPlayFirstTrack is set.
	 */
	private void updatePlaylistView() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new TrackAdapter(this, this, this, this.playlist));
		}
		else {
			final TrackAdapter adapter = (TrackAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
		// Without a connected service the auto-play flags stay set, and the service connection
		// acts on them when it arrives.
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			else {
				if (!this.autoPlayFirstTrack) {
					return;
				}
				final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
					this.playTrack(0);
				}
			}
			this.autoPlayFirstTrack = false;
		}
	}

	/**
	 * Reads the stored mode name, with OFF as the default for a missing key, so the playlist and
	 * service fallbacks are reached only when no preferences object is returned. valueOf throws
	 * IllegalArgumentException for a stored name that matches no constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences sharedPreferences = this.getSharedPreferences("com.dranoto.dog.sounds.SoundBoardActivity", Context.MODE_PRIVATE);
		Playlist.RepeatMode repeatMode;
		if (sharedPreferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		else {
			repeatMode = null;
		}
		if (repeatMode == null) {
			if (this.playlist != null) {
				return this.playlist.repeatMode;
			}
			if (this.audioService != null) {
				return this.audioService.getRepeatMode();
			}
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (this.playlist != null) {
				return this.playlist.shuffleMode;
			}
			if (this.audioService != null) {
				return this.audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible and the layout manager
	 * reports -1, under listIndex in this activity's private preferences.
	 */
	private void saveListPosition() {
		if (this.layoutManager != null) {
			int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItemPosition == -1) {
				firstCompletelyVisibleItemPosition = 0;
			}
			final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
					edit.commit();
				}
			}
		}
	}

	/**
	 * True only when the service holds the same logical playlist. The service receiver and the
	 * previous and next buttons use it to decide whether service events and commands apply to this
	 * screen.
	 */
	private boolean isServicePlaylistCurrent() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 the permission is granted at install time, so no runtime check is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		// A missing telephony manager is treated as having telephony; only PHONE_TYPE_NONE counts
		// as none, which hides the ringtone option and blocks ringtone requests.
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expanding the refresh item's action view shows progress. If the menu is not built yet, the
	 * request is remembered and onCreateOptionsMenu replays it.
	 */
	private void startRefreshProgress() {
		boolean pending = true;
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			pending = false;
		}
		this.startProgressWhenActionReady = pending;
	}

	/**
	 * Also clears the remembered request, so a later menu rebuild does not restart the spinner.
	 */
	private void stopRefreshProgress() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenActionReady = false;
	}

	/**
	 * The playlist travels through the manager's static current-playlist slot, set before the
	 * service starts, since the intent carries only the file name.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.dranoto.dog.sounds.Audio120785.PlaylistManager.action.SAVE", null, this, Audio120785_PlaylistManager.class);
		intent.putExtra("com.dranoto.dog.sounds.PlaylistManager.extra.FILENAME", "Audio120785_playlist.json");
		Audio120785_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share) and the item
	 * id carries the track position; onContextItemSelected reads both back. The ringtone entry
	 * appears only where telephony exists, and an invalid position adds nothing.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			final AudioItem item = this.playlist.get(position);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.allowRingtone && this.hasTelephony()) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.allowNotificationSound) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.allowAlarmSound) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.allowShare) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Soundboard";
	}

	@Override
	public final void onItemClick(final int position) {
		// Negative positions mean no row and are ignored.
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		getEventCategory();
		this.getString(R.string.Audio120785_activity_title);
	}

	@Override
	protected final String getActivityTitle() {
		return this.getString(R.string.Audio120785_activity_title);
	}

	/**
	 * The flag is computed at most once per process and then reused. Its value depends on whether
	 * AdNetwork.find finds a network for this context.
	 */
	@Override
	protected final boolean shouldShowAds() {
		final AndromoActivity.CachedFlag flag = Audio120785.sShowAds;
		if (!flag.computed) {
			flag.value = !"none".equals("none") || AdNetwork.find(this) != null;
			flag.computed = true;
		}
		return flag.value;
	}

	@Override
	protected final void setContentLayout() {
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public final void reloadAds() {
		super.reloadAds();
		// The banner reloads into the same container that onCreate fills.
		AdsHelper.loadBanner(this, this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Code 50 comes from the write-settings screen. Granting is checked directly with
	 * canWriteSettings rather than from resultCode. If granted and a request is pending, the
	 * storage step runs next; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
					this.checkStoragePermission(this.pendingRequestType, this.pendingTrackIndex);
				}
			}
			else {
				this.pendingRequestType = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play sends the playlist's current index, or 0 without a playlist, together with player type
	 * 1. Pause and stop go to the service whenever it is connected. Previous and next go to the
	 * service only when it plays this playlist; otherwise they move this playlist's index locally
	 * and redraw the rows. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
	 * toast for each.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 1;
					final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int index;
					if (this.playlist != null) {
						index = this.playlist.getCurrentIndex();
					}
					else {
						index = 0;
					}
					intent.putExtra("com.dranoto.dog.sounds.extra.TRACK_INDEX", index);
					intent.putExtra("com.dranoto.dog.sounds.extra.PLAYER_TYPE", 1);
					this.startService(intent);
					getEventCategory();
					this.getString(R.string.Audio120785_activity_title);
				}
			}
			else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				if (this.isServicePlaylistCurrent()) {
					this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null) {
					this.playlist.previous();
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (this.isServicePlaylistCurrent()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				}
				else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					this.getString(R.string.audio_shuffle_is_on);
				}
				else {
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					this.getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat) {
				final Playlist.RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
				case OFF:
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The group id selects the action and the item id is the track position set in
	 * onCreateItemContextMenu. Groups 1 to 3 need write-settings permission and then storage
	 * permission, group 4 shares, group 6 opens the info progress dialog, and groups 11 to 19 act
	 * on downloads, playback and cache state. Recognised groups return true even when nothing
	 * could be done.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		// An item id of -1 carries no track position, so the superclass handles it.
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		final int groupId = menuItem.getGroupId();
		// Group 6 stores the item and shows dialog 3; preparing that dialog starts the fetch.
		if (groupId == 6) {
			if (this.playlist != null) {
				final AudioItem item = this.playlist.get(itemId);
				if (item != null) {
					item.trackType.isLiveStream();
					this.trackInfoItem = item;
					this.showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
		case 1:
			if (this.allowRingtone) {
				if (this.canWriteSettings()) {
					this.checkStoragePermission(1, itemId);
				}
				else {
					this.requestWriteSettingsPermission(1, itemId);
				}
			}
			return true;
		case 2:
			if (this.allowNotificationSound) {
				if (this.canWriteSettings()) {
					this.checkStoragePermission(2, itemId);
				}
				else {
					this.requestWriteSettingsPermission(2, itemId);
				}
			}
			return true;
		case 3:
			if (this.allowAlarmSound) {
				if (this.canWriteSettings()) {
					this.checkStoragePermission(3, itemId);
				}
				else {
					this.requestWriteSettingsPermission(3, itemId);
				}
			}
			return true;
		case 4:
			if (this.allowShare) {
				if (this.playlist != null) {
					final AudioItem audioItem = this.playlist.get(itemId);
					if (audioItem != null) {
						String text = this.getShareText(audioItem);
						if (text.length() == 0) {
							text = this.getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex));
						}
						final Intent intent = new Intent("android.intent.action.SEND");
						intent.setType("text/plain");
						intent.putExtra("android.intent.extra.TEXT", text);
						this.startActivity(intent);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			return true;
		// Download and then play: builds a PendingIntent that starts AudioService on this track
		// and playlist, carrying another PendingIntent that reloads the playlist file, and hands
		// it to the cache download as the autoplay intent. Each PendingIntent gets a fresh request
		// code from RequestCodes.next, so the system does not match an earlier one.
		case 11: {
			if (this.playlist != null) {
				final AudioItem targetItem = this.playlist.get(itemId);
				if (targetItem != null && targetItem.isDownloadable() && !targetItem.trackType.isLiveStream()) {
					final int requestCode = RequestCodes.next();
					final Playlist currentPlaylist = this.playlist;
					final String title = targetItem.title;
					final Intent playIntent = new Intent("com.dranoto.dog.sounds.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.dranoto.dog.sounds.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.dranoto.dog.sounds.extra.PLAYER_TYPE", 1);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.dranoto.dog.sounds.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.dranoto.dog.sounds.extra.PLAYLIST_MANAGER_PREFIX", Audio120785_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.dranoto.dog.sounds.extra.TITLE", title);
					}
					final Intent loadIntent = Audio120785_PlaylistManager.createLoadIntent(this, "Audio120785_playlist.json");
					playIntent.putExtra("com.dranoto.dog.sounds.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (service != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.download(targetItem.url, false, true, service);
						}
						else {
							final Intent downloadIntent = new Intent("com.dranoto.dog.sounds.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.dranoto.dog.sounds.extra.FROM_URI", targetItem.url);
							downloadIntent.putExtra("com.dranoto.dog.sounds.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.dranoto.dog.sounds.extra.AUTOPLAY_INTENT", service);
							this.startService(downloadIntent);
						}
						getEventCategory();
						this.getString(R.string.Audio120785_activity_title);
						return true;
					}
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					return true;
				}
			}
			return true;
		}
		// Queue a download without playing. A bound cache service enqueues directly; otherwise a
		// DOWNLOAD intent with autoplay off is sent.
		case 12: {
			if (this.playlist != null) {
				final AudioItem targetItem = this.playlist.get(itemId);
				if (targetItem != null && targetItem.isDownloadable() && !targetItem.trackType.isLiveStream()) {
					if (this.audioCacheService != null) {
						this.audioCacheService.enqueueDownload(targetItem.url);
						return true;
					}
					final Intent downloadIntent = new Intent("com.dranoto.dog.sounds.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.dranoto.dog.sounds.extra.FROM_URI", targetItem.url);
					downloadIntent.putExtra("com.dranoto.dog.sounds.extra.AUTOPLAY", false);
					this.startService(downloadIntent);
					return true;
				}
			}
			return true;
		}
		// Cancel a download: only items QUEUED or DOWNLOADING in the cache map get a cancel
		// intent, stamped with the current time and the open cache file name.
		case 13: {
			if (this.playlist != null && this.audioCacheService != null) {
				final AudioItem targetItem = this.playlist.get(itemId);
				if (targetItem != null) {
					final AudioCacheService service = this.audioCacheService;
					final String url = targetItem.url;
					if (service.cacheMap != null && url != null && url.length() > 0) {
						final CacheItem.CacheItemState state = service.cacheMap.getState(url);
						if (state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING) {
							final Intent cancelIntent = new Intent("com.dranoto.dog.sounds.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
							cancelIntent.putExtra("com.dranoto.dog.sounds.extra.FROM_URI", url);
							cancelIntent.putExtra("com.dranoto.dog.sounds.extra.TIMESTAMP", System.currentTimeMillis());
							cancelIntent.putExtra("com.dranoto.dog.sounds.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
							service.startService(cancelIntent);
							return true;
						}
					}
				}
			}
			return true;
		}
		case 14:
		case 15:
			this.playTrack(itemId);
			getEventCategory();
			this.getString(R.string.Audio120785_activity_title);
			return true;
		// Pause and stop act only when this row is the current track of the service's playlist;
		// otherwise the menu item is consumed without effect.
		case 16:
			if (this.audioService != null && this.playlist != null
					&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
				this.audioService.playerType = 1;
				this.audioService.setAutoPlay(false);
				this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				return true;
			}
			return true;
		case 17:
			if (this.audioService != null && this.playlist != null
					&& this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
				this.audioService.playerType = 1;
				this.audioService.setAutoPlay(false);
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				return true;
			}
			return true;
		// Reset the stored playback position to zero. For the service's current track the service
		// position is reset too; for other rows only the cache entry keyed by getItemKey is reset.
		// The rows are redrawn only if something was reset.
		case 18:
			if (this.audioService != null && this.playlist != null) {
				boolean handled = false;
				if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.playerType = 1;
					this.audioService.setAutoPlay(false);
					this.audioService.resetPlaybackPosition();
					if (this.audioCacheService != null) {
						this.audioCacheService.setPlaybackPosition(this.playlist.getItemKey(itemId), 0);
					}
					handled = true;
				}
				else if (this.audioCacheService != null) {
					this.audioCacheService.setPlaybackPosition(this.playlist.getItemKey(itemId), 0);
					handled = true;
				}
				if (handled) {
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			return true;
		// Delete the cached file for the row, directly through the bound cache service or with a
		// DELETE intent.
		case 19:
			if (this.playlist != null) {
				final AudioItem targetItem = this.playlist.get(itemId);
				if (targetItem != null) {
					if (this.audioCacheService != null) {
						this.audioCacheService.deleteItem(targetItem.url);
						return true;
					}
					final Intent deleteIntent = new Intent("com.dranoto.dog.sounds.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.dranoto.dog.sounds.extra.FROM_URI", targetItem.url);
					this.startService(deleteIntent);
					return true;
				}
			}
			return true;
		default:
			return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Sets up the list, finds this class's index, and restores dialog and refresh state. It reads
	 * AutoPlayTrack from the launching intent, then gets the playlist. If the manager is not
	 * already loading, an expandable playlist starts a load, and any other is built from resource
	 * arrays and shown at once. If it is loading, only the flags and the spinner are restored.
	 */
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		final ActionBar supportActionBar = this.getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.show();
			supportActionBar.setTitle(R.string.Audio120785_activity_title);
		}
		this.recyclerView = this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.activityIndex == -1) {
			final String[] stringArray = this.getResources().getStringArray(R.array.activity_000_classes);
			final String name = this.getClass().getName();
			final String prefix = this.getPackageName() + ".";
			int index = -1;
			// Example: with package p, the class p.Audio120785 matches the entry Audio120785,
			// giving that entry's position.
			for (int i = 0; i < stringArray.length; i++) {
				if (name.equals(prefix + stringArray[i])) {
					index = i;
					break;
				}
			}
			this.activityIndex = index;
		}
		boolean restoringTrackInfo;
		if (bundle != null) {
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;
			this.lastBadHtml = bundle.getString("LastBad7Html");
			this.trackInfoItem = bundle.getParcelable("GettingTrackInfo");
			// A saved pending item means a fetch was under way, which counts as restoring track
			// info even if the dialog was not showing.
			if (this.trackInfoItem != null) {
				restoringTrackInfo = true;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			if (this.statusText != null) {
				this.setStatusText(this.statusText);
			}
			this.startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}
		final Intent intent = this.getIntent();
		if (intent != null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayFirstTrack = false;
		if (!Audio120785_PlaylistManager.isLoading(this)) {
			this.playlistIsExpandable = Playlist.isExpandable(this);
			if (this.playlistIsExpandable) {
				this.needRefreshAction = true;
				// A fresh start allows a saved file up to a day old; while track info is shown or
				// being restored, zero is passed instead.
				this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio120785/playlist_577588_416102_120785";
				playlistExpander.source = Playlist.PlaylistExpander.SourceType.RESOURCE_ARRAYS;
				final Resources resources = this.getResources();
				playlistExpander.setTracks(resources.getStringArray(R.array.Audio120785_track_files), resources.getStringArray(R.array.Audio120785_track_titles), resources.getStringArray(R.array.Audio120785_track_descriptions), resources.getStringArray(R.array.Audio120785_track_types));
				playlistExpander.type = Playlist.Type.MANUAL;
				playlistExpander.shuffleMode = this.getShuffleMode();
				playlistExpander.repeatMode = this.getRepeatMode();
				playlistExpander.ownerClassName = this.getClass().getName();
				this.playlist = playlistExpander.build();
				this.updatePlaylistView();
			}
		}
		else {
			// Without saved state the expandable flags are recomputed; otherwise the restored
			// values are kept.
			if (bundle == null) {
				this.needRefreshAction = (this.playlistIsExpandable = Playlist.isExpandable(this));
			}
			if (Audio120785_PlaylistManager.isExpanding(this)) {
				this.startRefreshProgress();
			}
		}
		// The volume keys control playback volume.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdsHelper.loadBanner(this, this.findViewById(R.id.contentAdLayout));
		// Baseline rotation for onPause's check that tells a rotation apart from leaving the
		// screen.
		final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.displayRotation = defaultDisplay.getRotation();
		}
	}

	/**
	 * Dialog 2 shows track info in a newly inflated view kept in trackInfoView; OK and cancel both
	 * clear showingTrackInfo, so a recreated activity does not reopen it. Dialog 3 is an
	 * indeterminate progress dialog. Cancelling it stops the fetch and removes the dialog, so the
	 * next showDialog(3) builds and prepares it anew and starts a new fetch.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case 2: {
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialogInterface, final int which) {
					Audio120785.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialogInterface) {
					Audio120785.this.showingTrackInfo = false;
				}
			}).create();
		}
		case 3: {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialogInterface) {
					if (Audio120785.this.trackInfoTask != null) {
						Audio120785.this.trackInfoTask.cancel(true);
						Audio120785.this.trackInfoTask = null;
						Audio120785.this.trackInfoItem = null;
						Audio120785.this.removeDialog(3);
					}
				}
			});
			return progressDialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * The share item is shown as an always-visible icon when enabled. The refresh item is kept
	 * only when needRefreshAction is set, and a spinner request made earlier is replayed now that
	 * the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
		if (this.showShareAction) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenActionReady) {
				this.startRefreshProgress();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onOptionsMenuInflated(menuInflater, menu);
	}

	/**
	 * Stops playback unless the instance is being retained for a configuration change, cancels any
	 * running fetch and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
			this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
		}
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.trackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll position and re-expands the playlist from resources. Repeat entries
	 * need a playlist, otherwise they fall through to the superclass. Share and stop are handled
	 * here, and the shuffle entries and unknown ids go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			this.saveListPosition();
			this.expandPlaylist();
			getEventCategory();
			this.getString(R.string.Audio120785_activity_title);
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		// While the service is active, the share text is the now-playing text, unless it equals
		// the no_track string, followed by the URL of a remote current item. Otherwise the
		// playlist's current item is described by getShareText. An empty result falls back to the
		// activity title. Example: now playing Bark with remote URL u gives the listening_to text
		// for Bark, a space, then u.
		case R.id.share: {
			String string = "";
			if (this.audioService != null && this.audioService.isActive()) {
				final String nowPlaying = this.audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
					string = this.getString(R.string.listening_to, nowPlaying);
				}
				final AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (string.length() > 0) {
						string += " ";
					}
					string += currentItem.url;
				}
			}
			else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				string = this.getShareText(this.playlist.getCurrent());
			}
			String text;
			if (string.length() == 0) {
				text = this.getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex));
			}
			else {
				text = string;
			}
			final Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", text);
			this.startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off: {
			final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			handled = false;
			break;
		}
		case R.id.shuffle_mode_on: {
			final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			handled = false;
			break;
		}
		case R.id.stop:
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(menuItem)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Playback stops when the activity is paused in the same rotation it was created in, and it
	 * always saves the list position.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (this.audioService != null && this.audioService.isPlaying()) {
			final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
			if (defaultDisplay != null) {
				final int rotation = defaultDisplay.getRotation();
				// stop playback unless the activity is only being rotated
				if (this.displayRotation == rotation) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}
		}
		this.saveListPosition();
		this.retainingInstance = false;
	}

	/**
	 * Each optional section (artist, album, year, stream info, description) is shown only when
	 * non-empty. Empty sections are GONE, so they take no space.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Nothing is filled unless showingTrackInfo is set and the view exists, which keeps
			// the dialog from being filled with stale or absent data.
			if (!this.showingTrackInfo || this.trackInfoView == null) {
				return;
			}
			final TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				String title;
				if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
					title = this.trackInfoTitle;
				}
				else {
					title = this.getString(R.string.track_has_no_title);
				}
				titleText.setText(title);
			}
			final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
			final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
			final TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
			if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(this.trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
			final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
			final TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(this.trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}
			final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
			final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			final TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(this.trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}
			final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			final TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(this.trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
			final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
			final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
			final TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(this.trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after layout, when the description's
						// height is known; calling scrollTo earlier would have nothing to scroll.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, Audio120785.this.trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			final AudioItem item = this.trackInfoItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					if (this.shouldFetchStreamInfo(item.url)) {
						this.trackInfoItem = item;
						final AudioResultListener audioResultListener = new AudioResultListener(this, item);
						final StreamInfoTask streamInfoTask = new StreamInfoTask(audioResultListener);
						this.trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { item.url });
						return;
					}
					this.showStreamInfo(item, PlaylistResult.empty());
					return;
				}
				this.trackInfoItem = item;
				final TrackInfoCallback trackInfoCallback = new TrackInfoCallback(this, item);
				if (item.isAsset()) {
					final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoCallback);
					this.trackInfoTask = assetTask;
					try {
						final String url = item.url;
						// After a rotation the playlist may still be loading.
						final String folder = this.playlist != null ? this.playlist.folder : null;
						// Example: folder sounds and url bark.mp3 open sounds/bark.mp3; a null or
						// empty folder opens bark.mp3.
						final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
						return;
					}
					catch (IOException ex) {
						ex.printStackTrace();
						this.trackInfoTask = null;
						this.trackInfoItem = null;
						if (this.handler != null) {
							this.handler.post(new ApplyEmptyTrackInfoTask(this, item));
						}
						return;
					}
				}
				final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoCallback);
				this.trackInfoTask = remoteTask;
				remoteTask.execute(new String[] { item.url });
				return;
			}
			// With no item to fetch, ShowTrackInfoErrorTask is posted to the UI thread.
			if (this.handler != null) {
				this.handler.post(new ShowTrackInfoErrorTask(this));
			}
		}
	}

	/**
	 * Checks the repeat submenu entry matching getRepeatMode; OFF and any other value map to the
	 * off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				final Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				final MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the request types. Only the first result is checked. The pending
	 * request is cleared for every code.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// The track index comes from pendingTrackIndex, since the request code carries only the
		// type.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		this.pendingRequestType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * When an expandable playlist is shown again, the manager's status decides what to redo:
	 * EXPANDED re-expands from resources, SAVED reloads the file with a day's maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistIsExpandable) {
			AdsHelper.onActivityRestart();
			final PlaylistStatus status = Audio120785_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Runs only for configuration changes, so playback survives the destroy that follows.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live view only while the dialog shows; otherwise the key
	 * is left out and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		if (this.trackInfoItem != null) {
			out.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		out.putString("LastBad7Html", this.lastBadHtml);
		out.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				out.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		out.putString("TrackInfoTitle", this.trackInfoTitle);
		out.putString("TrackInfoAlbum", this.trackInfoAlbum);
		out.putString("TrackInfoArtist", this.trackInfoArtist);
		out.putString("TrackInfoYear", this.trackInfoYear);
		out.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		out.putString("TrackInfoDescription", this.trackInfoDescription);
		out.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
		out.putBoolean("NeedRefreshAction", this.needRefreshAction);
		out.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
		out.putString("StatusText", this.statusText);
	}

	/**
	 * Reads the playback mode, then binds the soundboard service with player type 1 and the cache
	 * service, and registers the three local receivers. Each step is guarded by its flag or field,
	 * so repeated onStart calls without onStop neither double-bind nor double-register.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playbackMode = PodcastPreferences.getPlaybackMode(this);
		if (!this.audioServiceBound && !this.audioServiceBinding) {
			this.audioServiceBinding = true;
			final Intent intent = new Intent("com.dranoto.dog.sounds.soundboard.action.START", null, this, SoundboardService.class);
			intent.putExtra("com.dranoto.dog.sounds.extra.PLAYER_TYPE", 1);
			this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!this.cacheServiceBound && !this.cacheServiceBinding) {
			this.cacheServiceBinding = true;
			this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.dranoto.dog.sounds.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.dranoto.dog.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dranoto.dog.sounds.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dranoto.dog.sounds.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dranoto.dog.sounds.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.dranoto.dog.sounds.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.dranoto.dog.sounds.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter("com.dranoto.dog.sounds.Audio120785.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.dranoto.dog.sounds.Audio120785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.dranoto.dog.sounds.Audio120785.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.dranoto.dog.sounds.Audio120785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.dranoto.dog.sounds.Audio120785.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the sync, unbinds
	 * both services, unregisters the receivers and drops cached views, so onStart can redo all of
	 * it. Playback itself continues because the service was started as well as bound.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistIsExpandable && !Audio120785_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// A bind still in flight, or one whose service disconnected, is released too.
		if (this.audioServiceBound || this.audioServiceBinding) {
			this.unbindService(this.audioServiceConnection);
			this.audioServiceBound = false;
			this.audioServiceBinding = false;
		}
		if (this.cacheServiceBound || this.cacheServiceBinding) {
			this.unbindService(this.cacheServiceConnection);
			this.cacheServiceBound = false;
			this.cacheServiceBinding = false;
		}
		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshProgress();
	}

	/**
	 * Called when the user leaves by choice, for example with Home; playback stops unless the
	 * instance is being retained for a configuration change.
	 */
	@Override
	protected void onUserLeaveHint() {
		if (this.audioService != null && !this.retainingInstance && this.audioService.isPlaying()) {
			this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * LOADED and EXPANDED take the manager's current playlist, reapply the activity's repeat and
	 * shuffle modes, sync it into the service and refresh the list; LOADED also saves it back.
	 * NOT_LOADED falls back to expanding from resources. An ERROR with status ERROR_EXPANDING
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			boolean keepServicePlaylist = false;
			if ("com.dranoto.dog.sounds.Audio120785.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided against the old playlist before it is replaced. When the service has no
				// playlist or the same one, the new list is pushed to it afterwards even if
				// syncServicePlaylist returned early.
				if (Audio120785.this.audioService != null
						&& (Audio120785.this.audioService.getPlaylist() == null || Audio120785.this.audioService.getPlaylist().isSamePlaylist(Audio120785.this.playlist))) {
					keepServicePlaylist = true;
				}
				final Playlist.RepeatMode repeatMode = Audio120785.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio120785.this.getShuffleMode();
				final Playlist currentPlaylist = Audio120785_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Audio120785.this.playlist = currentPlaylist;
					Audio120785.this.playlist.repeatMode = repeatMode;
					Audio120785.this.playlist.shuffleMode = shuffleMode;
					Audio120785.this.syncServicePlaylist(Audio120785.this.playlist);
					Audio120785.this.updatePlaylistView();
					Audio120785.this.savePlaylist();
					if (keepServicePlaylist) {
						Audio120785.this.audioService.setPlaylist(Audio120785.this.playlist);
						Audio120785.this.audioService.playerType = 1;
					}
				}
				return;
			}
			if ("com.dranoto.dog.sounds.Audio120785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio120785.this.expandPlaylist();
				return;
			}
			if ("com.dranoto.dog.sounds.Audio120785.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (Audio120785.this.audioService != null
						&& (Audio120785.this.audioService.getPlaylist() == null || Audio120785.this.audioService.getPlaylist().isSamePlaylist(Audio120785.this.playlist))) {
					keepServicePlaylist = true;
				}
				final Playlist.RepeatMode repeatMode = Audio120785.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio120785.this.getShuffleMode();
				final Playlist currentPlaylist = Audio120785_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Audio120785.this.playlist = currentPlaylist;
					Audio120785.this.playlist.repeatMode = repeatMode;
					Audio120785.this.playlist.shuffleMode = shuffleMode;
					Audio120785.this.syncServicePlaylist(Audio120785.this.playlist);
					Audio120785.this.updatePlaylistView();
					if (keepServicePlaylist) {
						Audio120785.this.audioService.setPlaylist(Audio120785.this.playlist);
						Audio120785.this.audioService.playerType = 1;
					}
				}
				Audio120785.this.stopRefreshProgress();
				return;
			}
			if (!"com.dranoto.dog.sounds.Audio120785.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dranoto.dog.sounds.Audio120785.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String stringExtra = intent.getStringExtra("com.dranoto.dog.sounds.PlaylistManager.extra.STATUS");
				if (stringExtra != null) {
					// valueOf throws IllegalArgumentException if the status extra names no
					// constant.
					final PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						Audio120785.this.stopRefreshProgress();
						return;
					default:
						return;
					}
				}
			}
		}
	}

	/**
	 * Ignores every broadcast while the service plays another playlist. STATE_CHANGED redraws the
	 * rows, POSITION_CHANGED moves the seek bar and time label, and ERROR puts its message in the
	 * status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!Audio120785.this.isServicePlaylistCurrent()) {
				return;
			}
			if ("com.dranoto.dog.sounds.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.dranoto.dog.sounds.extra.STATE");
				intent.getIntExtra("com.dranoto.dog.sounds.extra.PLAYER_TYPE", 0);
				final RecyclerView.Adapter adapter = Audio120785.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				if ("com.dranoto.dog.sounds.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio120785.this.seekBar != null) {
						final int intExtra = intent.getIntExtra("com.dranoto.dog.sounds.extra.SEEK_POSITION", 0);
						Audio120785.this.seekBar.setProgress(intExtra);
						Audio120785.this.setCurrentTime(TimeFormatter.format(intExtra));
					}
					return;
				}
				if ("com.dranoto.dog.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					return;
				}
				if (!"com.dranoto.dog.sounds.broadcast.TRACK_CHANGED".equals(action)
						&& "com.dranoto.dog.sounds.broadcast.ERROR".equals(action)) {
					final String stringExtra = intent.getStringExtra("com.dranoto.dog.sounds.extra.ERROR_MESSAGE");
					if (stringExtra != null) {
						Audio120785.this.setStatusText(stringExtra);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.dranoto.dog.sounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}
			if ("com.dranoto.dog.sounds.SetRingtoneService.ERROR".equals(action)) {}
		}
	}

	/**
	 * Walks the playlist off the UI thread and reconciles each cache entry with storage and the
	 * player. A cached flag whose file is gone is cleared. A DOWNLOADED entry gets the flag if its
	 * file exists, otherwise it is reset to NONE. Online, QUEUED downloadable items are enqueued
	 * again. PLAYING or STREAMING marks on other tracks become STOPPED, and the current track is
	 * marked STREAMING, PLAYING or PAUSED. The result says whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, because doInBackground reads it.
		 */
		Audio120785 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			final Playlist playlist = this.activity.playlist;
			boolean changed = false;
			if (playlist != null && this.activity.audioCacheService != null) {
				final String externalStorageState = Environment.getExternalStorageState();
				// Read-only mounted storage still counts, since only the existence of the cached
				// files is checked.
				final boolean storageAvailable = "mounted".equals(externalStorageState) || "mounted_ro".equals(externalStorageState);
				final boolean online = NetworkStatus.isConnected();
				if (this.activity.audioService != null) {
					final boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (isCurrentPlaylist) {
						currentItem = this.activity.audioService.getCurrentItem();
					}
					else {
						currentItem = AudioItem.empty();
					}
					final int size = this.activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on each item, so cancelling in onStop ends the
					// walk early.
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						final AudioItem audioItem = this.activity.playlist.get(i);
						if (audioItem != null) {
							final String url = audioItem.url;
							boolean sameTrack;
							if (currentItem != null && audioItem.url != null && currentItem.url != null) {
								// URLs are compared after normalizeUrl and without regard to case,
								// so differently written forms of one address match.
								sameTrack = AudioItem.normalizeUrl(audioItem.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
							}
							else {
								sameTrack = false;
							}
							if (this.activity.audioCacheService.hasItem(url)) {
								final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									if (!(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.filename))) {
										this.activity.audioCacheService.setCacheFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
									if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.filename)) {
										this.activity.audioCacheService.setCacheFlag(url, true);
									}
									else {
										this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheItemState state = cacheItem.state;
								if (online && state == CacheItem.CacheItemState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
										this.activity.audioCacheService.enqueueDownload(audioItem.url);
									}
								}
								else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
										&& (!isCurrentPlaylist || !sameTrack)) {
									this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.STOPPED);
									changed = true;
								}
							}
							if (isCurrentPlaylist && sameTrack) {
								AudioCacheService audioCacheService;
								CacheItem.CacheItemState cacheItemState;
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										audioCacheService = this.activity.audioCacheService;
										cacheItemState = CacheItem.CacheItemState.STREAMING;
									}
									else {
										audioCacheService = this.activity.audioCacheService;
										cacheItemState = CacheItem.CacheItemState.PLAYING;
									}
								}
								else {
									// A track that is neither playing nor paused gets no mark and
									// leaves changed as it was.
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									audioCacheService = this.activity.audioCacheService;
									cacheItemState = CacheItem.CacheItemState.PAUSED;
								}
								audioCacheService.setItemStatus(url, cacheItemState);
								changed = true;
							}
						}
					}
				}
				else {
					final int size = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						final AudioItem audioItem = this.activity.playlist.get(i);
						if (audioItem != null) {
							final String url = audioItem.url;
							if (this.activity.audioCacheService.hasItem(url)) {
								final CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.filename)) {
										continue;
									}
									this.activity.audioCacheService.setCacheFlag(url, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.filename)) {
										this.activity.audioCacheService.setCacheFlag(url, true);
									}
									else {
										this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean) result;
			if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
