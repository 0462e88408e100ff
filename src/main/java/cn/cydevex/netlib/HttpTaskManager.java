/*
 * Queues tasks and lets at most maxRunning of them run at once. addTask tags the task with this
 * manager and starts as many as there are free slots; each finished task reports back through
 * onTaskFinish on the main thread, which frees its slot and starts the next waiting one.
 */
package cn.cydevex.netlib;

import java.util.LinkedList;

/**
 * 任务队列, 同时最多执行maxRunning个任务; 任务结束后(主线程)启动下一个.
 */
public class HttpTaskManager {
    private final int m_maxRunning;
    private int m_running;
    private final LinkedList<HttpTask> m_waiting = new LinkedList<>();

    public HttpTaskManager(int maxRunning) {
        m_maxRunning = maxRunning;
    }

    /** isPrior: 放到等待队列最前 */
    public synchronized void addTask(HttpTask task, boolean isPrior) {
        task.m_manager = this;
        if (isPrior) {
            m_waiting.addFirst(task);
        } else {
            m_waiting.addLast(task);
        }
        startNext();
    }

    synchronized boolean removeWaiting(HttpTask task) {
        return m_waiting.remove(task);
    }

    synchronized void onTaskFinish(HttpTask task) {
        m_running--;
        startNext();
    }

    private void startNext() {
        // Example: with maxRunning 2 and three tasks added, two start and the third waits for the
        // first onTaskFinish; a maxRunning of zero or less starts none.
        while (m_running < m_maxRunning && !m_waiting.isEmpty()) {
            m_running++;
            m_waiting.removeFirst().execute();
        }
    }
}
