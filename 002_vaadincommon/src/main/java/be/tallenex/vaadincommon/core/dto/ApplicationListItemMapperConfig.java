package be.tallenex.vaadincommon.core.dto;

import be.tallenex.vaadincommon.core.data.ApplicationListItem;
import be.tallenex.vaadincommon.core.data.ApplicationListItemTranslation;
import be.tallenex.vaadincommon.core.mapper.BaseMapperConfig;
import be.tallenex.vaadincommon.core.views.admin.applicationlist.item.ApplicationListItemEditDTO;
import be.tallenex.vaadincommon.core.views.admin.applicationlist.item.ApplicationListItemOverviewDTO;
import be.tallenex.vaadincommon.core.views.admin.applicationlist.item.ApplicationListItemTranslationDTO;

import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;

/**
 * Maps list items to and from their edit and overview DTOs. Implemented by hand in
 * ApplicationListItemMapperConfigImpl (no MapStruct {@code @Mapper} here, which would generate a
 * class of that same name); the mapping annotations below describe what that class does.
 */
public interface ApplicationListItemMapperConfig extends BaseMapperConfig<
        ApplicationListItem,
        ApplicationListItemEditDTO,
        ApplicationListItemOverviewDTO> {

    @Override
    @Mappings({
            // Flattens the parent list to its id. Translations are mapped element by element
            // through toTranslationDTO.
            @Mapping(target = "listId", source = "list.id"),
            @Mapping(target = "translations", source = "translations")
    })
    void toEditDTO(ApplicationListItem entity, @MappingTarget ApplicationListItemEditDTO dto);

    @Override
    void toOverviewDTO(ApplicationListItem entity, @MappingTarget ApplicationListItemOverviewDTO dto);

    ApplicationListItemTranslationDTO toTranslationDTO(ApplicationListItemTranslation translation);

    /**
     * Updates leave the parent list and the translations untouched. Callers must change those
     * separately.
     */
    @Override
    @Mappings({
            @Mapping(target = "list", ignore = true),
            @Mapping(target = "translations", ignore = true)
    })
    void updateEntityFromDTO(ApplicationListItemEditDTO dto, @MappingTarget ApplicationListItem entity);
}
