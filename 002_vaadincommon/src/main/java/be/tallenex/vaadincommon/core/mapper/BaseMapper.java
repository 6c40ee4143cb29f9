package be.tallenex.vaadincommon.core.mapper;

import be.tallenex.vaadincommon.core.data.AbstractEntity;
import be.tallenex.vaadincommon.core.dto.BaseDTO;

/**
 * Adds DTO instantiation around a BaseMapperConfig. All field copying is delegated to
 * mapperConfig.
 */
public abstract class BaseMapper<
        Entity extends AbstractEntity,
        Edit extends BaseDTO,
        Overview extends BaseDTO,
        M extends BaseMapperConfig<Entity, Edit, Overview>> {

    /**
     * The class tokens are kept because generics are erased at runtime; they let the
     * single-argument methods create DTOs reflectively.
     */
    private final Class<Edit> editClass;
    private final Class<Overview> overviewClass;
    private M mapperConfig;

    protected BaseMapper(Class<Edit> editDtoClass, Class<Overview> overviewDtoClass, M mapperConfig) {
        this.editClass = editDtoClass;
        this.overviewClass = overviewDtoClass;
        this.mapperConfig = mapperConfig;
    }

    public void toEditDTO(Entity entity, Edit dto) {
        mapperConfig.toEditDTO(entity, dto);
    }

    /**
     * Maps entity to Edit DTO.
     * Instantiates the DTO from the Edit class given to the constructor.
     *
     * @param entity the entity to map
     * @return a new Edit DTO instance populated from the entity, or null if entity is null
     * @throws RuntimeException if the DTO class cannot be instantiated (most likely a missing no-args constructor)
     */
    public Edit toEditDTO(Entity entity) {
        if (entity == null) return null;
        try {
            // Needs an accessible no-args constructor. A private one is found, but newInstance
            // then fails and the failure is wrapped below.
            Edit dto = editClass.getDeclaredConstructor().newInstance();
            toEditDTO(entity, dto);
            return dto;
        } catch (Exception e) {
            // This catch also wraps exceptions thrown by the mapping in toEditDTO(entity, dto),
            // and they get the same message.
            throw new RuntimeException("Failed to instantiate " + editClass.getName() + ". Ensure it has a no-args constructor.", e);
        }
    }

    public void toOverviewDTO(Entity entity, Overview dto) {
        mapperConfig.toOverviewDTO(entity, dto);
    }

    /**
     * Maps entity to Overview DTO.
     * Instantiates the DTO from the Overview class given to the constructor.
     *
     * @param entity the entity to map
     * @return a new Overview DTO instance populated from the entity, or null if entity is null
     * @throws RuntimeException if the DTO class cannot be instantiated (most likely a missing no-args constructor)
     */
    public Overview toOverviewDTO(Entity entity) {
        if (entity == null) return null;
        try {
            Overview dto = overviewClass.getDeclaredConstructor().newInstance();
            toOverviewDTO(entity, dto);
            return dto;
        } catch (Exception e) {
            throw new RuntimeException("Failed to instantiate " + overviewClass.getName() + ". Ensure it has a no-args constructor.", e);
        }
    }

    /**
     * Mutates entity in place and returns nothing.
     */
    public void updateEntityFromDTO(Edit dto, Entity entity) {
        mapperConfig.updateEntityFromDTO(dto, entity);
    }

    public M getMapper() {
        return mapperConfig;
    }
}
