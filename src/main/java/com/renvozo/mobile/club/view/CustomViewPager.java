/*
 * A ViewPager that takes every touch for itself, reports a tap to a listener, and can slide itself
 * toward the next page on a timer. onTouchEvent records the down point, clears the tap flag once
 * the finger moves more than 3 pixels on either axis, and fires onSingleTouch on release if the
 * flag is still set. The Handler runs a loop of three messages. START begins a fake drag, REFRESH
 * moves the pages in 2% steps, and END finishes the drag and schedules the next START 3000 ms
 * later.
 */
package com.renvozo.mobile.club.view;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

    // Progress message ID
    private static final int FAKE_DRAG_START = 11;
    private static final int FAKE_DRAG_REFRESH = 22;
    private static final int FAKE_DRAG_END = 33;

    private PointF mDownPoint = new PointF();
    private PointF mCurrentPoint = new PointF();
    // Moving more than 3 pixels away from the ACTION_DOWN point
    // means the touch is no longer considered a click event
    private static final int CLICK_PIXEL_RANGE = 3;

    /**
     * Percent of the page width covered by the current fake drag, 0 to 100 in steps of 2.
     */
    private int mFakeProgress = 0;
    private int mMaxOffset = 0;
    /**
     * Pixel offset already applied in this fake drag, so each step moves only by the difference.
     */
    private int mCurrentOffset = 0;
    private boolean mIsDetachFromWindow = false;

    private OnViewPagerSingleTouchListener mOnSingleTouchListener;

    private boolean mIsClickEvent = true;

    public CustomViewPager(Context pContext) {
        super(pContext);
    }

    public CustomViewPager(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent pEvent) {
        // Intercepting every event sends all touches to this pager's onTouchEvent, so child views
        // never receive them.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent pEvent) {
        mCurrentPoint.x = pEvent.getX();
        mCurrentPoint.y = pEvent.getY();

        if (pEvent.getAction() == MotionEvent.ACTION_DOWN) {
            mIsClickEvent = true;
            mDownPoint.x = pEvent.getX();
            mDownPoint.y = pEvent.getY();
            // Stops parent containers from taking over the gesture, which keeps the swipe and tap
            // detection here.
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        if (pEvent.getAction() == MotionEvent.ACTION_MOVE) {
            if (Math.abs(mDownPoint.x - mCurrentPoint.x) > CLICK_PIXEL_RANGE || Math.abs(mDownPoint.y - mCurrentPoint.y) > CLICK_PIXEL_RANGE) {
                mIsClickEvent = false;
            }
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        if (pEvent.getAction() == MotionEvent.ACTION_UP) {
            if (mIsClickEvent) {
                onSingleTouch();
            }
        }
        return super.onTouchEvent(pEvent);
    }

    @Override
    protected void onAttachedToWindow() {
        mIsDetachFromWindow = false;
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        mIsDetachFromWindow = true;
        super.onDetachedFromWindow();
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case FAKE_DRAG_START:
                beginFakeDrag();
                // The page width is the full travel distance, so progress 100 equals one page.
                mMaxOffset = getWidth();
                // Removing pending REFRESH messages before sending keeps only one refresh chain
                // running.
                mHandler.removeMessages(FAKE_DRAG_REFRESH);
                mHandler.sendEmptyMessageDelayed(FAKE_DRAG_REFRESH, 50);
                break;
            case FAKE_DRAG_REFRESH:
                mFakeProgress += 2;
                // Stops when a fake drag is not active, for example when beginFakeDrag failed
                // during a user drag, when progress passes 100, or when there is only one child.
                if (isFakeDragging() && mFakeProgress <= 100 && getChildCount() > 1) {

                    // With width 1080, progress 2 gives offset (int) 21.6 = 21 and diff -21;
                    // progress 4 gives 43 and diff -22. The negative value moves the content
                    // toward the next page.
                    int offset = (int) ((mMaxOffset / 100.0) * mFakeProgress);
                    int diff = (offset - mCurrentOffset) * -1;
                    fakeDragBy(diff);
                    mCurrentOffset = offset;

                    mHandler.removeMessages(FAKE_DRAG_REFRESH);
                    mHandler.sendEmptyMessageDelayed(FAKE_DRAG_REFRESH, 15);
                } else {
                    mHandler.removeMessages(FAKE_DRAG_END);
                    mHandler.sendEmptyMessageDelayed(FAKE_DRAG_END, 15);
                }
                break;
            case FAKE_DRAG_END:
                // endFakeDrag is skipped when the view is detached or no fake drag is active, but
                // the counters are still reset and the next cycle is still scheduled.
                if (isFakeDragging() && !mIsDetachFromWindow && getChildCount() > 1) {
                    endFakeDrag();
                }
                mCurrentOffset = 0;
                mFakeProgress = 0;
                mHandler.removeMessages(FAKE_DRAG_START);
                // The 3000 ms delay is the pause between automatic page turns.
                mHandler.sendEmptyMessageDelayed(FAKE_DRAG_START, 3000);
                break;
            default:
                break;
            }
        }
    };

    public void onSingleTouch() {
        if (mOnSingleTouchListener != null) {
            mOnSingleTouchListener.onSingleTouch();
        }
    }

    /**
     * The listener may be null; onSingleTouch checks for that before calling.
     */
    public void setOnSingerTouchListener(OnViewPagerSingleTouchListener pListener) {
        mOnSingleTouchListener = pListener;
    }

    public interface OnViewPagerSingleTouchListener {
        void onSingleTouch();
    }

}
