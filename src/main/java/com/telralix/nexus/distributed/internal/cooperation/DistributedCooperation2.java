/*
 * Coordinates a unit of work across cluster nodes so that one node computes a result while the
 * others wait and then read it. The builder returned by on() drives perform(). It tries the
 * registry lock for the hashed cooperation key and, if it gets the lock, runs the work while
 * holding it. Otherwise it polls every half second until the lock frees, then uses join() to look
 * for the finished result, retrying with less time and fewer retries each round. When retries or
 * time run out, maybePerform either runs the work locally or throws.
 */
package com.telralix.nexus.distributed.internal.cooperation;

import com.telralix.nexus.distributed.cooperation.CooperationLock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.Optional;

import org.sonatype.nexus.common.cooperation2.Config;
import org.sonatype.nexus.common.cooperation2.Cooperation2;
import org.sonatype.nexus.common.cooperation2.CooperationException;
import org.sonatype.nexus.common.cooperation2.IOCall;
import org.sonatype.nexus.common.cooperation2.IOCheck;
import org.sonatype.nexus.common.cooperation2.ScopedCooperation2Support;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Distributed {@link Cooperation2} implementation.
 *
 */
public class DistributedCooperation2
    extends ScopedCooperation2Support
{
  /**
   * Poll interval shared by join() and the lock wait loop; each wait budget is divided by it to
   * get a count of polls.
   */
  private static final int CHECK_PERIOD_MILLIS = 500;

  private final DistributedCooperationRegistry distributedCooperationRegistry;

  private final Duration clusteredCooperationLag;

  private final Duration distributedTimeout;

  private final int retryCount;

  public DistributedCooperation2(
      final String scope,
      final Config config,
      final int retryCount,
      final Duration distributedTimeout,
      final Duration clusteredCooperationLag,
      final DistributedCooperationRegistry distributedCooperationRegistry)
  {
    super(scope, config);
    // Zero is allowed, but then every perform call goes straight to maybePerform without touching
    // the lock.
    checkArgument(retryCount > -1, "Retry count must be zero or greater, found: " + retryCount);
    this.retryCount = retryCount;
    this.distributedTimeout = checkNotNull(distributedTimeout);
    this.clusteredCooperationLag = checkNotNull(clusteredCooperationLag);
    this.distributedCooperationRegistry = checkNotNull(distributedCooperationRegistry);
  }

  @Override
  public <RET> Builder<RET> on(final IOCall<RET> workFunction) {
    return new DistributedCooperation2Builder<>(workFunction);
  }

  protected <T> Optional<T> join(final IOCheck<T> request) throws IOException {
    // The cast applies to the millisecond count before the division, so the default 10s lag gives
    // 10000 / 500 = 20 checks, about ten seconds at most; any lag under 1000 ms gives a single
    // check.
    int frequency = (int) clusteredCooperationLag.toMillis() / CHECK_PERIOD_MILLIS;
    if (frequency <= 1) { // single shot
      return request.check();
    }

    for (int i = 0; i < frequency; i += 1) { // lagged checks
      Optional<T> value = request.check();
      if (value.isPresent()) {
        return value;
      }
      try {
        Thread.sleep(CHECK_PERIOD_MILLIS);
      }
      catch (final InterruptedException ie) {
        // Restores the interrupt flag before turning the interruption into an IOException, so
        // callers can still see it.
        Thread.currentThread().interrupt();
        throw new InterruptedIOException("Interrupted while waiting for a cooperation result");
      }
    }
    return Optional.empty();
  }

  private class DistributedCooperation2Builder<R>
      extends ScopedCooperation2Builder<R>
  {
    private DistributedCooperation2Builder(final IOCall<R> workFunction) {
      super(DistributedCooperation2.this, workFunction);
    }

    /**
     * Common give-up path: performWorkOnFail decides between computing locally without the lock
     * and failing the request.
     */
    private R maybePerform(String failureMessage) throws IOException {
      String key = cooperationKey.getKey();
      log.debug("[{}]: {}", key, failureMessage);

      if (performWorkOnFail) {
        log.debug("Proceeding with local evaluation for {} despite failure", key);
        return workFunction.call();
      }
      else {
        throw new CooperationException(failureMessage);
      }
    }

    protected R perform(
        final Boolean failover,
        final Duration remainingTimeout,
        int retries)
    {
      try {
        // Retries are checked before time, so a spent retry budget wins even if time remains; a
        // zero timeout is not negative and still gets one lock attempt.
        if (retries == 0) {
          return maybePerform("Retry limit exceeded");
        }
        else if (remainingTimeout.isNegative()) {
          return maybePerform("Remote timeout exceeded");
        }

        Optional<R> potentialResult;
        // Only on a failover round (lock released but no result found) is the result re-checked
        // before the lock is tried again.
        if (failover && (potentialResult = checkFunction.check()).isPresent()) {
          return potentialResult.get();
        }

        String key = cooperationKey.getHashedKey();

        CooperationLock lock = distributedCooperationRegistry.lockCooperationKey(key, distributedTimeout);

        // Released in finally so a failing work function does not leave other nodes polling until
        // their timeout.
        if (lock.isAcquired()) {
          try {
            return workFunction.call();
          }
          finally {
            distributedCooperationRegistry.releaseCooperationKey(key);
          }
        }

        // With the default 5m timeout this is 300000 / 500 = 600 polls.
        int frequency = (int) remainingTimeout.toMillis() / CHECK_PERIOD_MILLIS;
        for (int i = 0; i < frequency; i += 1) {
          if (distributedCooperationRegistry.canLockCooperationKey(key)) {
            log.debug("Distributed lock released");

            Optional<R> result = join(checkFunction);
            if (result.isPresent()) {
              return result.get();
            }
            else {
              log.debug("Result not found after distributed lock release");
              // The next round gets the time left after i polls of 500 ms and one retry fewer;
              // with 5 retries, the fifth empty join passes 0 and ends in maybePerform.
              return perform(true, remainingTimeout.minusMillis(i * CHECK_PERIOD_MILLIS), --retries);
            }
          }
          try {
            Thread.sleep(CHECK_PERIOD_MILLIS);
          }
          catch (final InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting for the cooperation lock");
          }
        }

        // Reached when the lock never became free during the polls.
        return maybePerform("Remote timeout exceeded");
      }
      catch (final IOException e) {
        // Wraps IOExceptions from the work, the checks and the sleeps so perform declares no
        // checked exception.
        throw new UncheckedIOException(e);
      }
    }

    /**
     * Entry point: each request starts with the full timeout and the full retry budget.
     */
    protected R perform(final Boolean failover) {
      return perform(failover, distributedTimeout, retryCount);
    }
  }
}
