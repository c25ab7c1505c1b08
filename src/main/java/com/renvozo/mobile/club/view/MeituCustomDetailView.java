/*
 * Draws a two-label bar: the first text at the left edge, the second at the right edge, a circle
 * beside each, and a thick line joining the circles, all centered vertically. Size comes from
 * onLayout and text from the two setters; nothing is drawn until both texts are non-null. Circle
 * radius and gap come from dimension resources.
 */
package com.renvozo.mobile.club.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.renvozo.mobile.club.R;

public class MeituCustomDetailView extends View {
	private Paint paint = new Paint();

	// 控件的宽高，在onLayout中获取
	private int mHeight;
	private int mWidth;
	private String mFirstText, mSecondText;
	/**
	 * radius is the circle radius and radiusMagin is the gap between a text and its circle, both
	 * in pixels.
	 */
	private int radius, radiusMagin;

	public MeituCustomDetailView(Context context) {
		this(context, null);
	}

	public MeituCustomDetailView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MeituCustomDetailView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		paint.setColor(Color.parseColor("#ff7aa7"));
		paint.setTextSize(context.getResources()
				.getDimension(R.dimen.detail_custom_text_size));
		paint.setAntiAlias(true);

		radius = (int) context.getResources().getDimension(
				R.dimen.detailview_radius);
		radiusMagin = (int) context.getResources().getDimension(
				R.dimen.detailview_radiusmagin);

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// The stored size stays 0 until the first layout, so a draw before that places everything
		// at the top-left.
		mHeight = getHeight();
		mWidth = getWidth();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 获得画笔的FontMetrics
		Paint.FontMetrics fm = paint.getFontMetrics();
		// 计算文字垂直居中时的基线位置
		float y = mHeight / 2 - fm.descent + (fm.bottom - fm.top) / 2;
		// If both texts are not set, only the base View drawing happens.
		if (mFirstText != null && mSecondText != null) {

			// 这个rect存储所画文字的宽高
			Rect rectFisrt = new Rect();
			paint.getTextBounds(mFirstText, 0, mFirstText.length(), rectFisrt);
			int heightFirst = (rectFisrt.bottom - rectFisrt.top);
			int widthFirst = (rectFisrt.right - rectFisrt.left);

			Rect rectTwo = new Rect();
			paint.getTextBounds(mSecondText, 0, mSecondText.length(), rectTwo);
			int heightTwo = (rectTwo.bottom - rectTwo.top);
			int widthTwo = (rectTwo.right - rectTwo.left);

			canvas.drawText(mFirstText, 0, y, paint);
			// 将文字的左下角坐标设置在,控件宽度-右边文字宽度-2
			canvas.drawText(mSecondText, mWidth - widthTwo - 2, y, paint);
			// Each circle center sits one gap plus one radius past its text. With widthFirst 70,
			// gap 10 and radius 6 the left center is x=86; with width 600 and widthTwo 80 the
			// right center is x=504.
			canvas.drawCircle(widthFirst + radiusMagin + radius, (mHeight / 2),
					radius, paint);
			canvas.drawCircle(mWidth - (widthTwo + radiusMagin + radius),
					(mHeight / 2), radius, paint);
			// Stroke width stays set on the shared paint and carries into later draws.
			paint.setStrokeWidth(4f);
			// The line runs between the circles' facing edges: with the numbers above, from x=92
			// to x=498.
			canvas.drawLine(widthFirst + radiusMagin + radius + radius,
					(mHeight / 2), mWidth - (widthTwo + radiusMagin + radius)
							- radius, (mHeight / 2), paint);
		}
	}

	/**
	 * Only stores the text; the view shows it on its next draw.
	 */
	public void setFirstText(String pFirstText) {
		this.mFirstText = pFirstText;
	}

	public void setSecondText(String pSecondText) {
		this.mSecondText = pSecondText;
	}
}
