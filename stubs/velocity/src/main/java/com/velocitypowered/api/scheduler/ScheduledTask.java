// Stand-in for Velocity's scheduled task.
package com.velocitypowered.api.scheduler;

import java.util.concurrent.Future;

/**
 * Unlike Velocity's task, this stub cannot report its status.
 */
public class ScheduledTask {

    private final Future<?> future;

    ScheduledTask(Future<?> future) {
        this.future = future;
    }

    public void cancel() {
        future.cancel(false);
    }
}
