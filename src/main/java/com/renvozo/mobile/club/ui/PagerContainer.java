package com.renvozo.mobile.club.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 承载 ViewPager 的容器
 */
public class PagerContainer extends FrameLayout {

	public PagerContainer(Context pContext) {
		super(pContext);
	}

	public PagerContainer(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
	}
}
