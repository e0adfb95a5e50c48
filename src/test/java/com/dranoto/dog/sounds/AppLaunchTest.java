/*
 * Launches the app through AppHost and checks the main screen: the action bar title, one row per
 * sound title, and a row's long-press menu. The menu's contents change with the device's phone
 * type.
 */
package com.dranoto.dog.sounds;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as its launcher does and prints what the screen shows: the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {
	@Test
	public void startShowsTitleAndOneRowPerSound() {
		final AppHost host = AppHost.launch();
		// The resource array of track titles sets how many rows the screen should show.
		final String[] titles = host.activity.getResources().getStringArray(R.array.Audio120785_track_titles);
		final CharSequence title = host.activity.getSupportActionBar().getTitle();
		System.out.println("Action bar: " + title);
		final RecyclerView list = (RecyclerView) host.activity.findViewById(R.id.recycler);
		// getChildCount counts only rows laid out on screen, so the row-count check below holds
		// only while every row fits.
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("Row " + i + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText());
		}
		assertEquals(host.activity.getString(R.string.Audio120785_activity_title), title.toString());
		assertEquals(titles.length, list.getChildCount());
		// The last row's title must equal the last entry of the array, which shows the rows follow
		// the array's order.
		assertEquals(titles[titles.length - 1], ((TextView) list.getChildAt(titles.length - 1).findViewById(R.id.track_row_title)).getText().toString());
	}

	/**
	 * A long press opens the row's menu, whose choice reaches the screen; without telephony the
	 * menu has no Ringtone.
	 */
	@Test
	public void longPressOpensRowMenu() {
		final AppHost host = AppHost.launch();
		final RecyclerView list = (RecyclerView) host.activity.findViewById(R.id.recycler);
		// Index 2 is the third row, whose title the menu check below expects to be Howl.
		list.getChildAt(2).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Howl", shadowOf(menu).getTitle().toString());
		final ListAdapter items = menu.getListView().getAdapter();
		// With the default telephony every type is offered, so Share is the fourth item.
		assertEquals("Ringtone, Notification sound, Alarm sound, Share", items.getItem(0) + ", " + items.getItem(1) + ", " + items.getItem(2) + ", " + items.getItem(3));
		// Choosing Share starts an activity whose text is the listening_to string filled with the
		// row's title.
		shadowOf(menu).clickOnItem(3);
		final Intent share = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(host.activity.getString(R.string.listening_to, "Howl"), share.getStringExtra(Intent.EXTRA_TEXT));
		// PHONE_TYPE_NONE makes the screen leave out Ringtone, so the next menu has three items
		// starting with Notification sound.
		shadowOf((TelephonyManager) host.activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		list.getChildAt(2).performLongClick();
		menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, menu.getListView().getAdapter().getCount());
		assertEquals("Notification sound", menu.getListView().getAdapter().getItem(0).toString());
	}
}
