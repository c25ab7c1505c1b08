/*
 * Shrinks each ViewPager page the farther it is from the centre, clamping distance at 1 and
 * mapping it linearly between MIN_SCALE and full size.
 */
package com.renvozo.mobile.club.animation;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * 首页海报的翻页效果: 离中间越远的页面越小
 */
public class ScaleInTransformer implements ViewPager.PageTransformer {
	private static final float MIN_SCALE = 0.85f;

	@Override
	public void transformPage(View pPage, float pPosition) {
		float distance = Math.min(Math.abs(pPosition), 1f);
		// Example: position 0.5 gives 0.85 + 0.15 × 0.5 = 0.925, and any position at or beyond ±1
		// stays at 0.85.
		float scale = MIN_SCALE + (1f - MIN_SCALE) * (1f - distance);
		pPage.setScaleX(scale);
		pPage.setScaleY(scale);
	}
}
