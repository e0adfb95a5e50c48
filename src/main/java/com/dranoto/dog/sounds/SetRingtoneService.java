/*
 * IntentService that handles one request at a time on its worker thread. onHandleIntent reads the
 * item, folder and type extras and derives the target file from getTargetDirectory and
 * getFileName. It then runs copy, the MediaStore insert built by getValues, and
 * setActualDefaultRingtoneUri strictly in that order, because each step needs the previous one's
 * result. Each failure returns at once after broadcastError.
 */
package com.dranoto.dog.sounds;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a sound the default ringtone, notification sound or alarm sound. The sound is copied
 * from the app's assets, or downloaded for a remote item, into the public folder of external
 * storage for that type, added to MediaStore with the matching flag, and set as the default of
 * the type. The outcome is sent as a local broadcast, RINGTONE_SET or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

	/** The AudioItem to set. */
	static final String EXTRA_AUDIO_ITEM = "com.dranoto.dog.sounds.SetRingtoneService.AUDIO_ITEM";

	/** The asset folder of the item's playlist; "" for the asset root. */
	static final String EXTRA_AUDIO_FOLDER = "com.dranoto.dog.sounds.SetRingtoneService.AUDIO_FOLDER";

	/** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
	static final String EXTRA_RINGTONE_TYPE = "com.dranoto.dog.sounds.SetRingtoneService.RINGTONE_TYPE";

	/** The message of an ERROR broadcast. */
	static final String EXTRA_MESSAGE = "com.dranoto.dog.sounds.SetRingtoneService.MESSAGE";

	/**
	 * Sent with CATEGORY_DEFAULT and no extras. A receiver's IntentFilter must list that category,
	 * or LocalBroadcastManager will not match it.
	 */
	static final String ACTION_RINGTONE_SET = "com.dranoto.dog.sounds.SetRingtoneService.RINGTONE_SET";

	/**
	 * Carries EXTRA_MESSAGE and also CATEGORY_DEFAULT, so the same filter rule applies.
	 */
	static final String ACTION_ERROR = "com.dranoto.dog.sounds.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		// Names the worker thread the IntentService creates.
		super("SetRingtoneService");
	}

	/**
	 * Runs on the worker thread: copy, add to MediaStore, set as default. The first step that
	 * fails ends the job with an ERROR broadcast.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type extra means ringtone.
		final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// The copy keeps the item's own file name. Setting the same sound again overwrites the
		// earlier copy, because FileOutputStream truncates an existing file.
		final File file = new File(this.getTargetDirectory(type), this.getFileName(item));
		final ContentResolver resolver = this.getContentResolver();
		try {
			// The file must exist before the insert, because the MediaStore row points at its
			// absolute path.
			this.copy(item, folder, file);
		}
		catch (final IOException e) {
			this.broadcastError(this.getString(R.string.set_ringtone_error_copy, item.title));
			return;
		}
		// insert returns null when the provider rejects the row; the copied file stays in place.
		final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, this.getValues(item, file, type));
		if (uri == null) {
			this.broadcastError(this.getString(R.string.set_ringtone_error_media_store, item.title));
			return;
		}
		try {
			// Writes the new default into system settings, which needs write-settings access at
			// the moment of the call.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		}
		catch (final SecurityException e) {
			// Write-settings access was withdrawn after the activity checked it.
			this.broadcastError(this.getString(R.string.set_ringtone_error_default, item.title));
			return;
		}
		final Intent result = new Intent(ACTION_RINGTONE_SET);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * The public folder of external storage for the type, created when missing.
	 */
	private File getTargetDirectory(final int type) {
		// Every value other than notification or alarm falls to the ringtones folder. The same
		// mapping is repeated in getValues, so the folder and the MediaStore flag always agree.
		String name;
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			name = Environment.DIRECTORY_NOTIFICATIONS;
			break;
		case RingtoneManager.TYPE_ALARM:
			name = Environment.DIRECTORY_ALARMS;
			break;
		default:
			name = Environment.DIRECTORY_RINGTONES;
			break;
		}
		final File directory = Environment.getExternalStoragePublicDirectory(name);
		// The result is ignored: it is false when the folder already exists. If creation really
		// failed, the FileOutputStream in copy throws, and the job ends with the copy error.
		directory.mkdirs();
		return directory;
	}

	/**
	 * The last path segment of the item's URL: the asset's file name, or the file name of a
	 * remote URL without its query.
	 */
	private String getFileName(final AudioItem item) {
		if (item.isRemote()) {
			return Uri.parse(item.url).getLastPathSegment();
		}
		// An asset path such as sounds/howl.ogg gives howl.ogg.
		return new File(item.url).getName();
	}

	/**
	 * Copies the asset (under the folder, as the activity opens it) or the remote URL into file.
	 */
	private void copy(final AudioItem item, final String folder, final File file) throws IOException {
		InputStream in;
		if (item.isRemote()) {
			in = new URL(item.url).openStream();
		}
		else {
			in = this.getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
		}
		// The output stream is opened inside this try, so the input is closed even when the target
		// file cannot be created.
		try {
			final OutputStream out = new FileOutputStream(file);
			try {
				final byte[] buffer = new byte[8192];
				int count;
				// read returns -1 at end of stream. Only the count actually read is written, so
				// the last partial buffer adds no stray bytes.
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			}
			finally {
				out.close();
			}
		}
		finally {
			in.close();
		}
	}

	/**
	 * The MediaStore row: path, title, MIME type from the extension (audio/x-wav when it is not
	 * known) and the flag of the type.
	 */
	private ContentValues getValues(final AudioItem item, final File file, final int type) {
		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		final String name = file.getName();
		// The extension is lowercased before lookup: howl.OGG becomes ogg. A name with no dot
		// gives lastIndexOf -1, so +1 yields 0 and the whole name is looked up; that usually fails
		// and the audio/x-wav default is used.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
		if (mimeType == null) {
			mimeType = "audio/x-wav";
		}
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
			break;
		case RingtoneManager.TYPE_ALARM:
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
			break;
		default:
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
			break;
		}
		return values;
	}

	/**
	 * Broadcasts locally, so only receivers registered in this process hear the error.
	 */
	private void broadcastError(final String message) {
		final Intent intent = new Intent(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_MESSAGE, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
