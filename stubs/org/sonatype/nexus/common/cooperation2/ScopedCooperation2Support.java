// Stand-in for the host's base of cooperations: builds the key from scope and action and hands it to perform().
package org.sonatype.nexus.common.cooperation2;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Optional;

import org.sonatype.goodies.common.ComponentSupport;

public abstract class ScopedCooperation2Support
    extends ComponentSupport
    implements Cooperation2
{
  protected final String scope;

  protected final Config config;

  protected ScopedCooperation2Support(final String scope, final Config config) {
    this.scope = scope;
    this.config = config;
  }

  protected abstract static class ScopedCooperation2Builder<RET>
      implements Cooperation2.Builder<RET>
  {
    private final ScopedCooperation2Support owner;

    protected CooperationKey cooperationKey;

    protected boolean performWorkOnFail;

    protected IOCall<RET> workFunction;

    protected IOCheck<RET> checkFunction = Optional::empty;

    protected ScopedCooperation2Builder(final ScopedCooperation2Support owner, final IOCall<RET> workFunction) {
      this.owner = owner;
      this.workFunction = workFunction;
      this.performWorkOnFail = owner.config.performWorkOnFail();
    }

    @Override
    public Cooperation2.Builder<RET> checkFunction(final IOCheck<RET> checkFunction) {
      this.checkFunction = checkFunction;
      return this;
    }

    @Override
    public RET cooperate(final String action) throws IOException {
      cooperationKey = new CooperationKey(owner.scope, action);
      try {
        // the first attempt does the work unless another caller holds the key (a caller's check function may always
        // find a value, e.g. one that says "someone else did it")
        return perform(false);
      }
      catch (UncheckedIOException e) {
        throw e.getCause();
      }
    }

    /**
     * Does the work or joins another caller's result; failover says whether to look for an existing result first.
     */
    protected abstract RET perform(Boolean failover);
  }
}
