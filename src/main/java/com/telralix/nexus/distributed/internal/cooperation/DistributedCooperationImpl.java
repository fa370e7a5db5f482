package com.telralix.nexus.distributed.internal.cooperation;

import com.google.common.base.Preconditions;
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

public class DistributedCooperationImpl
    extends ScopedCooperation2Support
{
  /**
   * The polling step for both result joins and lock checks.
   */
  private static final int CHECK_PERIOD_MILLIS = 500;

  private final DistributedCooperationRegistry distributedCooperationRegistry;

  private final Duration clusteredCooperationLag;

  private final Duration distributedTimeout;

  private final int retryCount;

  public DistributedCooperationImpl(
      final String scope,
      final Config config,
      final int retryCount,
      final Duration distributedTimeout,
      final Duration clusteredCooperationLag,
      final DistributedCooperationRegistry distributedCooperationRegistry)
  {
    super(scope, config);
    // Zero is allowed. Perform then goes straight to "Retry limit exceeded".
    Preconditions.checkArgument(retryCount > -1, "Retry count must be zero or greater, found: " + retryCount);
    this.retryCount = retryCount;
    this.distributedTimeout = Preconditions.checkNotNull(distributedTimeout);
    this.clusteredCooperationLag = Preconditions.checkNotNull(clusteredCooperationLag);
    this.distributedCooperationRegistry = Preconditions.checkNotNull(distributedCooperationRegistry);
  }

  @Override
  public <RET> Cooperation2.Builder<RET> on(final IOCall<RET> workFunction) {
    return new DistributedCooperation2Builder<>(workFunction);
  }

  protected <T> Optional<T> join(final IOCheck<T> request) throws IOException {
    // The cast applies to toMillis() before dividing. Example: 10s is 10000 / 500, giving 20
    // checks over about 10s. A lag under 1000ms gives 0 or 1.
    int frequency = (int) clusteredCooperationLag.toMillis() / CHECK_PERIOD_MILLIS;

    // 0, 1 means no wait, we should exit immediately
    if (frequency <= 1) {
      // A single check with no sleep.
      return request.check();
    }

    for (int i = 0; i < frequency; i++) {
      Optional<T> value = request.check();
      if (value.isPresent()) {
        return value;
      }
      try {
        Thread.sleep(CHECK_PERIOD_MILLIS);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new InterruptedIOException("Interrupted while waiting for a cooperation result");
      }
    }

    // Every check came back empty after roughly frequency * 500ms.
    return Optional.empty();
  }

  private class DistributedCooperation2Builder<R>
      extends ScopedCooperation2Builder<R>
  {
    private DistributedCooperation2Builder(final IOCall<R> workFunction) {
      super(DistributedCooperationImpl.this, workFunction);
    }

    /**
     * Runs the work locally if performWorkOnFail is set; otherwise it throws CooperationException
     * with the given message.
     */
    private R maybePerform(final String failureMessage) throws IOException {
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

    /**
     * Recursive. Each lock release without a result costs one retry and shrinks remainingTimeout,
     * so the recursion ends.
     */
    protected R perform(final Boolean failover, final Duration remainingTimeout, int retries) {
      try {
        // retry count or timeout was exceeded
        if (retries == 0) {
          return maybePerform("Retry limit exceeded");
        }
        else if (remainingTimeout.isNegative()) {
          return maybePerform("Remote timeout exceeded");
        }

        // check for any previous results
        // If this is the initial check, maybe we don't need go further, maybe someone did perform it successfully,
        // it may even be in progress
        Optional<R> potentialResult;
        // Existing results are consulted only on failover. A null failover fails on unboxing.
        if (failover && (potentialResult = checkFunction.check()).isPresent()) {
          return potentialResult.get();
        }

        // try to capture the cooperation lock
        // if this succeeds, then we know for sure we are in charge
        // so no other nodes is performing the same operation
        // but anyone else who will come after, will come and check and see that there is value
        String key = cooperationKey.getHashedKey();
        // The lock is always requested for the full distributedTimeout, not for the remaining
        // time.
        CooperationLock lock = distributedCooperationRegistry.lockCooperationKey(key, distributedTimeout);
        if (lock.isAcquired()) {
          try {
            // The release in finally frees the key even when the work throws.
            return workFunction.call();
          }
          finally {
            // last but not least, release the cooperation lock
            distributedCooperationRegistry.releaseCooperationKey(key);
          }
        }

        // we are not in charge, somebody else is, lets check how they are doing
        int frequency = (int) remainingTimeout.toMillis() / CHECK_PERIOD_MILLIS;

        // if the cooperation lock is cleared, we know we can retry the whole operation
        for (int i = 0; i < frequency; i++) {
          if (distributedCooperationRegistry.canLockCooperationKey(key)) {
            log.debug("Distributed lock released");
            // The holder has finished, so poll for its result for up to the lag.
            Optional<R> result = join(checkFunction);
            if (result.isPresent()) {
              return result.get();
            }
            // it may be that the operation failed, so lets retry the entire operation again
            // (reducing the remaining timeout by what we have used up, that will lead to exiting if we use up all the time)
            // (also remember to reduce retry count so that repeated failure will lead to giving up)
            log.debug("Result not found after distributed lock release");
            // Only the polling time i * 500ms is subtracted, not the time spent in join. Example:
            // i = 3 takes off 1500ms.
            return perform(true, remainingTimeout.minusMillis(i * CHECK_PERIOD_MILLIS), --retries);
          }

          try {
            Thread.sleep(CHECK_PERIOD_MILLIS);
          }
          catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting for the cooperation lock");
          }
        }

        // timeout exceeded waiting for local join, proceed with default capability
        return maybePerform("Remote timeout exceeded");
      }
      catch (IOException e) {
        // IOExceptions from the work, the checks or the local fallback surface unchecked.
        throw new UncheckedIOException(e);
      }
    }

    /**
     * An outer call starts with the full timeout and the configured retry count.
     */
    protected R perform(final Boolean failover) {
      return perform(failover, distributedTimeout, retryCount);
    }
  }
}
