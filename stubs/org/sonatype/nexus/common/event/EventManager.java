// Stand-in for the host's event manager: Guava's EventBus delivering to the @Subscribe methods of EventAware beans.
package org.sonatype.nexus.common.event;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jakarta.inject.Named;
import jakarta.inject.Singleton;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.SubscriberExceptionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.config.BeanPostProcessor;

@Named
@Singleton
public class EventManager
    implements BeanPostProcessor, DisposableBean
{
  private static final Logger log = LoggerFactory.getLogger(EventManager.class);

  private final ExecutorService executor = Executors.newCachedThreadPool();

  private final EventBus syncBus = new EventBus(EventManager::logFailure);

  // The executor runs on the thread that dispatches, so it hands that thread's replicating flag on to the worker.
  private final EventBus asyncBus = new AsyncEventBus(command -> {
    boolean replicating = EventHelper.isReplicating();
    executor.execute(() -> {
      if (replicating) {
        EventHelper.asReplicating(command);
      }
      else {
        command.run();
      }
    });
  }, EventManager::logFailure);

  public void post(final Object event) {
    syncBus.post(event);
    // The async bus queues events of all threads together: one poster at a time makes each thread dispatch only its own.
    synchronized (asyncBus) {
      asyncBus.post(event);
    }
  }

  @Override
  public Object postProcessAfterInitialization(final Object bean, final String beanName) {
    if (bean instanceof EventAware.Asynchronous) {
      asyncBus.register(bean);
    }
    else if (bean instanceof EventAware) {
      syncBus.register(bean);
    }
    return bean;
  }

  @Override
  public void destroy() {
    executor.shutdown();
  }

  private static void logFailure(final Throwable cause, final SubscriberExceptionContext context) {
    log.error("Subscriber {} failed on {}", context.getSubscriber(), context.getEvent(), cause);
  }
}
