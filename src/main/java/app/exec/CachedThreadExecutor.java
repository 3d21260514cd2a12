/*
 * Runs submitted tasks on one shared pool that keeps two core threads. Because the
 * SynchronousQueue holds no tasks, a new thread is started whenever none is idle. Threads beyond
 * the core two end after ten idle seconds.
 */
package app.exec;

import app.task.executor.TaskExecutor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 使用缓存线程池的线程执行器
 */
public class CachedThreadExecutor implements TaskExecutor {
    private final ExecutorService pool;

    private CachedThreadExecutor() {
        this.pool = new ThreadPoolExecutor(
                2, Integer.MAX_VALUE, 10, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>()
        );
    }

    public static TaskExecutor getInstance() {
        return Holder.INSTANCE;
    }

    @Override
    public void execute(Runnable runnable) {
        pool.execute(runnable);
    }

    // 静态内部单例类实现懒汉式单例
    private static class Holder {
        /**
         * Built once, when getInstance first touches Holder, because JVM class initialisation runs
         * only once.
         */
        private static final CachedThreadExecutor INSTANCE = new CachedThreadExecutor();
    }
}
