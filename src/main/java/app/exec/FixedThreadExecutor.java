/*
 * Runs submitted tasks on one shared pool of five threads, and tasks beyond five wait in the
 * pool's queue.
 */
package app.exec;

import app.task.executor.TaskExecutor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 使用固定大小的线程池的线程执行器
 */
public class FixedThreadExecutor implements TaskExecutor {
    private final ExecutorService pool;

    private FixedThreadExecutor() {
        this.pool = Executors.newFixedThreadPool(5);
    }

    public static TaskExecutor getInstance() {
        return Holder.INSTANCE;
    }

    @Override
    public void execute(Runnable runnable) {
        this.pool.execute(runnable);
    }

    // 静态内部单例类实现懒汉式单例
    private static class Holder {
        /**
         * Created on the first getInstance call, once, by class initialisation of Holder.
         */
        private static final FixedThreadExecutor INSTANCE = new FixedThreadExecutor();
    }
}
