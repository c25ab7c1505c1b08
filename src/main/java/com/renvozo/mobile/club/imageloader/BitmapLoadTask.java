package com.renvozo.mobile.club.imageloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * <p>
 * 图片加载:拍照缩略图使用
 * <p>
 */
public class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {

	// 限制缩略图大小 缩略图尽量小 不得已才往大里去了
	private static final int MAX_THUMBNAIL = 200;

	/**
	 * The reference is weak so that a pending task does not keep the view of a closed screen
	 * alive.
	 */
	private final WeakReference<ImageView> reference;

	private boolean decode = false;

	private String file;

	public BitmapLoadTask(ImageView imageView, boolean decode) {
		reference = new WeakReference<ImageView>(imageView);
		this.decode = decode;
	}

	// Decode image in background.
	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bm= null;
		file = params[0];
		if (decode) {
			try {
				// First decode with inJustDecodeBounds=true to check dimensions
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// This pass fills only outWidth and outHeight and allocates no pixels.
				BitmapFactory.decodeFile(file, options);

				// Calculate inSampleSize
				options.inJustDecodeBounds = false;
				int h = options.outHeight;
				int w = options.outWidth;
				// A size that is not positive means the file could not be read as an image.
				if (h <= 0 || w <= 0) {
					return bm;
				}
				// Calculate ratios of height and width to requested height
				// and width
				int s1 = h / MAX_THUMBNAIL;
				int s2 = w / MAX_THUMBNAIL;
				// The smaller ratio keeps the shorter side near 200 px. For a 3000x4000 image the
				// ratios are 15 and 20, so 15 is used. The decoder rounds this down to a power of
				// two (8), which gives 375x500.
				int inSampleSize = Math.min(s1, s2);
				// Images smaller than 200 px on a side give 0, which is raised to 1 (full size).
				inSampleSize = (inSampleSize < 1) ? 1 : inSampleSize;
				// Decode bitmap with inSampleSize set
				options.inSampleSize = inSampleSize;
				return BitmapFactory.decodeFile(file, options);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		} else {
			bm = BitmapFactory.decodeFile(file);
		}
		return bm;
	}

	// Once complete, see if ImageView is still around and set bitmap.
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// The view may have been released while decoding ran.
		if (reference != null && bitmap != null) {
			final ImageView imageView = reference.get();
			if (imageView != null) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
