package com.dranoto.dog.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads, expands and saves playlists
 * in the background. The results are sent as local broadcasts
 * (PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED,
 * PLAYLIST_SAVED and ERROR).
 * <p>
 * The status of the most recent action is kept in the shared
 * preferences and can be read with {@link #getStatus(ContextWrapper)}.
 * A CANCEL action aborts a running load or expansion and stops the service.
 */
public class Audio120785_PlaylistManager extends IntentService {

	/** Cached current playlist */
	private static Playlist currentPlaylist;
	
	/** Broadcaster */
	private LocalBroadcastManager broadcaster;
	
	/** Status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Loader */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/** Expander */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/** Cancelled */
	private volatile boolean cancelled;
	
	/**
	 * Construct an IntentService with a name based on the
	 * current class
	 */
	public Audio120785_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio120785_PlaylistManager");
	}

	/**
	 * Create a new load action Intent
	 * @param context the context to use
	 * @param filename the filename to load
	 * @return intent the intent to the service
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// MAX_AGE 0 turns off the staleness check. Without this extra, onHandleIntent assumes
		// 86400000 ms, which is 24 hours.
		final Intent intent = new Intent("com.dranoto.dog.sounds.Audio120785.PlaylistManager.action.LOAD", null, context, Audio120785_PlaylistManager.class);
		intent.putExtra("com.dranoto.dog.sounds.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dranoto.dog.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Read in the {@link Playlist} from the file containing
	 * the playlist data using the passed in filename.
	 * @param filename the name of the file to read in
	 * @param maxAgeMilliSecs the maximum age in milliseconds of the saved playlist;
	 * if this value is 0 or less then the age will not be checked
	 * @return playlist the {@link Playlist} if successfully read in, or null if not,
	 * if it is too old or if loading was cancelled
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		// The loader is stored in the field so that CANCEL and onDestroy can mark it while load()
		// runs.
		this.playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (this.playlistLoader != null) {
			try {
				// The time is taken before loading, so time spent reading does not count toward
				// the file's age.
				final long timeStamp = System.currentTimeMillis();
				this.playlistLoader.load(this, filename);
				
				//no playlist if loading was cancelled or failed
				if (!this.playlistLoader.isCancelled() && this.playlistLoader.state != Playlist.PlaylistLoader.State.ERROR) {
					//calculate the age of the file to determine if it is stale
					final long fileAge = timeStamp - this.playlistLoader.timestamp;
					// A negative age (a timestamp in the future) also counts as stale. Example:
					// with maxAge 86400000, a file written 25 hours ago is STALE.
					if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {
						this.setStatus(PlaylistStatus.STALE);
						return null;
					}
					// FRESH is set and AudioService is told before the caller broadcasts. A
					// cancelled load returns null without changing the status.
					playlist = new Playlist(this.playlistLoader, this);
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (!this.playlistLoader.isCancelled()) {
					// the file was read but holds no playlist
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e) {
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass of it.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Return the status of the manager as of the last operation,
	 * as kept in the shared preferences.
	 * 
	 * @param context the Context to use
	 * @return status the PlaylistStatus of the manager
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		// This uses the same preferences file and "STATUS" key as setStatus. The value is an enum
		// name, so renaming a PlaylistStatus constant makes valueOf throw for a value stored under
		// the old name.
		final SharedPreferences preferences = context.getSharedPreferences("com.dranoto.dog.sounds.Audio120785.PlaylistManager", Context.MODE_PRIVATE);
		PlaylistStatus status = defaultStatus;
		// A missing key means no action has finished yet, and UNKNOWN is returned.
		if ((preferences != null) && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Return the prefix for an Intent to the service
	 * @return prefix the Intent action prefix as a String
	 */
	public static String getActionPrefix() {
		return "com.dranoto.dog.sounds.Audio120785.PlaylistManager.";
	}
		
	/**
	 * Set the current playlist.
	 * @param playlist the playlist to set
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		// This is static, so it is shared by every instance and outlives the service. The EXPAND
		// and SAVE actions read it.
		currentPlaylist = playlist;
	}

	/**
	 * Save a playlist to a private file
	 * @param playlist the playlist to save
	 * @param filename the filename to save
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Wrapping the playlist in a loader lets CANCEL and onDestroy see its state.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (this.playlistLoader == null) {
				return;
			}
			try {
				final Playlist.PlaylistLoader loader = this.playlistLoader;
				loader.state = Playlist.PlaylistLoader.State.SAVING;
				DataOutputStream outputStream = null;
				try {
					// MODE_PRIVATE replaces any existing file with the same name.
					outputStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
					loader.write(outputStream);
					loader.state = Playlist.PlaylistLoader.State.DONE;
				} catch (final IOException e) {
					// The exception is rethrown so the stream is closed in finally and the outer
					// catch ends in ERROR_SAVING.
					loader.state = Playlist.PlaylistLoader.State.ERROR;
					throw e;
				} finally {
					//close open streams
					if (outputStream != null) {
						// An IOException from flush or close also reaches the outer catch, so
						// SAVED is only set once closing succeeds. The file is closed even when
						// flushing fails.
						try {
							outputStream.flush();
						} finally {
							outputStream.close();
						}
					}
				}
				
				//set updated status value which indicates saving finished
				this.setStatus(PlaylistStatus.SAVED);
				
				//broadcast an update
				final Intent intent = new Intent();
				// The PLAYLIST_SAVED broadcast carries only the filename.
				intent.setAction("com.dranoto.dog.sounds.Audio120785.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.dranoto.dog.sounds.PlaylistManager.extra.FILENAME", filename);
				this.broadcaster.sendBroadcast(intent);
				// Returning here skips the error path below.
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		// This is reached on invalid arguments or on any IOException while writing.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
	 * Set the updated status value and keep it in the shared preferences
	 * @param updatedStatus the PlaylistStatus value to set
	 */
	private void setStatus(final PlaylistStatus updatedStatus) {
		// commit() writes synchronously, so getStatus from another component sees the new value as
		// soon as this returns.
		this.status = updatedStatus;
		final SharedPreferences preferences = this.getSharedPreferences("com.dranoto.dog.sounds.Audio120785.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", updatedStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error Intent with the current status
	 * @param filename an optional filename to include
	 * @param playlistId an optional playlist id to include
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.dranoto.dog.sounds.Audio120785.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the field, so callers must call setStatus before broadcastError.
		intent.putExtra("com.dranoto.dog.sounds.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.dranoto.dog.sounds.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.dranoto.dog.sounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Read the current playlist
	 * @return currentPlaylist the current playlist, or null if none has been set
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Check if the manager is busy expanding the playlist.
	 * @param context the ContextWrapper to use
	 * @return true if the playlist is expanding
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Check if the manager is busy loading or expanding the playlist.
	 * @param context the ContextWrapper to use
	 * @return true if the playlist is loading or expanding
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING counts as both loading and saving, because an expansion may end in a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Check if the manager is busy saving or expanding the playlist.
	 * @param context the ContextWrapper to use
	 * @return true if the playlist is saving or expanding
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster is created here, before any intent is handled on the worker thread.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		//mark a loader which is still loading or saving as cancelled,
		//unless the last status is SAVING
		if (this.status != PlaylistStatus.SAVING) {
			// This runs on the main thread while the worker may still be using the loader. The
			// fields are volatile for that reason.
			if (this.playlistLoader != null &&
				(this.playlistLoader.state == Playlist.PlaylistLoader.State.LOADING ||
				this.playlistLoader.state == Playlist.PlaylistLoader.State.SAVING)) {
				
				this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		
		//cancel an expansion still in progress
		if (this.playlistExpander != null &&
				(this.playlistExpander.state == Playlist.PlaylistExpander.State.PENDING ||
				this.playlistExpander.state == Playlist.PlaylistExpander.State.EXPANDING)) {
				
				this.playlistExpander.cancel();
			}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		//if we couldn't find the action don't do anything
		if (intent != null) {
			final String action = intent.getAction();
			// Intents are handled one at a time on the worker thread, in the order they were
			// started.
			if ("com.dranoto.dog.sounds.Audio120785.PlaylistManager.action.LOAD".equals(action)) {
				//show that the Service is currently starting to load the playlist
				this.setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.dranoto.dog.sounds.PlaylistManager.extra.FILENAME");
				// When this extra is missing, the default is one day (86400000 ms).
				// createLoadIntent passes 0.
				final long maxAge = intent.getLongExtra("com.dranoto.dog.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				final Playlist playlist;
				
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				else {
					//load the playlist and check whether loading or expanding was cancelled meanwhile
					playlist = this.loadPlaylist(filename, maxAge);
					// Cancellation is checked after load() returns. CANCEL arrives on the main
					// thread through onStartCommand and sets these flags while the load runs.
					if (this.cancelled || 
						(this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
						(this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
						return;
					}
				}
				
				if (playlist != null) {
					//notify the broadcaster that the load succeeded
					if (playlist != null) {
						final Intent brIntent = new Intent();
						brIntent.setAction("com.dranoto.dog.sounds.Audio120785.PlaylistManager.broadcast.PLAYLIST_LOADED");
						brIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before the broadcast, so receivers calling
						// getCurrentPlaylist see the new one.
						Audio120785_PlaylistManager.setCurrentPlaylist(playlist);
						brIntent.putExtra("com.dranoto.dog.sounds.PlaylistManager.extra.FILENAME", filename);
						brIntent.putExtra("com.dranoto.dog.sounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcaster.sendBroadcast(brIntent);
					}
				}
				else {
					//notify the broadcaster that the load failed, with the current status
					final Intent brIntent = new Intent();
					brIntent.setAction("com.dranoto.dog.sounds.Audio120785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					brIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					brIntent.putExtra("com.dranoto.dog.sounds.PlaylistManager.extra.STATUS", this.status.name());
					brIntent.putExtra("com.dranoto.dog.sounds.PlaylistManager.extra.FILENAME", filename);
					this.broadcaster.sendBroadcast(brIntent);
				}
			}
			else if ("com.dranoto.dog.sounds.Audio120785.PlaylistManager.action.EXPAND".equals(action)) {
				//show that the Service is currently starting to expand the playlist
				this.setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist current = Audio120785_PlaylistManager.getCurrentPlaylist();
				String playlistId = null;
				if (current != null) {
					final int defaultResId = 0;
					playlistId = current.id;
					// All four string array ids are required. Each is passed to getStringArray as
					// is, and 0 is not a valid resource id.
					final int filesResId = intent.getIntExtra("com.dranoto.dog.sounds.PlaylistManager.extra.FILES_RES_ID", defaultResId);
					final int titlesResId = intent.getIntExtra("com.dranoto.dog.sounds.PlaylistManager.extra.TITLES_RES_ID", defaultResId);
					final int descriptionsResId = intent.getIntExtra("com.dranoto.dog.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", defaultResId);
					final int trackTypesResId = intent.getIntExtra("com.dranoto.dog.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", defaultResId);
					final String saveToFilename = intent.getStringExtra("com.dranoto.dog.sounds.PlaylistManager.extra.FILENAME");
					// An empty filename turns off saving. A null filename passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpand = (!"".equals(saveToFilename) && intent.getBooleanExtra("com.dranoto.dog.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					Playlist expandedPlaylist = null;
					// Nothing in this class resets cancelled, so after a CANCEL every later LOAD
					// or EXPAND on this instance reports cancellation.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, current.id);
					}
					else {
						if (current != null) {
							//expand the current playlist with the files, titles, descriptions
							//and track types from the given string array resources
							final Resources resources = this.getResources();
							if (resources != null) {
								// The expander is stored in the field so that CANCEL and onDestroy
								// can cancel it.
								this.playlistExpander = new Playlist.PlaylistExpander(current.id, current.entries);
								if (this.playlistExpander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									//carry over the settings of the current playlist
									final Playlist.PlaylistExpander expander = this.playlistExpander;
									expander.title = current.title;
									expander.ownerClassName = current.ownerClassName;
									expander.lastModified = current.lastModified;
									expander.version = current.version;
									expander.flags = current.flags;
									
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// This is checked after expand() returns, so a cancel during expansion wins
					// even when a playlist was built.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						//the expansion was cancelled
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the expanded playlist before it becomes current.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						//notify the broadcaster that the operation is complete
						if (expandedPlaylist != null) {
							final Intent brIntent = new Intent();
							brIntent.setAction("com.dranoto.dog.sounds.Audio120785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							brIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio120785_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							brIntent.putExtra("com.dranoto.dog.sounds.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.broadcaster.sendBroadcast(brIntent);
						}
						
						//save the playlist if indicated
						if (saveAfterExpand) {
							// Saving runs after the EXPANDED broadcast and overwrites the status
							// with SAVING, then SAVED or ERROR_SAVING.
							this.savePlaylist(expandedPlaylist, saveToFilename);
						}
					}
					else {
						//if error on expansion, notify the broadcaster
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				}
				else {
					//there is no current playlist to expand
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if ("com.dranoto.dog.sounds.Audio120785.PlaylistManager.action.SAVE".equals(action)) {
				//show that the Service is currently starting to save the playlist
				this.setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra("com.dranoto.dog.sounds.PlaylistManager.extra.FILENAME");
				// This saves whatever the static current playlist holds. A null playlist ends in
				// ERROR_SAVING.
				this.savePlaylist(Audio120785_PlaylistManager.getCurrentPlaylist(), filename);
			}
			else if ("com.dranoto.dog.sounds.Audio120785.PlaylistManager.action.CANCEL".equals(action)) {
				//cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread, so CANCEL takes effect at once while the
			// worker is busy with an earlier intent.
			if ("com.dranoto.dog.sounds.Audio120785.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				
				//mark the loader as cancelled and cancel the expander
				if (this.playlistLoader != null) {
					this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				
				// stopSelf() without a start id stops the service even if other intents are
				// queued. onDestroy then cancels whatever is still running.
				this.stopSelf();
			}
		}
		// super queues every intent, CANCEL included, for onHandleIntent, which ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
