/*
 * Mapped superclass that gives subclasses a unique, nullable legacyId column on top of
 * AbstractEntity.
 */
package be.tallenex.vaadincommon.core.data;

import jakarta.persistence.Column;
import jakarta.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class MigratableEntity extends AbstractEntity {

	@Column(unique = true)
	private String legacyId;

	public String getLegacyId() {
		return legacyId;
	}

	public void setLegacyId(final String legacyId) {
		this.legacyId = legacyId;
	}

}
