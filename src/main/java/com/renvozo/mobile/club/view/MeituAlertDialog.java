/*
 * Builds an alert dialog from the meitu_alert_dialog layout with a title, optional positive and
 * negative buttons, a progress bar and a content panel. The constructor sets the content view and
 * looks up all child views, so every other method relies on those references. The button setters
 * make their button and the divider visible, and addTextView appends message text to the content
 * panel.
 */
package com.renvozo.mobile.club.view;

import android.app.Dialog;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvozo.mobile.club.R;

public class MeituAlertDialog extends Dialog {
	/**
	 * Later used to resolve colors and to theme the text views that addTextView creates.
	 */
	public Context mContext;
	/**
	 * Alter窗口的标题
	 */
	public TextView mTitle;

	/**
	 * Alter窗口的自定义标题栏
	 */
	public View mTitleContent;

	/**
	 * 进度条
	 */
	public ProgressBar mProgressBar;

	/**
	 * 积极反馈按钮
	 */
	public Button mPositiveButton;

	/**
	 * 消极反馈按钮
	 */
	public Button mNegativeButton;

	/**
	 * 按钮分割线
	 */
	private View mBtnDiv;
	/**
	 * 对话框的内容布局
	 */
	public LinearLayout mContentLinearLayout;

	/**
	 * 按钮的内容布局
	 */
	public LinearLayout mButtonPanelLinearLayout;

	public MeituAlertDialog(Context context) {
		super(context, R.style.dialog);
		mContext = context;
		// The layout must be set before the findViewById calls below, or they would find nothing.
		super.setContentView(R.layout.meitu_alert_dialog);

		mTitle = (TextView) findViewById(R.id.alertTitle);
		mPositiveButton = (Button) findViewById(R.id.btn_positiveButton);
		mNegativeButton = (Button) findViewById(R.id.btn_negativeButton);
		mProgressBar = (ProgressBar) findViewById(R.id.update_progress);

		mBtnDiv = findViewById(R.id.div_btn);

		mContentLinearLayout = (LinearLayout) findViewById(R.id.contentPanel);
		mButtonPanelLinearLayout = (LinearLayout) findViewById(R.id.buttonPanel);
		// The title view is cast to LinearLayout but kept as a plain View.
		mTitleContent = (LinearLayout) findViewById(R.id.title);
	}

	public void setPositiveButton(String positiveButtonText,
			View.OnClickListener onClickListener) {

		mPositiveButton.setVisibility(View.VISIBLE);
		// The divider is shown by either button setter, so it appears as soon as one button is
		// set.
		mBtnDiv.setVisibility(View.VISIBLE);

		mPositiveButton.setText(positiveButtonText);
		mPositiveButton.setTextColor(mContext.getResources().getColor(
				R.color.login_out_bg_color));

		// From API 22 on, all-caps is turned off so the label keeps the case it was given.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
			mPositiveButton.setAllCaps(false);
		}

		mPositiveButton.setOnClickListener(onClickListener);
	}

	public void setNegativeButton(String negativeButtonText,
			View.OnClickListener onClickListener) {

		mNegativeButton.setVisibility(View.VISIBLE);
		mBtnDiv.setVisibility(View.VISIBLE);

		mNegativeButton.setText(negativeButtonText);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
			mNegativeButton.setAllCaps(false);
		}

		mNegativeButton.setOnClickListener(onClickListener);
	}

	/**
	 * 获取进度条
	 */
	public ProgressBar getProgressBar() {
		return mProgressBar;
	}

	/**
	 * 为Dialog添加TextView
	 * 
	 * @param content
	 * @param pIsAlignCenter
	 *            是否将content居中，仅用于api22以下
	 */
	public TextView addTextView(String content, boolean pIsAlignCenter) {
		// Each call adds a new TextView, so repeated calls stack messages vertically in the
		// content panel.
		TextView textView = new TextView(new ContextThemeWrapper(mContext,
				R.style.dialog));
		textView.setText(content);
		textView.setTextColor(mContext.getResources().getColor(
				R.color.dialog_message_color));

		// From API 22 the text is always left aligned and pIsAlignCenter is ignored; below API 22
		// it is centered only when the flag is true, otherwise default gravity applies.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
			textView.setGravity(Gravity.LEFT);
		}else if(pIsAlignCenter){
			textView.setGravity(Gravity.CENTER);
		}

		textView.setPadding(0, 0, 0, 0);
		mContentLinearLayout.addView(textView);

		return textView;
	}

	public void setDialogTitle(String ptitle) {
		mTitle.setText(ptitle);
	}

}
