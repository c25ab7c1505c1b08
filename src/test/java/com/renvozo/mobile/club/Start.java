/*
 * A Robolectric test that walks the app's screens from the launcher intent, setting up each
 * activity in turn. It lets each screen run for a while, then prints the visible texts in its view
 * tree. It follows the next activity that screen started, until a screen starts none.
 */
package com.renvozo.mobile.club;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * README's start: the app as a user starts it, against the stand-in. Launches the manifest's launcher
 * activity and follows the screens it opens by itself, printing each one.
 */
public class Start extends ClubTestCase {

	@Test
	public void start() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		while (intent != null) {
			Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
			// 30 rounds of 100 ms on the paused main looper plus 100 ms of real sleep give about 3
			// seconds of both clocks. This lets delayed posts and background threads fill the
			// screen before it is read.
			for (int i = 0; i < 30; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(100);
			}
			StringBuilder texts = new StringBuilder();
			collect(activity.getWindow().getDecorView(), texts);
			System.out.println("[app] screen " + screen.getSimpleName() + ": " + activity.getTitle() + texts);
			// Robolectric gives null when the screen started no activity, which ends the loop.
			intent = shadowOf(activity).getNextStartedActivity();
		}
	}

	private static void collect(View pView, StringBuilder pTexts) {
		// A view that is INVISIBLE or GONE is skipped together with all its children.
		if (pView.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped, and each text gets a " | " prefix, so a line reads "title |
		// first | second".
		if (pView instanceof TextView && ((TextView) pView).getText().length() > 0) {
			pTexts.append(" | ").append(((TextView) pView).getText());
		}
		if (pView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++) {
				collect(((ViewGroup) pView).getChildAt(i), pTexts);
			}
		}
	}
}
