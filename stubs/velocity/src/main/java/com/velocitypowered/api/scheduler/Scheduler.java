// Stand-in for Velocity's scheduler: runs the tasks on one background thread.
package com.velocitypowered.api.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Scheduler {

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "scheduler");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The plugin argument is ignored in this stub, whereas Velocity ties each task to the plugin
     * it is given.
     */
    public TaskBuilder buildTask(Object plugin, Runnable task) {
        return new TaskBuilder(task);
    }

    public void shutdown() throws InterruptedException {
        executor.shutdownNow();
        executor.awaitTermination(10, TimeUnit.SECONDS);
    }

    public class TaskBuilder {

        private final Runnable task;
        private long delayMillis;
        private long repeatMillis;

        TaskBuilder(Runnable task) {
            this.task = task;
        }

        public TaskBuilder delay(long time, TimeUnit unit) {
            delayMillis = unit.toMillis(time);
            return this;
        }

        public TaskBuilder repeat(long time, TimeUnit unit) {
            repeatMillis = unit.toMillis(time);
            return this;
        }

        public ScheduledTask schedule() {
            return new ScheduledTask(repeatMillis > 0
                    ? executor.scheduleAtFixedRate(task, delayMillis, repeatMillis, TimeUnit.MILLISECONDS)
                    : executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS));
        }
    }
}
