/*
 * Both constructors turn off child clipping, so content a child draws outside its own bounds stays
 * visible.
 */
package com.renvozo.mobile.club.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 承载 ViewPager 的容器: 不裁剪子视图, 左右相邻的页面可以露出来
 */
public class PagerContainer extends FrameLayout {

	public PagerContainer(Context pContext) {
		super(pContext);
		setClipChildren(false);
	}

	public PagerContainer(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
		setClipChildren(false);
	}
}
