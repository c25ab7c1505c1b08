/*
 * Exercises the two image loaders against the stub's image host. Each loader must show a
 * downloaded picture and serve a repeat request for it at once. While the host is down, it must
 * show that picture again from the file cache and fall back to the default drawable for one never
 * fetched. A download broken off midway must leave no cache file. The cutShort helper supplies
 * that broken download from a local one-shot socket server. The fetched and showsDefault helpers
 * tell the downloaded picture from the bundled one, and MainListTest reuses fetched.
 */
package com.renvozo.mobile.club;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.renvozo.mobile.club.imageloader.OnlineBigImageLoader;
import com.renvozo.mobile.club.imageloader.OnlineImageFileCache;
import com.renvozo.mobile.club.imageloader.OnlineImageLoader;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ImageLoaderTest extends ClubTestCase {

	/** Shows a picture from the stand-in (64x64), not a bundled one (8x8). */
	static boolean fetched(ImageView pView) {
		Drawable d = pView.getDrawable();
		// Both the downloaded and the bundled picture can be BitmapDrawables, so the width
		// decides, not the type; a null or non-bitmap drawable gives false.
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 64;
	}

	private static boolean showsDefault(ImageView pView) {
		// Relies on the Robolectric shadow remembering the resource id a drawable was built from,
		// so it recognises the default only when it was created from R.drawable.icon_default.
		return shadowOf(pView.getDrawable()).getCreatedFromResId() == R.drawable.icon_default;
	}

	/** A local address whose answer breaks off: the start of a PNG, then the connection is reset. */
	private static String cutShort() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		final ServerSocket server = new ServerSocket(0);
		new Thread(() -> {
			// Both sockets close when this block ends, so the server answers exactly one
			// connection.
			try (ServerSocket s = server; Socket socket = s.accept()) {
				// Reads the request before answering, so the client has sent it before any reply
				// arrives.
				socket.getInputStream().read(new byte[4096]);
				OutputStream out = socket.getOutputStream();
				// The header promises 4096 bytes but only a few follow, so the client is still
				// waiting for body data when the connection dies.
				out.write("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: 4096\r\n\r\n".getBytes());
				out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13});
				out.flush();
				Thread.sleep(300);
				// A zero linger makes the close at the end of the try send a reset instead of a
				// normal end of stream, so the client sees an error rather than a short body that
				// merely looks complete.
				socket.setSoLinger(true, 0);
			} catch (Exception e) {
				// Failures stay on this thread; the test only judges what the loader does with the
				// broken answer.
				e.printStackTrace();
			}
		}).start();
		return "http://localhost:" + server.getLocalPort() + "/cut.png";
	}

	@Test
	public void theLoaderFetchesThroughTheRouteCachesAndFallsBackToTheDefault() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		String url = "http://img.club.example/loader/small.png";
		final ImageView view = new ImageView(activity);
		OnlineImageLoader.getInstance(activity).displayImage(view, url, R.drawable.icon_default, false, 0);
		// The default is set synchronously by displayImage, before any download can finish.
		assertTrue(showsDefault(view));
		await("the image", () -> fetched(view));

		ImageView again = new ImageView(activity);
		OnlineImageLoader.getInstance(activity).displayImage(again, url, R.drawable.icon_default, false, 0);
		// No await: the shared instance must answer a second request for the same URL at once.
		assertTrue(fetched(again));

		final ImageView missing = new ImageView(activity);
		missing.setBackgroundResource(R.drawable.icon_default);
		OnlineImageLoader.getInstance(activity).displayImage(missing, "http://img.club.example/loader/none.jpg",
				R.drawable.icon_default, false, 0);
		// Waits until the loader clears the background, the sign that the failed download has been
		// handled, then checks that the default sits in the foreground.
		await("the failure", () -> missing.getBackground() == null);
		assertTrue(showsDefault(missing));

		stub.setDown("img.club.example", true);
		try {
			final ImageView fromFile = new ImageView(activity);
			// A loader built with new rather than getInstance, with the host down, can only show
			// the picture from what the first download left on disk.
			new OnlineImageLoader(activity).displayImage(fromFile, url, R.drawable.icon_default, false, 0);
			await("the image", () -> fetched(fromFile));
		} finally {
			stub.setDown("img.club.example", false);
		}

		// a download broken off leaves no part of it in the cache
		String cut = cutShort();
		// The cache file is checked right after this call, so the test expects getDrawable to
		// return only once the broken download has ended.
		OnlineImageLoader.getInstance(activity).getDrawable(cut, 0);
		assertFalse(OnlineImageFileCache.getInstance(activity).getFile(cut).exists());
	}

	@Test
	public void theBigLoaderFetchesThroughTheRouteCachesAndFallsBackToTheDefault() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		OnlineBigImageLoader loader = OnlineBigImageLoader.getInstance(activity);
		String url = "http://img.club.example/loader/big.png";
		final ImageView view = new ImageView(activity);
		loader.displayImage(view, url, R.drawable.icon_default, 0);
		await("the image", () -> fetched(view));

		stub.setDown("img.club.example", true);
		try {
			final ImageView fromFile = new ImageView(activity);
			loader.displayImage(fromFile, url, R.drawable.icon_default, 0);
			// Waits for any drawable and only then asserts the downloaded one, so a fallback to
			// the default fails at once instead of timing out.
			await("the image", () -> fromFile.getDrawable() != null);
			assertTrue(fetched(fromFile));

			final ImageView down = new ImageView(activity);
			// This URL was never downloaded, so with the host down only the default can appear.
			loader.displayImage(down, "http://img.club.example/loader/other.png", R.drawable.icon_default, 0);
			await("the failure", () -> down.getDrawable() != null);
			assertTrue(showsDefault(down));
		} finally {
			stub.setDown("img.club.example", false);
		}

		// After initCacheData for the URL, the next displayImage must show the picture without
		// waiting.
		loader.initCacheData(activity, url, 0);
		ImageView fromMemory = new ImageView(activity);
		loader.displayImage(fromMemory, url, R.drawable.icon_default, 0);
		assertTrue(fetched(fromMemory));

		String cut = cutShort();
		loader.getDrawable(activity, cut, 0);
		assertFalse(OnlineImageFileCache.getInstance(activity).getFile(cut).exists());
	}
}
