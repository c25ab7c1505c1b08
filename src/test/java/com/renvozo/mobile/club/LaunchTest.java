/*
 * Walks the launch path in one ordered sequence. On a first launch the splash screen, after its
 * delay, opens the first-start screen and finishes. The first-start screen plays its bundled
 * video, and its button opens the main list. A later splash goes straight to the list, so the
 * steps depend on state left by the earlier ones.
 */
package com.renvozo.mobile.club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.VideoView;

import com.renvozo.mobile.club.ui.FirstStartActivity;
import com.renvozo.mobile.club.ui.MainListActivity;
import com.renvozo.mobile.club.ui.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

public class LaunchTest extends ClubTestCase {

	@Test
	public void firstLaunchShowsTheFirstStartAndLaterLaunchesTheList() {
		SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
		// Runs the main looper's tasks due within two seconds, which covers the splash screen's
		// timed hand-over.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(FirstStartActivity.class.getName(), nextStarted(splash));
		assertTrue(splash.isFinishing());

		FirstStartActivity first = Robolectric.setupActivity(FirstStartActivity.class);
		ShadowVideoView video = shadowOf((VideoView) first.findViewById(R.id.club_videoview));
		// The video is a raw resource addressed by package name and resource id.
		assertEquals("android.resource://com.renvozo.mobile.club/" + R.raw.starttv, video.getVideoURIString());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		first.findViewById(R.id.in_now_btn).performClick();
		assertEquals(MainListActivity.class.getName(), nextStarted(first));

		SplashActivity later = Robolectric.setupActivity(SplashActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(MainListActivity.class.getName(), nextStarted(later));
	}
}
