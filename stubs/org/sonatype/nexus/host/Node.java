// Stand-in for the host program: starts one node of the cluster (Spring context, lifecycle, REST with log-in).
package org.sonatype.nexus.host;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.ExceptionMapper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.apache.shiro.config.Ini;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.text.IniRealm;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpHandlerContainer;
import org.glassfish.jersey.server.ContainerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.goodies.lifecycle.LifecycleSupport;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.security.ClientInfo;
import org.sonatype.nexus.security.ClientInfoProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.AutowireCandidateQualifier;
import org.springframework.boot.convert.ApplicationConversionService;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.env.MapPropertySource;

/**
 * One node of the cluster. Settings come from {@code --name=value} arguments, then system properties, then the
 * defaults below. Every node started on the same database joins the same cluster.
 */
public class Node
    implements AutoCloseable
{
  public static final String BASE_PATH = "/service/rest";

  private static final Logger log = LoggerFactory.getLogger(Node.class);

  /**
   * Users, passwords and roles are fixed in this stub, whereas the host keeps its users and roles
   * in its security configuration and lets them be managed there.
   */
  private static final String USERS = "[users]\nadmin = admin123, admin\nnobody = nobody123\nmetrics = metrics123, metrics\n"
      + "[roles]\nadmin = nexus:*\nmetrics = nexus:metrics:read\n";

  private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();

  private final List<LifecycleSupport> started = new ArrayList<>();

  private HttpServer server;

  public static void main(final String[] args) throws Exception {
    Map<String, Object> settings = new HashMap<>();
    for (String arg : args) {
      String[] pair = arg.replaceFirst("^--", "").split("=", 2);
      settings.put(pair[0], pair.length > 1 ? pair[1] : "true");
    }
    Node node = start(settings);
    Runtime.getRuntime().addShutdownHook(new Thread(node::close));
  }

  public static Node start(final Map<String, Object> settings) throws Exception {
    Node node = new Node();
    try {
      node.doStart(settings);
    }
    catch (Exception e) {
      node.close();
      throw e;
    }
    return node;
  }

  public AnnotationConfigApplicationContext context() {
    return context;
  }

  public String url() {
    return "http://localhost:" + server.getAddress().getPort() + BASE_PATH;
  }

  private void doStart(final Map<String, Object> settings) throws Exception {
    Map<String, Object> defaults = new HashMap<>();
    defaults.put("nexus.edition", "pro");
    defaults.put("nexus.datastore.clustered.enabled", "true");
    // The licence sharing of a clustered node needs a cache manager, and only the SQL cache gives one.
    defaults.put("nexus.datastore.sql.cache.enabled", "true");
    defaults.put("nexus.port", "8081");
    context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("arguments", settings));
    context.getEnvironment().getPropertySources().addLast(new MapPropertySource("defaults", defaults));
    context.getBeanFactory().setConversionService(ApplicationConversionService.getSharedInstance());

    Ini users = new Ini();
    users.load(USERS);
    IniRealm realm = new IniRealm();
    // A fixed name (Shiro numbers realms per JVM), so a ticket given on one node is redeemed on another.
    realm.setName("users");
    realm.setIni(users);
    realm.init();
    DefaultSecurityManager securityManager = new DefaultSecurityManager(realm);
    SecurityUtils.setSecurityManager(securityManager);

    JsonMapper mapper = JsonMapper.builder()
        .addModule(new JavaTimeModule())
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        .build();
    context.registerBean("jsonMapper", JsonMapper.class, () -> mapper, definition -> {
      definition.setPrimary(true);
      ((AbstractBeanDefinition) definition).addQualifier(new AutowireCandidateQualifier(Qualifier.class, "default"));
    });
    context.registerBean("repository-configuration", ObjectMapper.class, () -> mapper);
    context.registerBean("nexus-uber", ClassLoader.class, Node.class::getClassLoader);
    context.scan("com.telralix", "org.sonatype");
    context.refresh();

    NodeAccess nodeAccess = context.getBean(NodeAccess.class);
    if (nodeAccess instanceof LifecycleSupport) {
      start((LifecycleSupport) nodeAccess);
    }
    List<Object> managed = new ArrayList<>(context.getBeansWithAnnotation(ManagedLifecycle.class).values());
    managed.sort(Comparator.comparing(bean -> AnnotationUtils.findAnnotation(bean.getClass(), ManagedLifecycle.class).phase()));
    for (Object bean : managed) {
      start((LifecycleSupport) bean);
    }

    ResourceConfig config = new ResourceConfig()
        .register(JacksonFeature.class)
        .register((ContextResolver<ObjectMapper>) type -> mapper)
        .register(new PermissionFilter())
        .register(new MessageMapper());
    context.getBeansOfType(Resource.class).values().forEach(config::registerInstances);
    HttpHandler handler = ContainerFactory.createContainer(JdkHttpHandlerContainer.class, config);
    server = HttpServer.create(new InetSocketAddress(context.getEnvironment().getProperty("nexus.port", Integer.class)), 0);
    server.createContext(BASE_PATH, handler).getFilters().add(new LoginFilter(securityManager));
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    log.info("Node {} started at {}", nodeAccess.getId(), url());
  }

  private void start(final LifecycleSupport bean) throws Exception {
    bean.start();
    started.add(0, bean);
  }

  @Override
  public void close() {
    if (server != null) {
      server.stop(0);
    }
    for (LifecycleSupport bean : started) {
      try {
        bean.stop();
      }
      catch (Exception e) {
        log.warn("Failed to stop {}", bean, e);
      }
    }
    started.clear();
    context.close();
  }

  /**
   * HTTP Basic log-in: binds the Shiro subject and the caller's client info to the request thread.
   */
  private static class LoginFilter
      extends Filter
  {
    private final DefaultSecurityManager securityManager;

    LoginFilter(final DefaultSecurityManager securityManager) {
      this.securityManager = securityManager;
    }

    @Override
    public void doFilter(final HttpExchange exchange, final Chain chain) throws IOException {
      Subject subject = new Subject.Builder(securityManager).buildSubject();
      String header = exchange.getRequestHeaders().getFirst("Authorization");
      if (header != null && header.startsWith("Basic ")) {
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8)
            .split(":", 2);
        try {
          subject.login(new UsernamePasswordToken(credentials[0], credentials.length > 1 ? credentials[1] : ""));
        }
        catch (AuthenticationException e) {
          exchange.sendResponseHeaders(401, -1);
          exchange.close();
          return;
        }
      }
      ThreadContext.bind(subject);
      ClientInfoProvider.setCurrentThreadClientInfo(new ClientInfo(
          subject.getPrincipal() == null ? null : subject.getPrincipal().toString(),
          exchange.getRemoteAddress().getAddress().getHostAddress()));
      try {
        chain.doFilter(exchange);
      }
      finally {
        ClientInfoProvider.setCurrentThreadClientInfo(null);
        ThreadContext.unbindSubject();
      }
    }

    @Override
    public String description() {
      return "HTTP Basic log-in";
    }
  }

  /**
   * Enforces {@link RequiresAuthentication} and {@link RequiresPermissions} on resource methods (401, 403).
   */
  private static class PermissionFilter
      implements ContainerRequestFilter
  {
    @Context
    private ResourceInfo resourceInfo;

    @Override
    public void filter(final ContainerRequestContext request) {
      Method method = resourceInfo.getResourceMethod();
      RequiresPermissions permissions = method.getAnnotation(RequiresPermissions.class);
      boolean authentication = permissions != null || method.isAnnotationPresent(RequiresAuthentication.class);
      Subject subject = SecurityUtils.getSubject();
      if (authentication && !subject.isAuthenticated()) {
        request.abortWith(Response.status(401).header("WWW-Authenticate", "Basic realm=\"node\"").build());
      }
      else if (permissions != null && !subject.isPermittedAll(permissions.value())) {
        request.abortWith(Response.status(403).build());
      }
    }
  }

  /**
   * A refused request without an entity carries its exception's message as a plain text body.
   */
  private static class MessageMapper
      implements ExceptionMapper<WebApplicationException>
  {
    @Override
    public Response toResponse(final WebApplicationException exception) {
      Response response = exception.getResponse();
      if (response.hasEntity()) {
        return response;
      }
      return Response.fromResponse(response).entity(exception.getMessage()).type(MediaType.TEXT_PLAIN).build();
    }
  }
}
