/*
 * Shows images from URLs in ImageViews, looking first in a memory cache of soft references, then
 * in a file cache, and only then downloading over HTTP into the cache file. displayImage tags the
 * view with its URL, shows a cached bitmap or a placeholder, and queues a background load. The
 * load task checks that tag before loading, after loading and again on the UI thread, so a view
 * rebound to another URL never gets a stale image. Captcha loads first delete the cached file so
 * every call downloads again, and they skip the tag checks. All loads share the two caches and one
 * cached thread pool.
 */
package com.renvozo.mobile.club.imageloader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

/**
 * Online Image Loader.
 */
public class OnlineImageLoader {
    /**
     * Keyed by image URL; both the worker threads and the UI thread read and write it.
     */
    private OnlineImageMemoryCache mMemoryCache = new OnlineImageMemoryCache();
    /**
     * Maps each URL to the file that getDrawable reads from and downloads into.
     */
    private OnlineImageFileCache mFileCache;
    private ExecutorService mExecutorService;

    /**
     * Constructor.
     * @param pContext Context
     */
    public OnlineImageLoader(Context pContext) {
        mFileCache = OnlineImageFileCache.getInstance(pContext);
        // A cached pool makes new threads on demand and reuses idle ones, so queued loads do not
        // wait behind each other.
        mExecutorService = Executors.newCachedThreadPool();
    }

    private static OnlineImageLoader mImageLoaderInstance;

    /**
     * Get ImageLoaderInstance.
     * @param pContext Context
     * @return OnlineImageLoader.
     */
    public static OnlineImageLoader getInstance(Context pContext) {
        // The instance is created lazily, so the Context passed by the first caller is the one
        // whose file cache is used for the process.
        if (mImageLoaderInstance == null) {
            mImageLoaderInstance = new OnlineImageLoader(pContext);
        }
        return mImageLoaderInstance;
    }

    /**
     * Prepare Display.
     * @param pImageView Image View
     * @param pUrl Loading Image URL.
     * @param pLoaderPreview Preview pic Id.
     * @param pIsOnlyLoadFromCache Do you only load form cache?.
     * @param pCleanType Image clean type.
     */
    public void displayImage(ImageView pImageView, String pUrl, int pLoaderPreview, boolean pIsOnlyLoadFromCache,
            int pCleanType) {
        // The tag must be set before any load is queued, because imageViewReused compares it with
        // the task URL to detect a recycled view.
        pImageView.setTag(pUrl);
        Bitmap bmp = null;
        synchronized (mMemoryCache) {
            bmp = mMemoryCache.get(pUrl);
        }
        // A recycled bitmap counts as a cache miss and falls through to the placeholder path.
        if (bmp != null && !bmp.isRecycled()) {
            pImageView.setBackground(null);
            pImageView.setImageBitmap(bmp);
        } else {
            pImageView.setImageResource(pLoaderPreview);
            // In cache-only mode the placeholder stays and neither disk nor network is touched.
            if (pIsOnlyLoadFromCache) {
                pImageView.setBackground(null);
            } else {
                queuePhoto(pUrl, pImageView, pCleanType, pLoaderPreview);
            }
        }
    }

    /**
     * Init Cache Data.
     * @param pUrl Image Url.
     * @param pCleanType Image clean type.
     */
    public void initCacheData(String pUrl, int pCleanType) {
        // This runs on the caller's thread and may hit the network; a failed load stores null,
        // which later reads treat as a miss.
        Bitmap bmp = getDrawable(pUrl, pCleanType);
        mMemoryCache.put(pUrl, bmp);
    }

    /**
     * Queue the image.
     * @param pUrl Loading URL.
     * @param pImageView ImageView.
     * @param pCleanType Clean Type.
     * @param pDefaultPicId Default pisID.
     */
    private void queuePhoto(String pUrl, ImageView pImageView, int pCleanType, int pDefaultPicId) {
        ImageToLoad imageToLoad = new ImageToLoad(pUrl, pImageView, pCleanType, pDefaultPicId);
        mExecutorService.submit(new ImageLoaderRunnalbe(imageToLoad));
    }

    /**
     * Load captcha.
     * @param pImageView ImageView
     * @param pUrl URL.
     */
    public void loadCaptchaImg(ImageView pImageView, String pUrl) {
        // With the file removed, getDrawable finds nothing on disk and must fetch a fresh captcha.
        mFileCache.removeFile(pUrl);
        CaptchaToLoad captchaLoad = new CaptchaToLoad(pImageView, pUrl, 0);
        mExecutorService.submit(new CaptchaLoaderRunnalbe(captchaLoad));
    }

    /**
     * Get Drawable.
     * @param pUrl URL.
     * @param pCleanType Clean Type.
     * @return Image bitmap.
     */
    public Bitmap getDrawable(String pUrl, int pCleanType) {
        // Disk is tried first; the network is used only when the file is missing or will not
        // decode.
        File file = mFileCache.getFile(pUrl);
        Bitmap dwb = decodeFile(file);
        if (dwb == null) {
            HttpURLConnection conn = null;
            try {
                URL imageUrl = new URL(pUrl);
                conn = (HttpURLConnection) imageUrl.openConnection();
                // Connect and read each time out after 30000 ms, so one stalled server blocks a
                // worker for up to about a minute.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                InputStream inputStream = conn.getInputStream();
                OutputStream outputStream = new FileOutputStream(file);
                try {
                    CopyStream(inputStream, outputStream);
                } finally {
                    // The streams are closed even when the copy throws, before the outer catch
                    // deletes the file.
                    outputStream.close();
                    inputStream.close();
                }
                dwb = decodeFile(file);
            } catch (Exception ex) {
                ex.printStackTrace();
                // Deleting the partial download means the next call will not find a half-written
                // file on disk.
                file.delete();
                dwb = null;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        return dwb;
    }

    /**
     * Copy Stream.
     * @param pInputStream InputStream
     * @param pOutStream OutputStream
     */
    public static void CopyStream(InputStream pInputStream, OutputStream pOutStream) throws IOException {
        // Copies in 1024-byte chunks until read returns -1; neither stream is closed here, so the
        // caller owns both.
        byte[] bytes = new byte[1024];
        while (true) {
            int count = pInputStream.read(bytes, 0, 1024);
            if (count == -1) {
                break;
            }
            pOutStream.write(bytes, 0, count);
        }
    }

    /**
     * Decode File.
     * @param pFile File.
     * @return Image's Bitmap.
     */
    private Bitmap decodeFile(File pFile) {
        Bitmap bitmap = null;
        try {
            // A missing file returns null at once, which getDrawable takes as the signal to
            // download.
            if (!pFile.exists()) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 1 decodes at full resolution; any decode failure or exception
            // yields null.
            options.inSampleSize = 1;
            FileInputStream input = new FileInputStream(pFile);
            bitmap = BitmapFactory.decodeStream(input, null, options);
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Check Image View Reused.
     * @param pImageToLoad ImageToLoad.
     * @return is Reused.
     */
    boolean imageViewReused(ImageToLoad pImageToLoad) {
        String tag = (String) pImageToLoad.mImageView.getTag();
        // A null or different tag means the view now belongs to another URL; for example, a row
        // rebound to URL B while URL A loads makes the A task drop its result.
        if (tag == null || !tag.equals(pImageToLoad.mUrl)) {
            return true;
        }
        return false;
    }

    /**
     * Only memory entries are dropped; downloaded files stay on disk.
     */
    public void clearCache() {
        mMemoryCache.clear();
    }

    /**
     * ImageToLoad.
     */
    private class ImageToLoad {
        public String mUrl;
        public ImageView mImageView;
        public int mCleanType;
        public int mDefaultPicId;

        public ImageToLoad(String pUrl, ImageView pImgVi, int pCleanType, int pDefaultPicId) {
            mUrl = pUrl;
            mImageView = pImgVi;
            mCleanType = pCleanType;
            mDefaultPicId = pDefaultPicId;
        }
    }

    /**
     * ImageLoaderRunnable.
     */
    class ImageLoaderRunnalbe implements Runnable {
        ImageToLoad mImageToLoad;

        ImageLoaderRunnalbe(ImageToLoad pImageToLoad) {
            mImageToLoad = pImageToLoad;
        }

        public void run() {
            // Checking first skips disk and network work for views already rebound.
            if (imageViewReused(mImageToLoad)) {
                return;
            }
            Bitmap dwb = getDrawable(mImageToLoad.mUrl, mImageToLoad.mCleanType);
            // The bitmap is cached even if the view was rebound meanwhile, so a later display of
            // this URL gets a memory hit.
            mMemoryCache.put(mImageToLoad.mUrl, dwb);
            if (imageViewReused(mImageToLoad)) {
                return;
            }
            BitmapDisplayer displayer = new BitmapDisplayer(dwb, mImageToLoad);
            // The view's context must be an Activity for this cast to succeed and for the result
            // to reach the UI thread.
            Activity a = (Activity) mImageToLoad.mImageView.getContext();
            a.runOnUiThread(displayer);
        }
    }

    /**
     * BitmapDisplayer.
     */
    class BitmapDisplayer implements Runnable {
        Bitmap mDwb;
        ImageToLoad mImageToLoad;

        public BitmapDisplayer(Bitmap pDwb, ImageToLoad pImageLoad) {
            mDwb = pDwb;
            mImageToLoad = pImageLoad;
        }

        public void run() {
            // The view can be rebound between posting and running, so the tag is checked once more
            // on the UI thread.
            if (imageViewReused(mImageToLoad)) {
                return;
            }
            if (mDwb != null && !mDwb.isRecycled()) {
                mImageToLoad.mImageView.setBackground(null);
                mImageToLoad.mImageView.setImageBitmap(mDwb);
            } else {
                // A failed load replaces the preview with the default picture given by the caller.
                mImageToLoad.mImageView.setBackground(null);
                mImageToLoad.mImageView.setImageResource(mImageToLoad.mDefaultPicId);
            }
        }
    }

    /**
     * Captcha Loader Runnable.
     */
    private class CaptchaLoaderRunnalbe implements Runnable {
        CaptchaToLoad mImageToLoad;

        CaptchaLoaderRunnalbe(CaptchaToLoad imageToLoad) {
            mImageToLoad = imageToLoad;
        }

        public void run() {
            // Unlike image loads, no tag check is made, so the result is always posted to the
            // view.
            Bitmap dwb = getDrawable(mImageToLoad.mUrl, mImageToLoad.mCleanType);
            mMemoryCache.put(mImageToLoad.mUrl, dwb);
            CaptchaDisplayer displayer = new CaptchaDisplayer(dwb, mImageToLoad);
            Activity a = (Activity) mImageToLoad.mImageView.getContext();
            a.runOnUiThread(displayer);
        }
    }

    /**
     * Captcha Loader.
     */
    private class CaptchaToLoad {
        public String mUrl;
        public ImageView mImageView;
        public int mCleanType;

        public CaptchaToLoad(ImageView pImgVi, String pUrl, int pCleanType) {
            mUrl = pUrl;
            mImageView = pImgVi;
            mCleanType = pCleanType;
        }
    }

    /**
     * Captcha Displayer.
     */
    private class CaptchaDisplayer implements Runnable {
        Bitmap mBitmap;
        CaptchaToLoad mImageToLoad;

        public CaptchaDisplayer(Bitmap pBmp, CaptchaToLoad pImageLoad) {
            mBitmap = pBmp;
            mImageToLoad = pImageLoad;
        }

        public void run() {
            // On failure the view keeps whatever image it already showed.
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mImageToLoad.mImageView.setImageBitmap(mBitmap);
            }
        }
    }
}
