// Stand-in for the host's data store: a HikariCP pool and a MyBatis session factory for the "nexus" store.
package org.sonatype.nexus.datastore.api;

import java.io.InputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.sonatype.goodies.common.ComponentSupport;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

@Named
@Singleton
public class DataSessionSupplier
    extends ComponentSupport
    implements DisposableBean
{
  public static final String STORE_NAME = "nexus";

  // rooted in the packages, so a class path entry for the working directory doesn't find source copies
  private static final String[] MAPPER_PATTERNS = {"classpath*:com/**/*DAO.xml", "classpath*:org/**/*DAO.xml"};

  private static final String CREATE_SCHEMA = ".createSchema";

  // serializes schema creation between nodes that start at the same time
  private static final String LOCK_SCHEMA = "SELECT pg_advisory_xact_lock(" + 0x6e657875735f6462L + ")";

  private final HikariDataSource dataSource;

  private final SqlSessionFactory sessionFactory;

  @Inject
  public DataSessionSupplier(
      @Value("${nexus.datasource.url:jdbc:postgresql://localhost:5432/nexus}") final String url,
      @Value("${nexus.datasource.username:nexus}") final String username,
      @Value("${nexus.datasource.password:nexus}") final String password) throws Exception
  {
    HikariConfig config = new HikariConfig();
    config.setPoolName(STORE_NAME);
    config.setJdbcUrl(url);
    config.setUsername(username);
    config.setPassword(password);
    dataSource = new HikariDataSource(config);
    try {
      Configuration configuration =
          new Configuration(new Environment(STORE_NAME, new JdbcTransactionFactory(), dataSource));
      configuration.setMapUnderscoreToCamelCase(true);
      loadMappers(configuration);
      sessionFactory = new SqlSessionFactoryBuilder().build(configuration);
      createSchemas();
    }
    catch (Exception | Error e) {
      dataSource.close();
      throw e;
    }
  }

  /**
   * Gives a pooled auto-commit connection of the store; the caller closes it.
   */
  public Connection openConnection(final String storeName) throws SQLException {
    // The store name is not used here, since this stub keeps a single pool, whereas the host opens
    // a connection to the data store of that name.
    return dataSource.getConnection();
  }

  /**
   * Gives a MyBatis session of the store; nothing is committed until the caller commits.
   */
  public SqlSession openSession() {
    return sessionFactory.openSession();
  }

  /**
   * Makes the table of a stand-in that writes by JDBC, under the same lock as the mappers' schemas.
   */
  public void createTable(final String createTable) {
    try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
      connection.setAutoCommit(false);
      statement.execute(LOCK_SCHEMA);
      statement.execute(createTable);
      connection.commit();
    }
    catch (SQLException e) {
      throw new DataAccessException("Could not create the table", e);
    }
  }

  @Override
  public void destroy() {
    dataSource.close();
  }

  private void loadMappers(final Configuration configuration) throws Exception {
    PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(getClass().getClassLoader());
    Resource[] mappers = Stream.of(MAPPER_PATTERNS).flatMap(pattern -> {
      try {
        return Stream.of(resolver.getResources(pattern));
      }
      catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }).toArray(Resource[]::new);
    Arrays.sort(mappers, Comparator.comparing(Resource::getDescription));
    for (Resource mapper : mappers) {
      log.debug("Loading mapper {}", mapper);
      try (InputStream in = mapper.getInputStream()) {
        new XMLMapperBuilder(in, configuration, mapper.getURL().toString(), configuration.getSqlFragments())
            .parse();
      }
    }
  }

  private void createSchemas() throws SQLException {
    List<String> statements = sessionFactory.getConfiguration().getMappedStatementNames().stream()
        .filter(name -> name.endsWith(CREATE_SCHEMA) && name.length() > CREATE_SCHEMA.length())
        .sorted()
        .toList();
    try (SqlSession session = sessionFactory.openSession()) {
      try (Statement lock = session.getConnection().createStatement()) {
        lock.execute(LOCK_SCHEMA);
      }
      for (String statement : statements) {
        log.debug("Creating schema {}", statement);
        session.update(statement);
      }
      session.commit(true);
    }
  }
}
