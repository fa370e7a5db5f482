// Stand-in for the host's store base class: dao() gives the DAO of the type argument, each call in its own session.
package org.sonatype.nexus.datastore;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.SQLException;
import java.util.List;

import com.google.common.base.Throwables;
import com.google.common.reflect.TypeToken;
import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.reflection.ParamNameResolver;
import org.apache.ibatis.session.SqlSession;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.common.entity.ContinuationList;
import org.sonatype.nexus.datastore.api.DataAccess;
import org.sonatype.nexus.datastore.api.DataAccessException;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.datastore.api.DuplicateKeyException;
import org.sonatype.nexus.datastore.api.SerializedAccessException;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class ConfigStoreSupport<T extends DataAccess>
    extends ComponentSupport
{
  private static final String UNIQUE_VIOLATION = "23505";

  private static final String SERIALIZATION_FAILURE = "40001";

  private final DataSessionSupplier sessionSupplier;

  private final Class<T> daoType;

  private final T dao;

  @SuppressWarnings("unchecked")
  protected ConfigStoreSupport(final DataSessionSupplier sessionSupplier) {
    this.sessionSupplier = checkNotNull(sessionSupplier);
    this.daoType = (Class<T>) TypeToken.of(getClass())
        .resolveType(ConfigStoreSupport.class.getTypeParameters()[0])
        .getRawType();
    this.dao = daoType.cast(Proxy.newProxyInstance(daoType.getClassLoader(), new Class<?>[]{daoType},
        (InvocationHandler) this::invoke));
  }

  protected T dao() {
    return dao;
  }

  private Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
    if (method.getDeclaringClass() == Object.class) {
      return switch (method.getName()) {
        case "equals" -> proxy == args[0];
        case "hashCode" -> System.identityHashCode(proxy);
        default -> daoType.getSimpleName() + "@" + getClass().getSimpleName();
      };
    }
    try (SqlSession session = sessionSupplier.openSession()) {
      Object result = execute(session, method, args);
      session.commit(true);
      return result;
    }
    catch (PersistenceException e) {
      throw translate(e);
    }
  }

  private Object execute(final SqlSession session, final Method method, final Object[] args) throws Throwable {
    Class<?> returnType = method.getReturnType();
    if (returnType == Continuation.class || returnType == Iterable.class) {
      // MyBatis maps neither type to a list of rows itself
      Object parameter = new ParamNameResolver(session.getConfiguration(), method).getNamedParams(args);
      List<Object> rows = session.selectList(daoType.getName() + "." + method.getName(), parameter);
      return returnType == Continuation.class ? new ContinuationList<>(rows) : rows;
    }
    try {
      return method.invoke(session.getMapper(daoType), args);
    }
    catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  private static DataAccessException translate(final PersistenceException e) {
    SQLException sqlException = Throwables.getCausalChain(e).stream()
        .filter(SQLException.class::isInstance)
        .map(SQLException.class::cast)
        .findFirst()
        .orElse(null);
    String state = sqlException == null ? null : sqlException.getSQLState();
    if (UNIQUE_VIOLATION.equals(state)) {
      return new DuplicateKeyException(sqlException);
    }
    if (SERIALIZATION_FAILURE.equals(state)) {
      return new SerializedAccessException(sqlException);
    }
    return new DataAccessException(e.getMessage(), e);
  }
}
