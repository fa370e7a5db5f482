/*
 * Wraps SupportZipInfoDAO so that each create, read, update, remove, list and paged browse runs in
 * its own @Transactional scope, with dao() resolving the DAO inside that transaction. The bean is
 * registered only for the pro edition when nexus.datastore.clustered.enabled is true, and it is
 * qualified as mybatis.
 */
package com.telralix.nexus.distributed.internal.supportzip.store;

import com.google.common.collect.ImmutableList;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.distributed.supportzip.SupportZipInfoData;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.List;
import java.util.Optional;

import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.datastore.ConfigStoreSupport;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.transaction.Transactional;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * {@link SupportZipInfoData} Data accessor
 */
@Component
@ConditionalOnEdition(pro = true)
@Qualifier("mybatis")
@Singleton
@ConditionalOnProperty(name = "nexus.datastore.clustered.enabled", havingValue = "true")
public class SupportZipInfoStore extends ConfigStoreSupport<SupportZipInfoDAO> {

  /**
   * The session supplier goes to ConfigStoreSupport, which needs it to open the sessions that
   * dao() works in.
   */
  @Inject
  public SupportZipInfoStore(final DataSessionSupplier sessionSupplier) {
    super(sessionSupplier);
  }

  @Transactional
  public void createSupportZipInfo(final SupportZipInfoData supportZipInfo) {
    dao().createSupportZipInfo(supportZipInfo);
  }

  @Transactional
  public Optional<SupportZipInfoData> readSupportZipInfo(String nodeId) {
    return dao().readSupportZipInfo(nodeId);
  }

  @Transactional
  public int removeSupportZipInfo(String nodeId) {
    return dao().removeSupportZipInfo(nodeId);
  }

  @Transactional
  public int updateSupportZipInfo(final SupportZipInfoData supportZipInfo) {
    return dao().updateSupportZipInfo(supportZipInfo);
  }

  /**
   * ImmutableList.copyOf walks the whole browse result while the transaction is still open, so
   * callers get a list they cannot modify.
   */
  @Transactional
  public List<SupportZipInfoData> list() {
    return ImmutableList.copyOf(dao().browse());
  }

  /**
   * Passes limit and token straight through, so paging is done by feeding each returned token back
   * in.
   */
  @Transactional
  public Continuation<SupportZipInfoData> browse(final int limit, final String continuationToken) {
    return dao().browse(limit, continuationToken);
  }
}
