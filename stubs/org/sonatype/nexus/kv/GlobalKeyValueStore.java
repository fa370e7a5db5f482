// Stand-in for the host's global key-value store: entries shared by all nodes, kept in a database table (JDBC).
package org.sonatype.nexus.kv;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.datastore.api.DataAccessException;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Singleton
public class GlobalKeyValueStore
    extends ComponentSupport
{
  private static final String STORE = "nexus";

  private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS global_key_value ("
      + " key VARCHAR(400) NOT NULL PRIMARY KEY,"
      + " type VARCHAR(20) NOT NULL,"
      + " value TEXT)";

  private static final String SELECT = "SELECT type, value FROM global_key_value WHERE key = ?";

  private static final String UPSERT = "INSERT INTO global_key_value (key, type, value) VALUES (?, ?, ?)"
      + " ON CONFLICT (key) DO UPDATE SET type = EXCLUDED.type, value = EXCLUDED.value";

  private static final String DELETE = "DELETE FROM global_key_value WHERE key = ?";

  private final DataSessionSupplier sessionSupplier;

  private final ObjectMapper reader;

  private final ObjectMapper writer;

  @Inject
  public GlobalKeyValueStore(final DataSessionSupplier sessionSupplier, final JsonMapper mapper) {
    this.sessionSupplier = checkNotNull(sessionSupplier);
    this.reader = checkNotNull(mapper);
    // Objects are kept by their fields: some getters (e.g. a boxed Boolean isX()) are not Jackson properties.
    this.writer = mapper.copy()
        .setVisibility(PropertyAccessor.ALL, Visibility.NONE)
        .setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
        .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
    sessionSupplier.createTable(CREATE_TABLE);
  }

  public Optional<NexusKeyValue> getKey(final String key) {
    try (Connection connection = sessionSupplier.openConnection(STORE);
         PreparedStatement statement = connection.prepareStatement(SELECT)) {
      statement.setString(1, key);
      try (ResultSet rows = statement.executeQuery()) {
        if (!rows.next()) {
          return Optional.empty();
        }
        ValueType type = ValueType.valueOf(rows.getString(1));
        String json = rows.getString(2);
        Object value = json == null ? null : reader.readValue(json, Object.class);
        return Optional.of(new NexusKeyValue(key, type, value));
      }
    }
    catch (SQLException | JsonProcessingException e) {
      throw new DataAccessException("Could not read key " + key, e);
    }
  }

  public void setKey(final NexusKeyValue keyValue) {
    checkNotNull(keyValue.getKey());
    checkNotNull(keyValue.getType());
    try (Connection connection = sessionSupplier.openConnection(STORE);
         PreparedStatement statement = connection.prepareStatement(UPSERT)) {
      statement.setString(1, keyValue.getKey());
      statement.setString(2, keyValue.getType().name());
      statement.setString(3, keyValue.getValue() == null ? null : writer.writeValueAsString(keyValue.getValue()));
      statement.executeUpdate();
    }
    catch (SQLException | JsonProcessingException e) {
      throw new DataAccessException("Could not write key " + keyValue.getKey(), e);
    }
  }

  public void removeKey(final String key) {
    try (Connection connection = sessionSupplier.openConnection(STORE);
         PreparedStatement statement = connection.prepareStatement(DELETE)) {
      statement.setString(1, key);
      statement.executeUpdate();
    }
    catch (SQLException e) {
      throw new DataAccessException("Could not remove key " + key, e);
    }
  }
}
