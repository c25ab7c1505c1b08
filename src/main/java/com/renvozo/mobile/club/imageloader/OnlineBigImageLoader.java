/*
 * Shows full-size images fetched from URLs in ImageViews, trying a shared in-memory map, then a
 * file cache on disk, then the network. displayImage sets a cached Drawable at once. Otherwise it
 * wraps the request in an ImageToLoad and runs an ImageLoaderRunnalbe on a cached thread pool.
 * That runnable calls getDrawable and posts a BitmapDisplayer to the Activity's UI thread. Images
 * loaded this way are kept on disk but never added to the memory map; only initCacheData fills it.
 */
package com.renvozo.mobile.club.imageloader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OnlineBigImageLoader {

	private OnlineBigImageMemoryCache mMemoryCache = OnlineBigImageMemoryCache
			.getInstance();
	private OnlineImageFileCache mFileCache;

	private ExecutorService mExecutorService;
	private static OnlineBigImageLoader mImageLoaderInstance = null;

	public OnlineBigImageLoader(Context pContext) {
		mFileCache = OnlineImageFileCache.getInstance(pContext);
		mExecutorService = Executors.newCachedThreadPool();
	}

	/**
	 * Keeps the first instance created, so later calls ignore pContext.
	 */
	public static OnlineBigImageLoader getInstance(Context pContext) {
		if (mImageLoaderInstance == null) {
			mImageLoaderInstance = new OnlineBigImageLoader(pContext);
		}
	
		return mImageLoaderInstance;
	}

	/**
	 * Loads synchronously on the calling thread, including any download, and stores the result
	 * even when it is null.
	 */
	public void initCacheData(Context pContext, String pUrl , int pCleanType) {

		Drawable dwb = getDrawable(pContext , pUrl , pCleanType);
		mMemoryCache.put(pUrl, dwb);
	}

	/**
	 * pLoaderPreview is the resource id shown only if loading fails. The view keeps its current
	 * image until the background load ends.
	 */
	public void displayImage(ImageView pImageView, String pUrl,
			int pLoaderPreview , int pCleanType) {

		Drawable dwb = mMemoryCache.get(pUrl);

		if (dwb != null) {
			pImageView.setImageDrawable(dwb);
		} else {
			queuePhoto(pUrl, pImageView , pCleanType , pLoaderPreview);
		}

	}

	private void queuePhoto(String pUrl, ImageView pImageView , int pCleanType , int pDefaultPicId) {

		ImageToLoad p = new ImageToLoad(pUrl, pImageView , pCleanType , pDefaultPicId);
		
		mExecutorService.submit(new ImageLoaderRunnalbe(p));

	}

	public Drawable getDrawable(Context pContext, String pUrl ,int pCleanType) {

		Drawable b = null;

		File f = mFileCache.getFile(pUrl);
		b = decodeFile(pContext, f , pCleanType);
		// pContext must be an Activity, or this cast throws. Once that Activity is finishing, the
		// result is null even if the cached file decoded.
		Activity act = (Activity) pContext;
		if (act.isFinishing()) {
			b = null;
		} else {
			if (b != null) {

			} else {
				HttpURLConnection conn = null;
				try {
					URL imageUrl = new URL(pUrl);
					conn = (HttpURLConnection) imageUrl
							.openConnection();
					// Connecting and reading may each wait up to 30 seconds before the catch below
					// runs. HTTP error statuses also end there, since getInputStream throws for
					// them.
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(30000);
					conn.setInstanceFollowRedirects(true);
					InputStream is = conn.getInputStream();
					// Opening the stream creates or truncates the cache file.
					OutputStream os = new FileOutputStream(f);
					try {
						CopyStream(is, os);
					} finally {
						os.close();
						is.close();
					}
					b = decodeFile(pContext, f , pCleanType);
				} catch (Exception ex) {
					ex.printStackTrace();
					// Deleting on any failure keeps a partial download from being decoded on the
					// next request.
					f.delete();
					b = null;
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}
		return b;
	}

	/**
	 * Copies in 1024-byte chunks until read returns -1. The caller closes both streams.
	 */
	public static void CopyStream(InputStream pInputStream,
			OutputStream pOutStream) throws IOException {
		final int buffer_size = 1024;
		byte[] bytes = new byte[buffer_size];
		for (;;) {
			int count = pInputStream.read(bytes, 0, buffer_size);
			if (count == -1) {
				break;
			}
			pOutStream.write(bytes, 0, count);
		}
	}

	private Drawable decodeFile(Context pContext, File pFile , int pType) {
		Bitmap b = null;
		BitmapDrawable drawable = null;
		try {

			boolean retFile = pFile.exists();
			if (retFile) {
				
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize = 1;
			
				FileInputStream inputStream = new FileInputStream(pFile); 
				b = BitmapFactory.decodeStream(inputStream, null, o2);
				
				try {
					inputStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				
				// A file that does not decode is deleted so the next request downloads it again.
				if (b == null) {
					pFile.delete();
				} else {
	                drawable = new BitmapDrawable(pContext.getResources(), b);
				}
			}
		} catch (Exception e) {

		}
		return drawable;
	}
	
	/**
	 * Sizes the bitmap from the intrinsic width and height, using RGB_565 when the drawable
	 * reports itself opaque and ARGB_8888 otherwise. Drawables without an intrinsic size (-1) make
	 * createBitmap throw.
	 */
	public static Bitmap drawableToBitmap( Drawable pDrawable  )
	{
		int swidth =pDrawable.getIntrinsicWidth();
		int sheight =pDrawable.getIntrinsicHeight();
		Bitmap dest = Bitmap.createBitmap( swidth , sheight , pDrawable.getOpacity() != PixelFormat.OPAQUE?Bitmap.Config.ARGB_8888:Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(dest);
		pDrawable.setBounds(0, 0, swidth, sheight);
		pDrawable.draw(canvas);
		return dest; 
	}
	
	
	class ImageLoaderRunnalbe implements Runnable {
		ImageToLoad mImageToLoad = null;

		ImageLoaderRunnalbe(ImageToLoad mImageToLoad) {
			this.mImageToLoad = mImageToLoad;
		}

		@Override
		public void run() {
			// The ImageView's context must be an Activity. For a finishing Activity no work is
			// done and nothing is posted.
			Activity act = (Activity) mImageToLoad.mImageView.getContext();
			if (!act.isFinishing()) {

				Drawable dwb = getDrawable(mImageToLoad.mImageView.getContext(), mImageToLoad.mUrl , mImageToLoad.mCleanType);
				BitmapDisplayer bd = new BitmapDisplayer(dwb, mImageToLoad);
				act.runOnUiThread(bd);
			}
		}
	}

	class BitmapDisplayer implements Runnable {
		Drawable mDwb;
		ImageToLoad mImageToLoad;

		public BitmapDisplayer(Drawable pBmp, ImageToLoad pImageLoad) {
			mDwb = pBmp;
			mImageToLoad = pImageLoad;
		}

		@Override
		public void run() {
			// Runs on the UI thread, and a null result shows the default resource id instead.
			if (mDwb != null) {
				mImageToLoad.mImageView.setImageDrawable(mDwb);
			} else {
				mImageToLoad.mImageView
						.setImageResource(mImageToLoad.mDefaultPicId);
			}
		}

	}

	private class ImageToLoad {
		public ImageToLoad(String pUrl, ImageView pImgVi, int pCleanType,
				int pDefaultPicId) {
			mUrl = pUrl;
			mImageView = pImgVi;
			mCleanType = pCleanType;
		    mDefaultPicId = pDefaultPicId;
		}
		
		public ImageToLoad(String pUrl, ImageView pImgVi, int pCleanType,
				int pDefaultPicId ,boolean pIsRound) {
			mUrl = pUrl;
			mImageView = pImgVi;
			mCleanType = pCleanType;
		    mDefaultPicId = pDefaultPicId;
		    mIsRound = pIsRound;
		}
		
		
		
		public String mUrl;
		public ImageView mImageView;
		public int mCleanType;
		public int mDefaultPicId;
		public boolean mIsRound;
	}

	public void displayImage(ImageView pImageView, String pUrl, int pLoaderPreview,
			int pCleanType, boolean isRound){

		Drawable dwb = mMemoryCache.get(pUrl);

		if (dwb != null) {
			pImageView.setImageDrawable(dwb);
		} else {
			queuePhoto(pUrl, pImageView , pCleanType , pLoaderPreview, isRound);
		}
	
	}
	
	private void queuePhoto(String pUrl, ImageView pImageView , int pCleanType , int pDefaultPicId , boolean isRound) {

		ImageToLoad p = new ImageToLoad(pUrl, pImageView , pCleanType , pDefaultPicId , isRound);
		
		mExecutorService.submit(new ImageLoaderRunnalbe(p));

	}
}
