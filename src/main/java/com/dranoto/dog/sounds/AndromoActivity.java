/*
 * Base of the app's screens. onCreate runs the platform setup, initialises NetworkStatus with this
 * activity, and then calls the subclass's setContentLayout, so the subclass's content is in place
 * once super.onCreate returns. Subclasses must supply the screen's type, title, activity class
 * list and whether it shows ads. reloadAds and setAccentColor do nothing unless overridden, and
 * onOptionsMenuInflated returns true so the menu shows.
 */
package com.dranoto.dog.sounds;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. It sets the screen's content layout when it is
 * created and leaves the screen's type, title, activity list and ad choice
 * to the subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * A flag that is computed once and then kept.
	 */
	static class CachedFlag {
		/**
		 * value means something only once computed is true; a fresh instance has both false.
		 */
		boolean computed;
		boolean value;
	}

	@Override
	protected void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		// Runs before setContentLayout, so whatever the subclass does while building its layout
		// already follows this initialisation.
		NetworkStatus.init(this);
		this.setContentLayout();
	}

	/**
	 * Set the accent colour of the screen.
	 * @param color the colour as ARGB
	 */
	protected void setAccentColor(final int color) {
	}

	/**
	 * @return the class names listed in activity_000_classes
	 */
	public abstract String[] getActivityClasses();

	/**
	 * @return the type of the screen
	 */
	protected abstract String getActivityType();

	/**
	 * @return the title of the screen
	 */
	protected abstract String getActivityTitle();

	/**
	 * @return true if the screen shows ads
	 */
	protected abstract boolean shouldShowAds();

	/**
	 * Set the content view of the screen.
	 */
	protected abstract void setContentLayout();

	/**
	 * Load the ads of the screen again. Subclasses that show ads load their banner here.
	 */
	public void reloadAds() {
	}

	/**
	 * Called by a subclass once it has inflated its options menu.
	 * @param menuInflater the inflater that was used
	 * @param menu the inflated menu
	 * @return true so that the menu is shown
	 */
	protected boolean onOptionsMenuInflated(final MenuInflater menuInflater, final Menu menu) {
		return true;
	}
}
