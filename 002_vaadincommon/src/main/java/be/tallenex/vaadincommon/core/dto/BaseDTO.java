package be.tallenex.vaadincommon.core.dto;

import be.tallenex.vaadincommon.core.data.HasUuid;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

/**
 * Base of the edit and overview DTOs: the id and uuid of the entity shown. A DTO without an id
 * stands for an entity that is not saved yet. Two DTOs are equal when they are of the same class
 * and carry the same id; a DTO without an id equals only itself.
 */
@Getter
@Setter
public abstract class BaseDTO implements HasUuid {

    private Long id;

    private String uuid;

    public boolean isNew() {
        return id == null;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return id != null && id.equals(((BaseDTO) o).id);
    }

    /**
     * A DTO's id is set once, when it is read from its entity, so the hash can follow the id.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
