/*
 * Looks up a screen's title by prefixing the package name to the class name at the index in
 * activity_000_classes and returning the manifest label of that declared activity. An out-of-range
 * index or an undeclared class falls back to the application's label.
 */
package com.dranoto.dog.sounds;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's screens, as the manifest labels them.
 */
final class ActivityTitles {
	private ActivityTitles() {
	}

	/**
	 * Return the title of a screen.
	 * @param context the context to use
	 * @param index the index of the screen in activity_000_classes, or -1 for the app itself
	 * @return the label of that screen, or the app's label for -1
	 */
	static String getTitle(final Context context, final int index) {
		final PackageManager packageManager = context.getPackageManager();
		final String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		// Index -1, or any index past the array's end, skips the lookup and falls through to the
		// app label.
		if (index >= 0 && index < classes.length) {
			try {
				final ComponentName component = new ComponentName(context, context.getPackageName() + "." + classes[index]);
				return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
			}
			catch (final PackageManager.NameNotFoundException e) {
				// not declared: fall back to the app's label
			}
		}
		return context.getApplicationInfo().loadLabel(packageManager).toString();
	}
}
