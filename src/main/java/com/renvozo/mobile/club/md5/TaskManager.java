/*
 * Process-wide FIFO queue of BaseTask objects, shared by producers that add tasks and PhotoCheck,
 * which takes them, with duplicate file ids rejected through a set of ids seen so far.
 */
package com.renvozo.mobile.club.md5;

import android.util.Log;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class TaskManager {
	private static final String TAG = "TaskManager";
	/** 保存任务 */
	private LinkedList<BaseTask> mTasks;
	private static TaskManager taskMananger;

	/** 保存TaskId,防止重复 */
	private Set<String> taskIdSet;

	private TaskManager() {
		mTasks = new LinkedList<BaseTask>();
		taskIdSet = new HashSet<String>();
	}

	public static synchronized TaskManager getInstance() {
		if (taskMananger == null) {
			taskMananger = new TaskManager();
		}

		return taskMananger;
	}

	/**
	 * 加入新任务，默认加到最后
	 */
	public void addCheckTask(BaseTask task) {
		synchronized (mTasks) {
			// isTaskRepeat records the id as a side effect, so a second task with the same file id
			// is dropped; ids stay recorded after their tasks run.
			if (!isTaskRepeat(task.getFileId())) {
				mTasks.addLast(task);
			}
		}
	}

	/**
	 * 判断任务是否已经存在
	 * @return true：任务已存在
	 */
	public boolean isTaskRepeat(String taskId) {
		// The check and the add happen under one lock, so two threads adding the same id cannot
		// both get false.
		synchronized (taskIdSet) {
			if (taskIdSet.contains(taskId)) {
				Log.w(TAG, "the task is already exists: " + taskId);
				return true;
			} else {
				Log.i(TAG, "add task to task set: " + taskId);
				taskIdSet.add(taskId);
			}
			
			return false;
		}
	}

	/** 取任务，从第一个开始 */
	public BaseTask getCheckTask() {
		// Returns null instead of blocking when the queue is empty; PhotoCheck sleeps in that
		// case.
		synchronized (mTasks) {
			if (mTasks.size() > 0) {
				return mTasks.removeFirst();
			}
			return null;
		}
	}
	
	/** 任务队列是否为空 */
	public boolean isEmpty() {
		synchronized (mTasks) {
			return mTasks.size() == 0;
		}
	}
}
