/*
 * Polls the shared TaskManager in a loop and hands each task to a fixed pool of five threads,
 * sleeping one second whenever the queue is empty, until setStop ends the loop.
 */
package com.renvozo.mobile.club.md5;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoCheck implements Runnable {
    private final int POOL_SIZE = 5; // 定义线程池中线程个数
    private final int SLEEP_TIME = 1000;
    /**
     * volatile so a stop set from another thread is seen by the polling loop.
     */
    private volatile boolean isStop = false;

    private TaskManager taskManager;
    private ExecutorService pool;

    public PhotoCheck() {
        taskManager = TaskManager.getInstance();
        pool = Executors.newFixedThreadPool(POOL_SIZE);
    }

    public void run() {
        while (!isStop) {
            BaseTask task = taskManager.getCheckTask();
            if (task != null) {
                pool.execute(task);
            } else {
                try {
                    Thread.sleep(SLEEP_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (isStop) {
            // shutdown lets tasks already submitted finish but accepts no new ones.
            pool.shutdown();
        }
    }

    public void setStop(boolean isStop) {
        this.isStop = isStop;
    }

}
