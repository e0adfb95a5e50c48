/*
 * Drives the main screen's row context menu and share menu under Robolectric, and checks what they
 * do. It covers setting a sound as ringtone, notification or alarm, and the cases that set
 * nothing: storage permission denied, a live stream, or a file that cannot be copied. It also
 * checks the text of share intents. A fake media provider records every inserted row, so a default
 * sound's URI can be traced back to its columns and its copied file. A local broadcast receiver
 * collects the service's result reports in order. Each test gets a fresh instance, so nothing
 * carries over between tests.
 */
package com.dranoto.dog.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/** The device's MediaStore, reduced to keeping the inserted rows. */
	public static class Media extends ContentProvider {
		final List<ContentValues> rows = new ArrayList<ContentValues>();
		public boolean onCreate() { return true; }
		/**
		 * Ids start at 1 and follow insertion order: the third insert returns id 3, and
		 * rows.get(id - 1) finds its values again.
		 */
		public Uri insert(final Uri uri, final ContentValues values) {
			this.rows.add(values);
			return ContentUris.withAppendedId(uri, this.rows.size());
		}
		public int delete(final Uri uri, final String where, final String[] args) { return 0; }
		public Cursor query(final Uri u, final String[] p, final String s, final String[] a, final String o) { return null; }
		public String getType(final Uri uri) { return null; }
		public int update(final Uri u, final ContentValues v, final String s, final String[] a) { return 0; }
	}

	private final AppHost host = AppHost.launch();
	private final Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
	/**
	 * Fields initialize in textual order before the instance block below, so the host and this
	 * list already exist when the block registers its receiver.
	 */
	private final List<Intent> reports = new ArrayList<Intent>();

	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final IntentFilter filter = new IntentFilter("com.dranoto.dog.sounds.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.dranoto.dog.sounds.SetRingtoneService.ERROR");
		// A filter with categories still matches intents that carry none, and adding the default
		// category also admits reports that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this.host.app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(final Context context, final Intent intent) {
				// Reports are kept in arrival order, so tests index them by how many results they
				// expect so far.
				RingtoneTest.this.reports.add(intent);
			}
		}, filter);
	}

	/**
	 * The item id carries the row index and the group id the action, as the tests use them: 1
	 * ringtone, 2 notification, 3 alarm, 4 share, 6 info. Checks are made only after pump.
	 */
	private void select(final int group, final int row) {
		final RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		this.host.activity.onContextItemSelected(item);
		this.host.pump();
	}

	private Playlist playlist() {
		// This reaches the adapter's own playlist, so items a test appends become new rows at the
		// end.
		return ((TrackAdapter) ((RecyclerView) this.host.activity.findViewById(R.id.recycler)).getAdapter()).playlist;
	}

	@Test
	public void eachTypeOfTheRowsMenuBecomesTheDefaultSound() throws Exception {
		shadowOf(this.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
		final int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		final String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		final String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
		final String[] files = this.host.app.getResources().getStringArray(R.array.Audio120785_track_files);
		final String[] titles = this.host.app.getResources().getStringArray(R.array.Audio120785_track_titles);
		// Worked example, i = 1: group 2 on row 1 must make that row the default notification,
		// stored under the notifications folder with IS_NOTIFICATION set.
		for (int i = 0; i < 3; i++) {
			this.select(i + 1, i);
			final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this.host.app, types[i]);
			// The URI's id leads back to the inserted values: id 2 gives rows.get(1).
			final ContentValues row = this.media.rows.get((int) ContentUris.parseId(uri) - 1);
			assertEquals(titles[i], row.getAsString(MediaStore.MediaColumns.TITLE));
			assertTrue(row.getAsBoolean(flags[i]));
			final File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
			assertEquals(Environment.getExternalStoragePublicDirectory(dirs[i]), file.getParentFile());
			final InputStream asset = this.host.app.getAssets().open(files[i]);
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
			asset.close();
			// Reports accumulate across passes, so the i-th report belongs to the i-th selection
			// only if each selection sends exactly one.
			assertEquals("com.dranoto.dog.sounds.SetRingtoneService.RINGTONE_SET", this.reports.get(i).getAction());
		}
	}

	@Test
	public void refusedStorageLiveStreamOrMissingSoundSetsNothing() {
		// Only the settings permission is granted, so picking a ringtone must first ask for
		// storage access.
		shadowOf(this.host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
		this.select(1, 0);
		final ShadowActivity.PermissionsRequest request = shadowOf(this.host.activity).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		// The answer is fed back with the same request code 1 and a single denial.
		this.host.activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		this.host.pump();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.host.app, RingtoneManager.TYPE_RINGTONE));

		shadowOf(this.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Appended after the bundled rows and selected next as row 5, so the playlist is taken to
		// hold five rows before it.
		this.playlist().items.add(new AudioItem("http://127.0.0.1/live", "Radio", "", TrackType.LIVE_STREAM));
		this.select(1, 5);
		assertEquals(this.host.app.getString(R.string.unable_to_set_live_stream, this.host.app.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.host.app, RingtoneManager.TYPE_RINGTONE));
		// A live stream inserts nothing and sends no report, only the toast.
		assertTrue(this.media.rows.isEmpty() && this.reports.isEmpty());

		this.playlist().items.add(new AudioItem("gone.wav", "Gone", "", TrackType.AUDIO));
		this.select(3, 6);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(this.host.app, RingtoneManager.TYPE_ALARM));
		// The live stream sent no report, so the copy failure's error is the first one, and its
		// message names the track's title.
		assertEquals(this.host.app.getString(R.string.set_ringtone_error_copy, "Gone"), this.reports.get(0).getStringExtra("com.dranoto.dog.sounds.SetRingtoneService.MESSAGE"));
	}

	@Test
	public void shareFromMenuAndRowNamesTheSound() {
		final Audio120785 activity = this.host.activity;
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// getNextStartedActivity consumes started intents one at a time, so each check sees only
		// the intent from the step just before it.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(activity.getString(R.string.listening_to, ActivityTitles.getTitle(activity, activity.activityIndex)), sent.getStringExtra(Intent.EXTRA_TEXT));

		// Clicking row 1 picks its track, after which the share text names that track instead of
		// the screen title.
		activity.onItemClick(1);
		this.host.pump();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		assertEquals(activity.getString(R.string.listening_to, "Growl"), shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		// Group 4 on row 3 shares straight from the row's context menu and names that row's title.
		this.select(4, 3);
		sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(activity.getString(R.string.listening_to, "Whine"), sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
