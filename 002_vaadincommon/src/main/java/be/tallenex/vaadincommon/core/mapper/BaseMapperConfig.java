/*
 * Declares the three mapping operations between an entity and its edit and overview DTOs, which a
 * mapper delegates to.
 */
package be.tallenex.vaadincommon.core.mapper;

import be.tallenex.vaadincommon.core.data.AbstractEntity;
import be.tallenex.vaadincommon.core.dto.BaseDTO;

public interface BaseMapperConfig<Entity extends AbstractEntity, Edit extends BaseDTO, Overview extends BaseDTO> {
    void toEditDTO(Entity entity, Edit dto);
    void toOverviewDTO(Entity entity, Overview dto);
    void updateEntityFromDTO(Edit dto, Entity entity);
}
