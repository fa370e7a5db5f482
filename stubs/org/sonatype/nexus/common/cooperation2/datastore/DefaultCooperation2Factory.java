// Stand-in for the host's default cooperation: callers in this JVM on the same key take turns, later ones join.
package org.sonatype.nexus.common.cooperation2.datastore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Stream;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.cooperation2.Config;
import org.sonatype.nexus.common.cooperation2.Cooperation2;
import org.sonatype.nexus.common.cooperation2.Cooperation2Factory;
import org.sonatype.nexus.common.cooperation2.IOCall;
import org.sonatype.nexus.common.cooperation2.ScopedCooperation2Support;

public class DefaultCooperation2Factory
    extends ComponentSupport
    implements Cooperation2Factory
{
  private static final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

  @Override
  public Cooperation2Factory.Builder configure() {
    return new DefaultCooperation2Builder(this);
  }

  public static class DefaultCooperation2Builder
      implements Cooperation2Factory.Builder
  {
    protected boolean enabled = true;

    private boolean performWorkOnFail;

    protected DefaultCooperation2Builder(final DefaultCooperation2Factory factory) {
    }

    @Override
    public DefaultCooperation2Builder enabled(final boolean enabled) {
      this.enabled = enabled;
      return this;
    }

    @Override
    public DefaultCooperation2Builder performWorkOnFail(final boolean performWorkOnFail) {
      this.performWorkOnFail = performWorkOnFail;
      return this;
    }

    @Override
    public Cooperation2 build(final String id) {
      return new LocalCooperation(id, copy());
    }

    public Cooperation2 build(final Class<?> id, final String... keys) {
      return new LocalCooperation(stripGuice(id, keys), copy());
    }

    /**
     * The settings so far, for one cooperation: later changes to this builder don't reach it.
     */
    protected Config copy() {
      return new Config(performWorkOnFail);
    }

    /**
     * The class name without any generated proxy suffix, joined with the keys.
     */
    protected String stripGuice(final Class<?> id, final String... keys) {
      String name = id.getName().replaceFirst("\\$\\$.*", "");
      return String.join(":", Stream.concat(Stream.of(name), Stream.of(keys)).toList());
    }
  }

  private static class LocalCooperation
      extends ScopedCooperation2Support
  {
    LocalCooperation(final String scope, final Config config) {
      super(scope, config);
    }

    @Override
    public <RET> Cooperation2.Builder<RET> on(final IOCall<RET> workFunction) {
      return new ScopedCooperation2Builder<>(this, workFunction)
      {
        @Override
        protected RET perform(final Boolean failover) {
          ReentrantLock lock = locks.computeIfAbsent(cooperationKey.getHashedKey(), key -> new ReentrantLock());
          boolean waited = !lock.tryLock();
          if (waited) {
            // A waiting caller blocks here with no time limit and no cap on waiters, so
            // performWorkOnFail never comes into play, unlike the host's cooperation, which gives
            // up after its configured wait.
            lock.lock();
          }
          try {
            Optional<RET> result = waited || failover ? checkFunction.check() : Optional.empty();
            return result.isPresent() ? result.get() : workFunction.call();
          }
          catch (IOException e) {
            throw new UncheckedIOException(e);
          }
          finally {
            lock.unlock();
          }
        }
      };
    }
  }
}
