// Stand-in for the host's periodic job service: a shared scheduled executor, alive while it has users.
package org.sonatype.nexus.common.scheduling;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jakarta.inject.Named;
import jakarta.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;

import static com.google.common.base.Preconditions.checkState;

@Named
@Singleton
public class PeriodicJobService
    extends ComponentSupport
{
  private static final int THREADS = 4;

  private final AtomicInteger threadCount = new AtomicInteger();

  private ScheduledExecutorService executor;

  private int users;

  public synchronized void startUsing() {
    if (users++ == 0) {
      executor = Executors.newScheduledThreadPool(THREADS, task -> {
        Thread thread = new Thread(task, "periodic-job-" + threadCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
      });
    }
  }

  public synchronized void stopUsing() {
    checkState(users > 0, "Not in use");
    if (--users == 0) {
      executor.shutdownNow();
      executor = null;
    }
  }

  public PeriodicJob schedule(final Runnable task, final int periodSeconds) {
    return schedule(task, Duration.ofSeconds(periodSeconds));
  }

  public synchronized PeriodicJob schedule(final Runnable task, final Duration period) {
    checkState(executor != null, "Not in use");
    long millis = period.toMillis();
    ScheduledFuture<?> future = executor.scheduleAtFixedRate(() -> {
      // a job that throws would otherwise never run again
      try {
        task.run();
      }
      catch (Exception e) {
        log.warn("Periodic job {} failed", task, e);
      }
    }, millis, millis, TimeUnit.MILLISECONDS);
    return () -> future.cancel(false);
  }

  public interface PeriodicJob
  {
    void cancel();
  }
}
