/*
 * Displays an image as a square bitmap that is clipped to a circle or a rounded rectangle, or left
 * rectangular, with an optional rim, and can cross-fade from the previous image to a new one.
 * Every setImage* entry point ends in setMeituDrawable, which stores the previous and the new
 * source drawables and calls refreshAvator. refreshAvator queues a job on one background thread
 * shared by all instances. The job reads the view size, builds the shaped drawable through
 * getRefreshDrawable or getSmoothDrawable, and posts it to the main thread, where it is applied
 * only if the new drawable is still current. Shape, rim and resize setters and layout changes
 * re-run refreshAvator, and the shared paints are mutated during each background build.
 */
package com.renvozo.mobile.club.view;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.renvozo.mobile.club.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AvatorView extends ImageView{
	public static final int AVATOR_VIEW_SHAPE_DEFAULT = 1;
	public static final int AVATOR_VIEW_SHAPE_CIRCLE = 2;
	public static final int AVATOR_VIEW_SHAPE_CORNER_RECTANGLE = 3;
	/**
	 * Corner radius in dp; setupMeiTu multiplies it by the display density, so a density of 2
	 * gives an 8 px default radius.
	 */
	public static final int CORNER_DEFAULT = 4;
	public static final int RIM_COLOR_DEFAULT = 0xFFEEEEEE;
	/**
	 * Used as a raw pixel width when the layout gives no rim width; unlike CORNER_DEFAULT it is
	 * not scaled by density.
	 */
	public static final int RIM_SIZE_DEFAULT = 6;
	private boolean mResizeBitmapFlag;
	/**
	 * Previous resize flag, used when rebuilding layer 0 (the outgoing image) of a
	 * TransitionDrawable so that layer is shaped as it was before setResizeBitmapEnable changed
	 * the flag.
	 */
	private boolean mResizeBitmapFlagOld;
	private int mAvatorShape;
	private int mRimColor;
	private int mRimSize;
	private int mRectangleCorner;
	private boolean mShowRim;
	private boolean mSmoothChangeContent;
	private Paint  mRefreshPaint = null;
	private Paint mLinePaintStroke = null;
	private Paint mLinePaintFill = null;
	/**
	 * Static, so refresh jobs from every AvatorView run one at a time in the order they were
	 * submitted.
	 */
	private static ExecutorService sSingleTaskService;
	/**
	 * Whitelist of the values setAvatorShape accepts; layout attributes are not checked against
	 * it.
	 */
	private static final ArrayList<Integer> sShapes = new ArrayList<Integer>();
	private DisplayMetrics mDisplayMetrics;
	private Drawable mDrawableOld;
	/**
	 * Unshaped source drawables as passed in. mDrawableNew also serves as the token that
	 * background results are compared against before being applied.
	 */
	private Drawable mDrawableNew;
	private static final String TAG = AvatorView.class.getSimpleName();
	private static final Paint WHITE_PAINT = new Paint();
	/**
	 * Last id loaded through setImageResource. Every other setter resets it to 0, so the same
	 * resource id loads again after a different image has been shown.
	 */
	private int mResId ;
	private Context mContext;
	static {
		WHITE_PAINT.setColor(Color.WHITE);
		sShapes.add(AVATOR_VIEW_SHAPE_DEFAULT);
		sShapes.add(AVATOR_VIEW_SHAPE_CIRCLE);
		sShapes.add(AVATOR_VIEW_SHAPE_CORNER_RECTANGLE);
		sSingleTaskService=Executors.newSingleThreadExecutor();
	}

	public AvatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupMeiTu(context, attrs, defStyle);
	}

	public AvatorView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AvatorView(Context context) {
		this(context, null);
	}

	/**
	 * Sets defaults first and lets layout attributes override them. The corner attribute is read
	 * with getInteger, so an explicit value is used as raw pixels, while the default is
	 * density-scaled. The rim width is read as a dimension in pixels.
	 */
	protected void setupMeiTu(Context context, AttributeSet attrs, int defStyle){
        mContext= context;
		mDisplayMetrics = mContext.getResources().getDisplayMetrics();
		mRectangleCorner =  (int)(CORNER_DEFAULT*mDisplayMetrics.density);
		mShowRim = true;
		mSmoothChangeContent = false;
		mResizeBitmapFlag = true;

		TypedArray array = mContext.obtainStyledAttributes(attrs,
				R.styleable.AvatarView, 0, 0);
		try{
			mAvatorShape = array.getInteger(R.styleable.AvatarView_avatar_view_shape, AVATOR_VIEW_SHAPE_DEFAULT);
			mRectangleCorner = array.getInteger(R.styleable.AvatarView_avatar_view_corner_degree, mRectangleCorner);
			mShowRim = array.getBoolean(R.styleable.AvatarView_avatar_view_rim_visible, mShowRim);
			mRimColor = array.getColor(R.styleable.AvatarView_avatar_view_rim_color, RIM_COLOR_DEFAULT);
			mRimSize = array.getDimensionPixelSize(R.styleable.AvatarView_avatar_view_rim_width, RIM_SIZE_DEFAULT);
			mResizeBitmapFlag = array.getBoolean(R.styleable.AvatarView_avatar_view_bmp_resize_enable, mResizeBitmapFlag);
			// Both flags start equal, so the first transition shapes its old and new layers the
			// same way.
			mResizeBitmapFlagOld = mResizeBitmapFlag;
		}finally{
			array.recycle();
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		if(mDrawableNew != null){
			int w_mode = MeasureSpec.getMode(widthMeasureSpec);
			int h_mode = MeasureSpec.getMode(heightMeasureSpec);

			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = MeasureSpec.getSize(heightMeasureSpec);

			int widthSize;
			int heightSize;

			if (w_mode == MeasureSpec.UNSPECIFIED) {
				widthSize = mDrawableNew.getIntrinsicWidth();
			} else {
				widthSize = w;
			}

			if (h_mode == MeasureSpec.UNSPECIFIED) {
				heightSize = mDrawableNew.getIntrinsicHeight();
			} else {
				heightSize = h;
			}

			widthSize = Math.max(widthSize, 0);
			heightSize = Math.max(heightSize, 0);
			setMeasuredDimension(widthSize, heightSize);
		}else{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) { 
		super.onLayout(changed, left, top, right, bottom);
		if(changed){
			refreshAvator(false);
		}
    } 

	@Override
	public boolean onTouchEvent(MotionEvent event){
		boolean lRst = super.onTouchEvent(event);
		if(lRst){
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				setColorFilter(0xB2FFFFFF);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				clearColorFilter();
				break;
			}
		}
		return lRst;
	}

	@Override
	public void setImageDrawable(Drawable drawable){
		mResId = 0;
		// A null drawable clears the image immediately instead of queuing a refresh.
		setMeituDrawable(drawable);
	}

	@Override
	public void setImageResource(int resId) {
		// Skips the reload when the same resource id is set twice in a row.
		if(resId != mResId) {
			mResId = resId;
			Drawable d = getResources().getDrawable(resId);
			setMeituDrawable(d);
		}
	}

	@Override
	public void setImageURI(Uri uri){
		mResId = 0;
		if(uri != null){
			String scheme = uri.getScheme();
			Drawable drawable = null;
			if ("android.resource".equals(scheme)) {
				try{
					drawable = getResourceId(uri);
				}catch(Exception e){
					e.printStackTrace();
				}
			}else if (ContentResolver.SCHEME_CONTENT.equals(scheme)
					|| ContentResolver.SCHEME_FILE.equals(scheme)) {
				try{
					InputStream stream = mContext.getContentResolver().openInputStream(uri);
					drawable = Drawable.createFromStream(stream, null);
					stream.close();
				}catch(Exception e){
					e.printStackTrace();
				}
			}else{
				drawable=Drawable.createFromPath(uri.toString());
			}
			setMeituDrawable(drawable);
		}else{
			super.setImageURI(uri);
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		mResId = 0;
		// Even a null bitmap yields a non-null BitmapDrawable here, so it takes the shaping path
		// rather than the clearing branch.
		setMeituDrawable(new BitmapDrawable(getContext().getResources(), bm));
	}

	/**
	 * Accepts package/id or package/type/name paths. For example, a path of drawable/icon becomes
	 * getIdentifier("icon", "drawable", package). A missing authority, an unknown package, a
	 * non-numeric single segment, more than two segments or an id of 0 all throw
	 * FileNotFoundException.
	 */
	public Drawable getResourceId(Uri uri) throws FileNotFoundException {
		String authority = uri.getAuthority();
		if (TextUtils.isEmpty(authority)) {
			throw new FileNotFoundException("No authority: " + uri);
		} else {
			Resources res;
			try {
				res = mContext.getPackageManager().getResourcesForApplication(authority);
			} catch (PackageManager.NameNotFoundException e) {
				throw new FileNotFoundException("No package found for authority: " + uri);
			}
			List<String> path = uri.getPathSegments();
			if (path == null) {
				throw new FileNotFoundException("No path: " + uri);
			} else {
				int id = 0;
				int len = path.size();
				if (len == 1) {
					try {
						id = Integer.parseInt(path.get(0));
					} catch (NumberFormatException e) {
						throw new FileNotFoundException("Single path segment is not a resource ID: " + uri);
					}
				} else {
					if (len != 2) {
						throw new FileNotFoundException("More than two path segments: " + uri);
					}

					id = res.getIdentifier(path.get(1), path.get(0), authority);
				}

				if (id == 0) {
					throw new FileNotFoundException("No resource found for: " + uri);
				}
				return res.getDrawable(id);
			}
		}
	}

	private void setMeituDrawable(Drawable drawable){
		if(drawable != null){
			// Setting the same instance again does nothing, so no duplicate refresh is queued.
			if(drawable != mDrawableNew){
				// The previous new drawable becomes the old one, which a smooth change fades from.
				mDrawableOld = mDrawableNew;
				mDrawableNew = drawable;
				refreshAvator(true);
			}
		}else{
			// Clearing mDrawableNew also makes any queued job fail its identity check, so a stale
			// image is not re-applied after the clear.
			mDrawableOld = null;
			mDrawableNew = null;
			super.setImageDrawable(null);
		}
	}

	/**
	 * The old and new pair is captured at call time, but the view size is read later, when the job
	 * runs on the background thread. A zero size makes the job do nothing. Only setMeituDrawable
	 * passes external as true, so property setters and layout never cross-fade.
	 */
	private void refreshAvator(final boolean external){
		if(mDrawableNew != null){
			final Drawable drawableNew = mDrawableNew;
			final Drawable drawableOld = mDrawableOld;
			sSingleTaskService.execute(new Runnable(){
				@Override
				public void run(){
					int width = getWidth();
					int height = getHeight();
					if(width > 0 && height > 0){
						Drawable drawableRefresh;
						//如果是设置新图片，而且是通过开关打开的平滑过度设置。
						if(external && mSmoothChangeContent && (!(drawableNew instanceof TransitionDrawable)) && (drawableOld != null) && (drawableNew != null) && (drawableOld != drawableNew)){
							Drawable smmoothDrawable = drawableNew;
							// When the old source is itself a TransitionDrawable, its layer 1 (the
							// image it fades to) is used as the fade start, with layer 0 as a
							// fallback.
							if(drawableOld instanceof TransitionDrawable){
								TransitionDrawable  translateDrawable = (TransitionDrawable) drawableOld;
								Drawable oldDrawable =  translateDrawable.getDrawable(1);
								if(oldDrawable == null){
									oldDrawable =  translateDrawable.getDrawable(0);
								}
								if(oldDrawable != null){
									smmoothDrawable = getSmoothDrawable(AvatorView.this,drawableNew, oldDrawable);
								}
							}else{
								smmoothDrawable = getSmoothDrawable(AvatorView.this,drawableNew, drawableOld);
							}
							drawableRefresh = smmoothDrawable;
						}else{
							drawableRefresh = getRefreshDrawable(AvatorView.this, drawableNew);
						}

						Context context = getContext();
						final Drawable drawableRst = drawableRefresh;

						// An Activity context posts through runOnUiThread; any other context posts
						// through a Handler on its main looper.
						if (context != null && drawableRst != null) {
							if(context instanceof Activity){
								((Activity)context).runOnUiThread(new Runnable(){
									@Override
									public void run() {
										// AvatorView.super bypasses this class's setImageDrawable,
										// so mResId and mDrawableNew stay untouched and no further
										// refresh is queued. The identity check drops results for
										// a drawable that was replaced while the job ran.
										if(drawableNew == mDrawableNew)
											AvatorView.super.setImageDrawable(drawableRst);
									}
								});
							}else{
								Handler handler = new Handler(context.getMainLooper());
								handler.post(new Runnable(){
									@Override
									public void run() {
										if(drawableNew == mDrawableNew)
											AvatorView.super.setImageDrawable(drawableRst);
									}
								});
							}
						}
					}
				}
			});
		}
	}

	public void setAvatorShape(int shape){
		// Values outside sShapes are ignored without any error.
		if(sShapes.contains(shape)){
			if(mAvatorShape != shape){
				mAvatorShape = shape;
				refreshAvator(false);
			}
		}
	}

	/**
	 * This and the following setters re-shape only when the value actually changes, because each
	 * refresh rebuilds the bitmaps on the background thread.
	 */
	public void setRimColor(int color){
		if(mRimColor != color){
			mRimColor = color;
			refreshAvator(false);
		}
	}

	public void setRimWidth(int width){
		if(mRimSize != width){
			mRimSize = width;
			refreshAvator(false);
		}
	}

	public void setRectCorner(int corner){
		if(mRectangleCorner != corner){
			mRectangleCorner = corner;
			refreshAvator(false);
		}
	}

	public void setRimVisible(boolean visible){
		if(mShowRim != visible){
			mShowRim = visible;
			refreshAvator(false);
		}
	}

	/**
	 * Only stored; it takes effect on the next new image and triggers no refresh itself.
	 */
	public void setSmoothChangeAvator(boolean flag){
		mSmoothChangeContent = flag;
	}

	public void setResizeBitmapEnable(boolean flag){
		if(mResizeBitmapFlag != flag){
			// The old value is kept for the outgoing layer of a later TransitionDrawable (see
			// mResizeBitmapFlagOld).
			mResizeBitmapFlagOld = mResizeBitmapFlag;
			mResizeBitmapFlag = flag;
			refreshAvator(false);
		}
	}

	public int getAvatorShape(){
		return mAvatorShape;
	}

	public int getRimColor(){
		return mRimColor;
	}

	public int getRimWidth(){
		return mRimSize;
	}

	public int getRectCorner(){
		return mRectangleCorner;
	}

	public boolean getRimVisible(){
		return mShowRim;
	}

	public boolean getSmoothChangeAvator(){
		return mSmoothChangeContent;
	}

	/**
	 * One paint per view, shared by the shape builders. Each builder first draws an opaque mask
	 * shape with it, then switches it to SRC_IN for the image and back to null. The reset is
	 * required because the next mask must be drawn in the normal mode. Only the mask's alpha
	 * matters to SRC_IN, so this colour never shows.
	 */
	private Paint getRefreshPaint(){
		if(mRefreshPaint == null){
			mRefreshPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
			mRefreshPaint.setColor(0xFF0000FF);
		}
		return mRefreshPaint;
	}

	/**
	 * Colour and width are reapplied on every call because setRimColor and setRimWidth can change
	 * them at any time.
	 */
	private Paint getLinePaintStoke(){
		if(mLinePaintStroke == null){
			mLinePaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
			mLinePaintStroke.setStyle(Paint.Style.STROKE);
		}
		mLinePaintStroke.setColor(mRimColor);
		mLinePaintStroke.setStrokeWidth(mRimSize);
		return mLinePaintStroke;
	}

	private Paint getLinePaintFill(){
		if(mLinePaintFill == null){
			mLinePaintFill = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		}
		mLinePaintFill.setColor(mRimColor);
		return mLinePaintFill;
	}

	/**
	 * Dispatches on the drawable type. A BitmapDrawable is shaped directly, and any other drawable
	 * is first rasterized at the view size. A TransitionDrawable has both layers converted and
	 * shaped and written back into the same instance, layer 0 with the old resize flag and layer 1
	 * with the current one. A shape value outside the three constants leaves a plain drawable
	 * unshaped.
	 */
	private static Drawable getRefreshDrawable(AvatorView avatorView, Drawable drawable){
		Drawable drawableRefresh = drawable;
		if(drawable != null){
			Resources res = avatorView.getResources();
			if(drawable instanceof BitmapDrawable){
				if(avatorView.mAvatorShape == AVATOR_VIEW_SHAPE_CIRCLE){
					drawableRefresh = new BitmapDrawable(res, getCircleBitmap(drawable, avatorView, avatorView.mResizeBitmapFlag));
				}else if(avatorView.mAvatorShape == AVATOR_VIEW_SHAPE_CORNER_RECTANGLE){
					drawableRefresh = new BitmapDrawable(res, getCornerRectangleBitmap(drawable, avatorView, avatorView.mResizeBitmapFlag));
				}else if(avatorView.mAvatorShape == AVATOR_VIEW_SHAPE_DEFAULT){
					drawableRefresh = new BitmapDrawable(res, getDefaultShapeBitmap(drawable, avatorView,avatorView.mResizeBitmapFlag));
				}
			}else if(drawable instanceof TransitionDrawable){
				Drawable convertDrawalbe[] = new Drawable[2];
				TransitionDrawable  transDable = (TransitionDrawable) drawable;
				convertDrawalbe[0] = transDable.getDrawable(0);
				convertDrawalbe[1] = transDable.getDrawable(1);

				if(!(convertDrawalbe[0] instanceof BitmapDrawable))
					convertDrawalbe[0] = covertDrawableToBitmapDrawable(avatorView, convertDrawalbe[0], res);
				if(!(convertDrawalbe[1] instanceof BitmapDrawable))
					convertDrawalbe[1] = covertDrawableToBitmapDrawable(avatorView, convertDrawalbe[1], res);
				// If either layer is null, the transition is returned unchanged.
				if(convertDrawalbe[0] == null || convertDrawalbe[1] == null){
					return drawableRefresh;
				}
				if(avatorView.mAvatorShape == AVATOR_VIEW_SHAPE_CIRCLE){
					convertDrawalbe[0] = new BitmapDrawable(res, getCircleBitmap( convertDrawalbe[0], avatorView,avatorView.mResizeBitmapFlagOld));
					convertDrawalbe[1] = new BitmapDrawable(res, getCircleBitmap( convertDrawalbe[1], avatorView,avatorView.mResizeBitmapFlag));
				}else if(avatorView.mAvatorShape == AVATOR_VIEW_SHAPE_CORNER_RECTANGLE){
					convertDrawalbe[0] = new BitmapDrawable(res, getCornerRectangleBitmap(convertDrawalbe[0], avatorView, avatorView.mResizeBitmapFlagOld));
					convertDrawalbe[1] = new BitmapDrawable(res, getCornerRectangleBitmap(convertDrawalbe[1], avatorView, avatorView.mResizeBitmapFlag));
				}else if(avatorView.mAvatorShape == AVATOR_VIEW_SHAPE_DEFAULT){
					convertDrawalbe[0] = new BitmapDrawable(res, getDefaultShapeBitmap(convertDrawalbe[0], avatorView, avatorView.mResizeBitmapFlagOld));
					convertDrawalbe[1] = new BitmapDrawable(res, getDefaultShapeBitmap(convertDrawalbe[1], avatorView, avatorView.mResizeBitmapFlag));
				}
				int lid = transDable.getId(0);
				transDable.setDrawableByLayerId(lid, convertDrawalbe[0]);
				lid = transDable.getId(1);
				transDable.setDrawableByLayerId(lid, convertDrawalbe[1]);
				drawableRefresh = transDable;
			}else{
				BitmapDrawable convertDrawalbe = covertDrawableToBitmapDrawable(avatorView, drawable, res);
				if(avatorView.mAvatorShape == AVATOR_VIEW_SHAPE_CIRCLE){
					drawableRefresh = new BitmapDrawable(res, getCircleBitmap( convertDrawalbe, avatorView,avatorView.mResizeBitmapFlag));
				}else if(avatorView.mAvatorShape == AVATOR_VIEW_SHAPE_CORNER_RECTANGLE){
					drawableRefresh = new BitmapDrawable(res, getCornerRectangleBitmap(convertDrawalbe, avatorView, avatorView.mResizeBitmapFlag));
				}else if(avatorView.mAvatorShape == AVATOR_VIEW_SHAPE_DEFAULT){
					drawableRefresh = new BitmapDrawable(res, getDefaultShapeBitmap(convertDrawalbe, avatorView, avatorView.mResizeBitmapFlag));
				}
			}
		}
		return drawableRefresh;
	}

	/**
	 * Only BitmapDrawable is accepted; other drawables must go through
	 * covertDrawableToBitmapDrawable first, or UnsupportedException is thrown.
	 */
	private static Bitmap getCircleBitmap(Drawable src,AvatorView avatorView, boolean resizeFlag){
		if (src instanceof BitmapDrawable) {
			Bitmap source = ((BitmapDrawable) src).getBitmap();
			return getCircleBitmap(source,avatorView, resizeFlag);
		} else {
			throw new UnsupportedException("Unsupported");
		}
	}

	/**
	 * The output is a square with side min(view width, view height). With resizeFlag set, src is
	 * replaced by a scaled copy, and the finally block recycles that copy, not the caller's
	 * bitmap. If the view size is 0, the resize returns null and so does this method.
	 */
	private static Bitmap getCircleBitmap(Bitmap src, AvatorView avatorView, boolean resizeFlag){
		Bitmap target = null;
		if(src == null){
			if (resizeFlag && src != null) {
				src.recycle();
			}
			return target;
		}

		try{
			int widthBase = avatorView.getWidth();
			int heightBase = avatorView.getHeight();
			int sizeBase = Math.min(widthBase, heightBase);
			if (resizeFlag) {
				src = resizeBitmapToView(avatorView, src, sizeBase, sizeBase);
			}
			if(src == null){
				return target;
			}
			int widthSrc = src.getWidth();
			int heightSrc = src.getHeight();
			// Example: a 200x300 view gives sizeBase 200 and radius 100. A 400x500 source resized
			// to 200x250 is drawn at (0, -25), so 25 px are cut from the top and from the bottom.
			int radius = sizeBase / 2;
			target = Bitmap.createBitmap(sizeBase, sizeBase, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(target);
			canvas.drawCircle(radius, radius, radius, avatorView.getRefreshPaint());
			avatorView.getRefreshPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(src, (sizeBase - widthSrc) / 2, (sizeBase - heightSrc) / 2, avatorView.getRefreshPaint());
			if(avatorView.mShowRim&& avatorView.mRimSize>0){
				// The stroke is centred on radius minus half the rim, so its outer edge meets the
				// bitmap edge. A 6 px rim draws a circle of radius 97 whose stroke spans 94 to
				// 100.
				canvas.drawCircle(radius, radius, radius-avatorView.mRimSize/2, avatorView.getLinePaintStoke());
			}
			avatorView.getRefreshPaint().setXfermode(null);
			return target;
		}finally {
			if (resizeFlag && src != null) {
				src.recycle();
			}
		}
	}

	private static Bitmap getCornerRectangleBitmap(Drawable src,AvatorView avatorView, boolean resizeFlag){
		if(src instanceof BitmapDrawable){
			Bitmap source = ((BitmapDrawable) src).getBitmap();
			return getCornerRectangleBitmap(source, avatorView, resizeFlag);
		}else{
			throw new UnsupportedException("Unsupported");
		}
	}

	/**
	 * With a rim, the whole square is filled with the rim colour as a rounded rectangle. The image
	 * is then masked into an inner square inset by the rim on each side and pasted at (rim, rim).
	 * Without a rim, the rounded mask covers the whole square.
	 */
	private static Bitmap getCornerRectangleBitmap(Bitmap src, AvatorView avatorView, boolean resizeFlag){
		Bitmap target = null;
		if(src == null){
			if (resizeFlag && src != null) {
				src.recycle();
			}
			return target;
		}

		try{
			int widthBase = avatorView.getWidth();
			int heightBase = avatorView.getHeight();
			int sizeBase = Math.min(widthBase, heightBase);

			if(avatorView.mShowRim&& avatorView.mRimSize>0){
				if (resizeFlag) {
					src = resizeBitmapToView(avatorView, src, sizeBase,sizeBase);
				}
				if(src == null){
					return target;
				}
				int widthSrc = src.getWidth();
				int heightSrc = src.getHeight();
				int dimenBg = sizeBase;
				target = Bitmap.createBitmap(dimenBg, dimenBg, Bitmap.Config.ARGB_8888);
				Canvas canvasBg = new Canvas(target);
				RectF rectF = new RectF();
				rectF.left = canvasBg.getClipBounds().left;
				rectF.top = canvasBg.getClipBounds().top;
				rectF.right = canvasBg.getClipBounds().right;
				rectF.bottom = canvasBg.getClipBounds().bottom;
				canvasBg.drawRoundRect(rectF,avatorView.mRectangleCorner,avatorView.mRectangleCorner,avatorView.getLinePaintFill());
				// Example: sizeBase 200 and rim 6 give a 188 px content square at (6, 6). The
				// image, resized to 200, is centred there and loses 6 px per side. If the rim is
				// too wide for any content to remain, only the rim block is produced.
				int dimenContent = sizeBase-avatorView.mRimSize*2;
				if(dimenContent>0){
					Bitmap contentTarget = Bitmap.createBitmap(dimenContent, dimenContent,Bitmap.Config.ARGB_8888);
					Canvas canvasContent = new Canvas(contentTarget);
					rectF = new RectF(canvasContent.getClipBounds());
					// The inner mask uses the same corner radius as the outer rim shape.
					canvasContent.drawRoundRect(rectF,avatorView.mRectangleCorner,avatorView.mRectangleCorner,avatorView.getRefreshPaint());
					avatorView.getRefreshPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					canvasContent.drawBitmap(src,
							(canvasContent.getClipBounds().width()-widthSrc)/2,
							(canvasContent.getClipBounds().height()-heightSrc)/2,
							avatorView.getRefreshPaint());
					avatorView.getRefreshPaint().setXfermode(null);
					canvasBg.drawBitmap(contentTarget,
							avatorView.mRimSize,
							avatorView.mRimSize,
							avatorView.getRefreshPaint());
				}

			}else{
				if (resizeFlag) {
					src = resizeBitmapToView(avatorView, src, sizeBase,sizeBase);
				}
				if(src == null){
					return null;
				}
				int widthSrc = src.getWidth();
				int heightSrc = src.getHeight();
				int dimenContent = sizeBase;
				target = Bitmap.createBitmap(dimenContent, dimenContent,Bitmap.Config.ARGB_8888);
				Canvas canvasContent = new Canvas(target);
				RectF rectF = new RectF(canvasContent.getClipBounds());
				canvasContent.drawRoundRect(rectF,avatorView.mRectangleCorner,avatorView.mRectangleCorner,avatorView.getRefreshPaint());
				avatorView.getRefreshPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvasContent.drawBitmap(src,
						(canvasContent.getClipBounds().width()-widthSrc)/2,
						(canvasContent.getClipBounds().height()-heightSrc)/2,
						avatorView.getRefreshPaint());
				avatorView.getRefreshPaint().setXfermode(null);
			}
		}finally {
			if (resizeFlag && src != null) {
				src.recycle();
			}
		}
		return target;
	}

	private static Bitmap getDefaultShapeBitmap(Drawable src,AvatorView avatorView, boolean resizeFlag){
		if(src instanceof BitmapDrawable){
			Bitmap source = ((BitmapDrawable) src).getBitmap();
			return getDefaultShapeBitmap(source, avatorView, resizeFlag);
		}else{
			throw new UnsupportedException("Unsupported");
		}
	}

	/**
	 * The image is drawn at (0, 0), not centred, so a resized non-square image is cut on the right
	 * or bottom edge.
	 */
	private static Bitmap getDefaultShapeBitmap(Bitmap src, AvatorView avatorView, boolean resizeFlag){
		Bitmap result = null;
		if(src == null){
			if (resizeFlag && src != null) {
				src.recycle();
			}
			return result;
		}
		try{
			int widthBase = avatorView.getWidth();
			int heightBase = avatorView.getHeight();
			int sizeBase = Math.min(widthBase, heightBase);
			if (resizeFlag) {
				src = resizeBitmapToView(avatorView, src, sizeBase, sizeBase);
			}
			if(src == null){
				return result;
			}
			result = Bitmap.createBitmap(sizeBase, sizeBase, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			avatorView.getRefreshPaint().setXfermode(null);
			canvas.drawBitmap(src, 0, 0, avatorView.getRefreshPaint());
			if(avatorView.mShowRim&& avatorView.mRimSize>0){
				RectF rectF = new RectF();
				// The rectangle is inset by half the stroke so the whole rim stays inside the
				// bitmap; a 6 px rim is inset by 3 and covers pixels 0 to 6.
				rectF.left = canvas.getClipBounds().left+avatorView.mRimSize/2;
				rectF.top = canvas.getClipBounds().top+avatorView.mRimSize/2;
				rectF.right = canvas.getClipBounds().right-avatorView.mRimSize/2;
				rectF.bottom = canvas.getClipBounds().bottom-avatorView.mRimSize/2;
				canvas.drawRect(rectF, avatorView.getLinePaintStoke());
			}
		}finally {
			if (resizeFlag && src != null) {
				src.recycle();
			}
		}
		return result;
	}

	/**
	 * Returns null when the smaller dimension is 0 or less; callers pass the same square size for
	 * both arguments.
	 */
	private static Bitmap resizeBitmapToView(AvatorView avatorView, Bitmap src, int viewWidth, int viewHeight){
		int diameter = Math.min(viewWidth, viewHeight);
		if (diameter <= 0)
			return null;

		return getRatioScaleBitmap(avatorView, src, diameter);
	}

	private static Bitmap getNormalizedBitmap(Bitmap original, int dimension, boolean forceSquare){
		boolean hasAlpha = original.hasAlpha();

		// Crop bitmap so that we only get the square we need
		int width = original.getWidth();
		int height = original.getHeight();

		int left = 0;
		int top = 0;

		if (forceSquare && width != height) {
			// Image cropping is not square, take the shortest dimension and
			// crop out from the center
			int size;
			if (height > width) {
				size = width;
				top = (height - size) / 2;
				height = size;
			} else {
				size = height;
				left = (width - size) / 2;
				width = size;
			}
		}

		// Scale down
		float factor = Math.max(width, height);
		float scale = Math.min(1.0f, (float) dimension / factor);

		if (scale < 1.0f || left != 0 || top != 0 || hasAlpha) {
			int newWidth = (int) (width * scale);
			int newHeight = (int) (height * scale);

			Bitmap b2 = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b2);

			// Draw with anti-aliasing and bitmap filtering
			c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

			if (hasAlpha) {
				c.drawRect(0, 0, b2.getWidth(), b2.getHeight(), WHITE_PAINT);
			}
			Rect src = new Rect(left, top, left + width, top + height);
			RectF dst = new RectF(0, 0, b2.getWidth(), b2.getHeight());
			Paint p = new Paint();
			p.setAntiAlias(true);
			p.setFilterBitmap(true);
			p.setDither(true);
			c.drawBitmap(original, src, dst, p);

			original = b2;
		}
		return original;
	}

	private static Bitmap getMartixScaleBitmap(Bitmap oldBitmap, int size) {
		Matrix matrix = new Matrix();
		float width0 = oldBitmap.getWidth();
		float height0 = oldBitmap.getHeight();
		float scaleWidth = size / width0;
		float scaleHeight = size / height0;
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap newBitmap = Bitmap.createBitmap(oldBitmap, 0, 0,
				oldBitmap.getWidth(), oldBitmap.getHeight(), matrix, true);

		return newBitmap;
	}

	private static Bitmap getCanvasScaleBitmap(Bitmap oldBitmap, int size) {
		float width0 = oldBitmap.getWidth();
		float height0 = oldBitmap.getHeight();
		float scaleWidth = width0 / size;
		float scaleHeight = height0 / size;

		Bitmap rst = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(rst);
		canvas.scale(scaleWidth, scaleHeight, canvas.getWidth() / 2,
				canvas.getHeight() / 2);
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setFilterBitmap(true);
		p.setDither(true);
		canvas.drawBitmap(oldBitmap, null, new Rect(0, 0, canvas.getWidth(),
				canvas.getHeight()), p);

		return rst;
	}

	private static Bitmap getRatioScaleBitmap(AvatorView avatorView, Bitmap src, int size) {
		Bitmap result = null;
		int bmpWidth = src.getWidth();
		int bmpHeight = src.getHeight();
		int scaleBound = Math.min(bmpWidth, bmpHeight);
		// Scales so the shorter side equals size while keeping the aspect ratio. For example,
		// 400x600 at size 200 gives scale 0.5 and a 200x300 result. A 333x500 source gives scale
		// about 0.6006 and 200x300, because of int truncation.
		float scale = (float) size / scaleBound;
		int newWidth = (int) (bmpWidth * scale);
		int newHeight = (int) (bmpHeight * scale);
		Bitmap bitmap = Bitmap.createScaledBitmap(src, newWidth, newHeight, true);
		ByteArrayOutputStream baos = null;
		ByteArrayInputStream bais = null;
		try {
			baos = new ByteArrayOutputStream();
			// The PNG encode and decode produces a new bitmap that does not share the source's
			// pixels, which lets the shape builders recycle the result without touching the
			// caller's bitmap. Any exception is logged and yields null.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			bais = new ByteArrayInputStream(baos.toByteArray());
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.outHeight = size;
			options.outWidth = size;
			options.inPurgeable = true;
			baos.flush();
			result = BitmapFactory.decodeStream(bais, null, options);
		} catch (Exception e) {
			Log.d(TAG, "[getRatioScaleBitmap] Exception.message="+e.getMessage());
		} finally {
			if (bais != null) {
				try {
					bais.close();
				} catch (Exception e) {
					Log.d(TAG, "[getRatioScaleBitmap] Exception2.message="+e.getMessage());
				}
			}
			// createScaledBitmap returns the source itself when no scaling is needed
			if (bitmap != null && scale != 1f) {
				bitmap.recycle();
			}
		}
		return result;
	}

	/**
	 * Both layers are shaped with the current settings, and the 200 ms fade is started before the
	 * result is attached to the view.
	 */
	private static Drawable getSmoothDrawable(AvatorView avatorView,Drawable newContent, Drawable oldContent){
		Drawable [] layers = new Drawable[2];
		layers[0] = getRefreshDrawable(avatorView,oldContent);
		layers[1] = getRefreshDrawable(avatorView, newContent);
		TransitionDrawable transDable = new TransitionDrawable(layers);
		transDable.startTransition(200);
		return transDable;
	}

	/**
	 * Rasterizes at the full view size, not a square; the shape builders later centre and crop the
	 * result. The source's bounds are restored after drawing so its own layout is unchanged. The
	 * view size must be positive for createBitmap, which refreshAvator checks before any build. A
	 * null source returns null.
	 */
	private static BitmapDrawable covertDrawableToBitmapDrawable(AvatorView avatorView,
			Drawable src, Resources res){
		BitmapDrawable drawable = null;
		if(src == null){
			return drawable;
		}else{
			int width = avatorView.getWidth();
			int height = avatorView.getHeight();
			Bitmap drawableBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(drawableBitmap);
			Rect rectOld = src.getBounds();
			src.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			src.draw(canvas);
			src.setBounds(rectOld);
			drawable = new BitmapDrawable(res, drawableBitmap);
		}
		return drawable;
	}
	/**
	 * Unchecked, so the shape builders can throw it without declaring it; it propagates out of the
	 * background job.
	 */
	static class UnsupportedException extends RuntimeException{

		private static final long serialVersionUID = 1L;

		public UnsupportedException(String aStr) {
			super(aStr);
		}
	}
	public void log( Object msg){
		// Concatenating with the empty string turns a null msg into the text "null".
		Log.v(TAG, "" + msg);
	}
}
