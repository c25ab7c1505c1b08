/*
 * Base for tasks that run on a worker thread, produce a PhotoInfo through executeTask and pass it
 * with the task tag to an optional callback.
 */
package com.renvozo.mobile.club.md5;

import android.util.Log;

public abstract class BaseTask implements Runnable {
	protected static final String TAG = "BaseTask";
	/** 文件的执行id */
	protected String name;
	/** 任务的执行标签  */
	protected String tag;
	/** 回调 */
	protected Callback cb;

	public BaseTask(String tag, String name, Callback cb) {
		this.name = name;
		this.tag = tag;
		this.cb = cb;
	}

	@Override
	public void run() {
		Log.i(TAG, "Task tag : " + tag + ", name = " + name);
		Log.i(TAG, "Thread id : " + Thread.currentThread().getName());
		// The result may be null; it is handed to the callback as is.
		PhotoInfo info = executeTask();
		if (cb != null) {
			cb.onTaskFinished(tag, info);
		}
		Log.i(TAG, "task executed OK!");
	}

	public abstract PhotoInfo executeTask();

	/**
	 * @return 文件的id
	 */
	public String getFileId() {
		// TaskManager uses this name as the key for rejecting duplicate tasks.
		return this.name;
	}

	/** 回调接口 */
	public interface Callback {

		void onTaskFinished(String tag, PhotoInfo info);

	}
}
