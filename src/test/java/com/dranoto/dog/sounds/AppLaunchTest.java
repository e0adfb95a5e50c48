package com.dranoto.dog.sounds;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher does and prints what the screen shows: the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {
	@Test
	public void startShowsTitleAndOneRowPerSound() {
		final AppHost host = AppHost.launch();
		final String[] titles = host.activity.getResources().getStringArray(R.array.Audio120785_track_titles);
		final CharSequence title = host.activity.getSupportActionBar().getTitle();
		System.out.println("Action bar: " + title);
		final RecyclerView list = (RecyclerView) host.activity.findViewById(R.id.recycler);
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("Row " + i + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText());
		}
		assertEquals(host.activity.getString(R.string.Audio120785_activity_title), title.toString());
		assertEquals(titles.length, list.getChildCount());
		assertEquals(titles[titles.length - 1], ((TextView) list.getChildAt(titles.length - 1).findViewById(R.id.track_row_title)).getText().toString());
	}
}
