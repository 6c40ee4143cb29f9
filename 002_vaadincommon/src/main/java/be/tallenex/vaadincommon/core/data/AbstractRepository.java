/*
 * Shared Spring Data base for repositories of entities keyed by a Long id, adding lookup and
 * existence checks by uuid; NoRepositoryBean stops Spring from creating it as a repository of its
 * own.
 */
package be.tallenex.vaadincommon.core.data;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.NoRepositoryBean;

@NoRepositoryBean
public interface AbstractRepository<T extends AbstractEntity> extends JpaRepository<T, Long>, JpaSpecificationExecutor<T> {
  Optional<T> findByUuid(String uuid);
  boolean existsByUuid(String uuid);
}
