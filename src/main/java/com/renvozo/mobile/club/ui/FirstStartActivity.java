/*
 * Plays the packaged intro video on start; the enter button stops playback, opens the main list
 * and closes this screen.
 */
package com.renvozo.mobile.club.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.VideoView;

import com.renvozo.mobile.club.R;

/**
 * 首次启动: 播放介绍视频, "立即进入"进入首页
 */
public class FirstStartActivity extends BaseActivity implements View.OnClickListener {
	private VideoView mVideoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_start);
		setStatusBarStyle();

		mVideoView = (VideoView) findViewById(R.id.club_videoview);
		findViewById(R.id.in_now_btn).setOnClickListener(this);
		// The android.resource URI built from the package name and raw id points VideoView at the
		// clip packaged in the app.
		mVideoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.starttv));
		mVideoView.start();
	}

	@Override
	public void onClick(View pView) {
		switch (pView.getId()) {
		case R.id.in_now_btn:
			mVideoView.stopPlayback();
			Intent intent = new Intent(this, MainListActivity.class);
			startActivity(intent);
			// Finishing keeps Back on the main list from returning to the video.
			finish();
			break;
		default:
			break;
		}
	}
}
