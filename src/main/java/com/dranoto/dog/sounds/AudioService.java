/*
 * Runs a single MediaPlayer over a playlist, controlled by started intents and queried by bound
 * activities through its getters. For a held playlist, PLAY plays the given index. For another
 * playlist id, PLAY sends that intent's load PendingIntent and waits for onPlaylistLoaded. PREV,
 * NEXT and track completion take an index from the playlist and pass it to startItem, which drops
 * the old player, prepares a new one asynchronously and lets onPrepared start it. A static list of
 * live instances lets the manager's callbacks reach them on the main thread. setState keeps the
 * state, the playlist's playing flag and the STATE_CHANGED broadcast in step.
 */
package com.dranoto.dog.sounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the items of a playlist with a MediaPlayer, driven by started intents (PLAY, PAUSE, STOP,
 * PREV, NEXT) and read by bound activities. Every change is sent as a local broadcast with category
 * DEFAULT. While an item plays, the playlist's playing flag is set and its current index points at
 * that item, so the rows can show it.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	static final String EXTRA_STATE = "com.dranoto.dog.sounds.extra.STATE";
	static final String EXTRA_PLAYER_TYPE = "com.dranoto.dog.sounds.extra.PLAYER_TYPE";
	static final String EXTRA_SEEK_POSITION = "com.dranoto.dog.sounds.extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = "com.dranoto.dog.sounds.extra.ERROR_MESSAGE";
	static final String EXTRA_TRACK_INDEX = "com.dranoto.dog.sounds.extra.TRACK_INDEX";
	static final String EXTRA_PLAYLIST_ID = "com.dranoto.dog.sounds.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.dranoto.dog.sounds.extra.PLAYLIST_LOAD_INTENT";
	static final String BROADCAST_PREFIX = "com.dranoto.dog.sounds.broadcast.";

	/**
	 * PLAYING also covers an item that is still being prepared: it starts as soon as it is ready.
	 */
	enum State { STOPPED, PLAYING, PAUSED }

	/**
	 * The running instances, touched on the main thread only. An AudioService started directly
	 * (context group 11) can run beside the SoundboardService the activity binds.
	 */
	private static final List<AudioService> running = new ArrayList<AudioService>();
	/**
	 * Sent in every STATE_CHANGED broadcast; a start intent's PLAYER_TYPE extra replaces it.
	 */
	public int playerType;
	private Playlist playlist;
	/**
	 * Created only in startItem and set to null only in release, so it is null whenever nothing is
	 * loaded.
	 */
	private MediaPlayer player;
	/**
	 * True once the player has prepared its item, so its position can be read.
	 */
	private boolean prepared;
	/**
	 * True when the loaded remote item plays from its file in the shared audio cache.
	 */
	private boolean fromCache;
	private State state = State.STOPPED;
	private AudioItem currentItem;
	/**
	 * Set by a PLAY for a playlist this service does not hold: that playlist's track pendingIndex
	 * plays when onPlaylistLoaded hands it over, unless setAutoPlay(false) came first.
	 */
	private boolean autoPlay;
	/**
	 * The id and index of the last PLAY that needed a load; onPlaylistLoaded reads them only while
	 * autoPlay is set.
	 */
	private String pendingPlaylistId;
	private int pendingIndex = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		// Added here and removed in onDestroy, so the static callbacks only reach services that
		// are alive.
		AudioService.running.add(this);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return new LocalBinder(this);
	}

	@Override
	public void onDestroy() {
		AudioService.running.remove(this);
		// Releasing frees the player, and clearing playing stops the rows showing a track once the
		// service is gone.
		this.release();
		if (this.playlist != null) {
			this.playlist.playing = false;
		}
		super.onDestroy();
	}

	/**
	 * The PLAYER_TYPE extra, when present, replaces playerType. Unknown actions are ignored.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			// The current value is the default, so an intent without the extra keeps the old type.
			this.playerType = intent.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, this.playerType);
			final String action = intent.getAction();
			if (this.getPlayAction().equals(action)) {
				this.onPlay(intent);
			}
			else if (this.getPauseAction().equals(action)) {
				this.pause();
			}
			else if (this.getStopAction().equals(action)) {
				this.stop();
			}
			else if (this.getPrevAction().equals(action)) {
				if (this.playlist != null) {
					// previous()'s index goes straight to startItem from position 0; an index with
					// no item leaves everything as it was.
					this.startItem(this.playlist.previous(), 0);
				}
			}
			else if (this.getNextAction().equals(action)) {
				this.advance(Playlist.AdvanceReason.MANUAL);
			}
		}
		// Not restarted after the process is killed unless new start intents arrive; the null
		// check above still guards the call.
		return Service.START_NOT_STICKY;
	}

	String getPlayAction() {
		return "com.dranoto.dog.sounds.audio.action.PLAY";
	}

	String getPauseAction() {
		return "com.dranoto.dog.sounds.audio.action.PAUSE";
	}

	String getStopAction() {
		return "com.dranoto.dog.sounds.audio.action.STOP";
	}

	String getPrevAction() {
		return "com.dranoto.dog.sounds.audio.action.PREV";
	}

	String getNextAction() {
		return "com.dranoto.dog.sounds.audio.action.NEXT";
	}

	Playlist getPlaylist() {
		return this.playlist;
	}

	/**
	 * The playing flag moves from the old playlist to the new one; what plays goes on.
	 */
	void setPlaylist(final Playlist playlist) {
		if (this.playlist != null && this.playlist != playlist) {
			// The old flag is cleared only when the playlist object differs, so setting the same
			// playlist again keeps it.
			this.playlist.playing = false;
		}
		this.playlist = playlist;
		if (playlist != null) {
			// Paused or stopped gives false.
			playlist.playing = this.state == State.PLAYING;
		}
	}

	void setAutoPlay(final boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	boolean isPlaying() {
		return this.state == State.PLAYING;
	}

	boolean isPaused() {
		return this.state == State.PAUSED;
	}

	boolean isStopped() {
		return this.state == State.STOPPED;
	}

	boolean isActive() {
		return this.state != State.STOPPED;
	}

	boolean isStreaming() {
		// currentItem is set whenever the state is not STOPPED, because PLAYING is only set after
		// startItem assigned it and PAUSED only follows PLAYING; isActive is tested first for that
		// reason.
		return this.isActive() && this.currentItem.isRemote() && !this.fromCache;
	}

	/**
	 * The item last loaded, kept after a stop so that PLAY can resume it; null before the first.
	 */
	AudioItem getCurrentItem() {
		return this.currentItem;
	}

	/**
	 * Position of the loaded item in ms, -1 when nothing is loaded or it is not prepared yet.
	 */
	int getCurrentPosition() {
		// prepared is true only between onPrepared and release, so player is non-null whenever it
		// is read here.
		return this.prepared ? this.player.getCurrentPosition() : -1;
	}

	/**
	 * The live position while an item is loaded, otherwise the position saved in the playlist.
	 */
	int getPlaybackPosition() {
		if (this.prepared) {
			return this.player.getCurrentPosition();
		}
		// Before preparing or after a stop this is the saved value; with no playlist it is 0.
		return this.playlist != null ? this.playlist.playbackPosition : 0;
	}

	void resetPlaybackPosition() {
		if (this.prepared) {
			// An unprepared player is not sought; onPrepared skips its seek when the stored
			// position is 0, so that player starts from the beginning anyway.
			this.player.seekTo(0);
		}
		if (this.playlist != null) {
			this.playlist.playbackPosition = 0;
		}
		this.broadcast(new Intent(AudioService.BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(AudioService.EXTRA_SEEK_POSITION, 0));
	}

	String getNowPlayingText() {
		if (this.currentItem != null && this.currentItem.title.length() > 0) {
			return this.currentItem.title;
		}
		return this.getString(R.string.no_track);
	}

	Playlist.RepeatMode getRepeatMode() {
		return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	void setRepeatMode(final Playlist.RepeatMode repeatMode) {
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
	}

	Playlist.ShuffleMode getShuffleMode() {
		return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Called by the playlist manager, on its worker thread, with a playlist it has loaded. A
	 * running service waiting for that playlist takes it and plays the requested track.
	 */
	static void onPlaylistLoaded(final Playlist playlist) {
		// Posted to the main looper because running and the services' fields are only touched on
		// the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public final void run() {
				for (final AudioService service : AudioService.running) {
					if (service.autoPlay && service.pendingPlaylistId.equals(playlist.id)) {
						// Cleared before playing, so a second load of the same id does not restart
						// the track.
						service.autoPlay = false;
						service.setPlaylist(playlist);
						// An index with no item leaves the playlist set but nothing playing.
						service.play(service.pendingIndex);
					}
				}
			}
		});
	}

	/**
	 * Called by the playlist manager, on its worker thread, with the playlist an expansion
	 * built. A stopped service holding the playlist it replaces takes it; an active one keeps its
	 * copy until the activity hands over the new one with the current index carried across.
	 */
	static void onPlaylistExpanded(final Playlist expanded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public final void run() {
				for (final AudioService service : AudioService.running) {
					if (service.playlist != null && service.isStopped() && service.playlist.isSamePlaylist(expanded)) {
						service.setPlaylist(expanded);
					}
				}
			}
		});
	}

	/**
	 * A PLAY naming a playlist this service does not hold asks the manager to load it and waits.
	 */
	private void onPlay(final Intent intent) {
		final int index = intent.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1);
		final String playlistId = intent.getStringExtra(AudioService.EXTRA_PLAYLIST_ID);
		// A PLAY without an id, or with the held playlist's id, plays the index at once.
		if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
			this.pendingPlaylistId = playlistId;
			this.pendingIndex = index;
			this.autoPlay = true;
			try {
				((PendingIntent) intent.getParcelableExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT)).send();
			}
			catch (final PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
			return;
		}
		this.play(index);
	}

	/**
	 * The item already loaded is resumed when paused and left alone when playing. After a stop it
	 * starts again from the position saved in the playlist; any other item starts from 0.
	 */
	private void play(final int index) {
		final AudioItem item = this.playlist != null ? this.playlist.get(index) : null;
		if (item == null) {
			return;
		}
		// Matching by url means the same track still counts after the playlist was reloaded into
		// new objects.
		final boolean sameItem = AudioItem.same(item, this.currentItem);
		// A live player that is PLAYING is left alone. A PAUSED one resumes; if it is still
		// unprepared, only the state flips, and onPrepared then starts it.
		if (sameItem && this.player != null) {
			if (this.state == State.PAUSED) {
				if (this.prepared) {
					this.player.start();
				}
				this.setState(State.PLAYING);
			}
			return;
		}
		// No player means this item was stopped or failed, so it restarts from the saved position:
		// stopped at 42000 ms, it resumes at 42000.
		this.startItem(index, sameItem ? this.playlist.playbackPosition : 0);
	}

	private void pause() {
		if (this.state == State.PLAYING) {
			// An unprepared player needs no pause call, because onPrepared only starts it while
			// the state is PLAYING.
			if (this.prepared) {
				this.player.pause();
			}
			// Saved after pausing, so the stored position is the spot where sound halted.
			this.savePosition();
			this.setState(State.PAUSED);
		}
	}

	/**
	 * Saves the position, releases the player and lets the service end once nothing is bound.
	 */
	private void stop() {
		if (this.state != State.STOPPED) {
			this.savePosition();
			this.release();
			this.setState(State.STOPPED);
		}
		// Called even when already stopped, so STOP always asks the service to end; bound clients
		// still keep it alive.
		this.stopSelf();
	}

	/**
	 * Moves to the playlist's next index and plays it, or stops when the playlist has none.
	 */
	private void advance(final Playlist.AdvanceReason reason) {
		if (this.playlist != null) {
			final int index = this.playlist.next(reason);
			// -1 means the playlist offers nothing next for this reason, and playback stops.
			if (index != -1) {
				this.startItem(index, 0);
			}
			else {
				this.stop();
			}
		}
	}

	/**
	 * Loads the item at index into a new player and prepares it; it starts when prepared. An
	 * asset is opened as the activity opens it: the playlist folder + "/" + url, or the url alone.
	 * A remote item that the shared audio cache holds in an existing file plays from that file.
	 */
	private void startItem(final int index, final int position) {
		final AudioItem item = this.playlist.get(index);
		if (item == null) {
			return;
		}
		// The old player goes first, so at most one MediaPlayer is held at a time.
		this.release();
		// The index and position are stored before preparing, because onPrepared seeks to
		// playlist.playbackPosition.
		this.playlist.setCurrentIndex(index);
		this.playlist.playbackPosition = position;
		this.currentItem = item;
		this.player = new MediaPlayer();
		this.player.setOnPreparedListener(this);
		this.player.setOnCompletionListener(this);
		this.player.setOnErrorListener(this);
		// Both broadcasts go out before the source is opened, so listeners see the new track even
		// if opening it then fails.
		this.broadcast(new Intent(AudioService.BROADCAST_PREFIX + "TRACK_CHANGED"));
		this.broadcast(new Intent(AudioService.BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED"));
		// Only remote items consult the map registered as audio_cache.dat; while no such map is
		// registered, the item streams.
		final AudioCacheMap cache = item.isRemote() ? AudioCacheService.getCacheMap("audio_cache.dat") : null;
		final CacheItem cached = cache != null ? cache.getItem(item.url) : CacheItem.empty();
		// Both checks are needed: an entry flagged cached whose file is gone streams from the URL
		// instead.
		this.fromCache = cached.cached && new File(cached.filename).exists();
		try {
			if (this.fromCache) {
				this.player.setDataSource(cached.filename);
			}
			else if (item.isRemote()) {
				this.player.setDataSource(item.url);
			}
			else {
				final String folder = this.playlist.folder;
				// With folder "dogs" and url "bark.mp3" this opens asset "dogs/bark.mp3"; a null
				// or empty folder opens "bark.mp3".
				final AssetFileDescriptor fd = this.getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
				this.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// Closing after setDataSource is fine, since the player has taken its own
				// reference to the descriptor.
				fd.close();
			}
			this.player.prepareAsync();
			// prepareAsync returns at once; setting PLAYING now is what makes onPrepared start the
			// player.
			this.setState(State.PLAYING);
		}
		catch (final IOException e) {
			// A missing asset or an unreadable source ends here, stopping with an ERROR broadcast.
			this.fail();
		}
	}

	@Override
	public void onPrepared(final MediaPlayer mediaPlayer) {
		this.prepared = true;
		// Seeks before starting, so a resumed item continues where it was saved; 0 skips the seek.
		if (this.playlist != null && this.playlist.playbackPosition > 0) {
			mediaPlayer.seekTo(this.playlist.playbackPosition);
		}
		// A pause that came while preparing left the state PAUSED, so the prepared player waits
		// for PLAY.
		if (this.state == State.PLAYING) {
			mediaPlayer.start();
		}
	}

	/**
	 * The playlist's repeat mode decides what follows: the same item, the next one, or a stop
	 * after the last.
	 */
	@Override
	public void onCompletion(final MediaPlayer mediaPlayer) {
		// Released first, so if advance then stops, savePosition finds nothing prepared and the
		// zeroed position stands; a later PLAY of this item starts over.
		this.release();
		if (this.playlist != null) {
			this.playlist.playbackPosition = 0;
		}
		this.advance(Playlist.AdvanceReason.TRACK_ENDED);
	}

	@Override
	public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
		this.fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/**
	 * Drops the player and reports that the current item could not be played.
	 */
	private void fail() {
		this.release();
		this.setState(State.STOPPED);
		// The message names the current title, or the no_track string when the item has none.
		this.broadcast(new Intent(AudioService.BROADCAST_PREFIX + "ERROR")
				.putExtra(AudioService.EXTRA_ERROR_MESSAGE, this.getString(R.string.playback_error, this.getNowPlayingText())));
	}

	private void savePosition() {
		if (this.prepared && this.playlist != null) {
			// Without a prepared player nothing is saved and the last stored position stands.
			this.playlist.playbackPosition = this.player.getCurrentPosition();
		}
	}

	private void release() {
		if (this.player != null) {
			this.player.release();
			this.player = null;
		}
		// Cleared even when there was no player, so prepared is false whenever player is null.
		this.prepared = false;
	}

	private void setState(final State state) {
		this.state = state;
		if (this.playlist != null) {
			// Only PLAYING sets the flag; PAUSED and STOPPED both clear it.
			this.playlist.playing = state == State.PLAYING;
		}
		this.broadcast(new Intent(AudioService.BROADCAST_PREFIX + "STATE_CHANGED").putExtra(AudioService.EXTRA_STATE, state.name())
				.putExtra(AudioService.EXTRA_PLAYER_TYPE, this.playerType));
	}

	private void broadcast(final Intent intent) {
		// Every broadcast gets category DEFAULT, which the filters of its receivers can match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
