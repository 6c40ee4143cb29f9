package be.tallenex.vaadincommon.core.data;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * One stored configuration value. A row is system-level when entityType and entityId are both
 * null, and otherwise bound to that entity; scope names the configuration level it was set on.
 */
@Entity
@Table(name = "configuration")
public class Configuration extends MigratableEntity {

    @Column(nullable = false)
    private String name;

    @Column(columnDefinition = "text")
    private String value;

    private String dataType;

    private String scope;

    private String entityType;

    private Long entityId;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public void setDataType(final String dataType) {
        this.dataType = dataType;
    }

    public void setScope(final String scope) {
        this.scope = scope;
    }

    public void setEntityType(final String entityType) {
        this.entityType = entityType;
    }

    public void setEntityId(final Long entityId) {
        this.entityId = entityId;
    }
}
