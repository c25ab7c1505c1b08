/*
 * Collects a feedback message and optional contact text and posts them to feedback.json through
 * ClubRequest. A message that is empty after trimming stops with a prompt. Otherwise an
 * in-progress toast appears; success closes the screen with a toast, and failure shows
 * ClubRequest's message and keeps the input.
 */
package com.renvozo.mobile.club.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.renvozo.mobile.club.R;
import com.renvozo.mobile.club.author.ClubRequest;
import com.renvozo.mobile.club.util.MeiosUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 意见反馈
 */
public class FeedBackActivity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = "FeedBackActivity";

	private EditText mFeedbackMsgEdtTxt;
	private EditText mContactEdtTxt;
	private RequestQueue mQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		setStatusBarStyle();
		initBar();
		initView();
		// The queue is created at the end of onCreate, before any click can reach sendFeedback.
		mQueue = Volley.newRequestQueue(this);
	}

	private void initBar() {
		View mTitleBar = findViewById(R.id.mt_title_bar);
		TextView title = (TextView) mTitleBar.findViewById(R.id.mts_title);
		ImageView mBackView = (ImageView) mTitleBar.findViewById(R.id.icon_back);
		title.setText(R.string.feedback);
		mBackView.setOnClickListener(this);
	}

	private void initView() {
		mFeedbackMsgEdtTxt = (EditText) findViewById(R.id.activity_feedback_feedbackMsgEdtTxt);
		mContactEdtTxt = (EditText) findViewById(R.id.activity_feedback_contactEdtTxt);
		Button sendBtn = (Button) findViewById(R.id.activity_feedback_sendBtn);
		sendBtn.setOnClickListener(this);
	}

	private void sendFeedback() {
		String message = mFeedbackMsgEdtTxt.getText().toString().trim();
		// Whitespace-only input trims to length 0, so "   " is rejected just like an empty field.
		if (message.length() == 0) {
			MeiosUtils.showToast(this, R.string.feedback_please_input_feedback_message);
			return;
		}
		MeiosUtils.showToast(this, R.string.feedback_in_progress);
		Map<String, String> params = new HashMap<String, String>();
		params.put("message", message);
		// An empty contact is still sent as an empty value, because ClubRequest drops only null
		// values.
		params.put("contact", mContactEdtTxt.getText().toString().trim());
		ClubRequest.send(this, mQueue, "feedback.json", params, new ClubRequest.Callback() {
			@Override
			public void onSuccess(JSONObject pAnswer) {
				MeiosUtils.showToast(FeedBackActivity.this, R.string.feedback_success_hint_message);
				// finish runs only on success, so after a failure the typed text stays in place
				// for another try.
				finish();
			}

			@Override
			public void onError(int pCode, String pMessage) {
				MeiosUtils.showToast(FeedBackActivity.this, pMessage);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Both clickable views route here by id, and any other id is ignored.
		switch (v.getId()) {
		case R.id.icon_back:
			finish();
			break;
		case R.id.activity_feedback_sendBtn:
			sendFeedback();
			break;
		}
	}
}
