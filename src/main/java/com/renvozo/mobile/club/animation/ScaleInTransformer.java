package com.renvozo.mobile.club.animation;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * 首页海报的翻页效果: 离中间越远的页面越小, 也稍稍变淡
 */
public class ScaleInTransformer implements ViewPager.PageTransformer {
	private static final float MIN_SCALE = 0.85f;
	private static final float MIN_ALPHA = 0.7f;

	@Override
	public void transformPage(View pPage, float pPosition) {
		float distance = Math.min(Math.abs(pPosition), 1f);
		float scale = MIN_SCALE + (1f - MIN_SCALE) * (1f - distance);
		float alpha = MIN_ALPHA + (1f - MIN_ALPHA) * (1f - distance);

		pPage.setPivotX(pPage.getWidth() * 0.5f);
		pPage.setPivotY(pPage.getHeight() * 0.5f);
		pPage.setScaleX(scale);
		pPage.setScaleY(scale);
		pPage.setAlpha(alpha);
	}
}
