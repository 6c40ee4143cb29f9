/*
 * Generic base for entity services that forwards each call to the repository passed in at
 * construction. Subclasses fix the entity and repository types and add their own queries.
 */
package be.tallenex.vaadincommon.core.services;

import be.tallenex.vaadincommon.core.data.AbstractEntity;
import be.tallenex.vaadincommon.core.data.AbstractRepository;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;

public abstract class AbstractService<T extends AbstractEntity, R extends AbstractRepository<T>> {
    /**
     * Protected, so subclasses can run their own repository queries directly.
     */
    protected R repository;

    public AbstractService(R repository) {
        this.repository = repository;
    }

    public T save(T prospect) {
        return (T) this.repository.save(prospect);
    }

    public void deleteById(Long id) {
        this.repository.deleteById(id);
    }

    public Optional<T> getById(Long id) {
        return this.repository.findById(id);
    }

    /**
     * Looks up by the public UUID rather than by the numeric id.
     */
    public Optional<T> getByUuid(String uuid) {
        return this.repository.findByUuid(uuid);
    }

    public int count() {
        return (int) this.repository.count();
    }

    public Page<T> list(Pageable pageable) {
        return this.repository.findAll(pageable);
    }

    public Page<T> list(Pageable pageable, Specification<T> filter) {
        // The Specification overload takes the filter first, so the arguments are swapped compared
        // with this method.
        return this.repository.findAll(filter, pageable);
    }
}
