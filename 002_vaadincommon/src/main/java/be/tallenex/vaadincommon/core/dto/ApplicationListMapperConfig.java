/*
 * MapStruct interface with a Spring-generated implementation that copies `ApplicationList` fields
 * into edit and overview DTOs and copies edits back onto the entity.
 */
package be.tallenex.vaadincommon.core.dto;

import be.tallenex.vaadincommon.core.data.ApplicationList;
import be.tallenex.vaadincommon.core.mapper.BaseMapperConfig;
import be.tallenex.vaadincommon.core.views.admin.applicationlist.list.ApplicationListEditDTO;
import be.tallenex.vaadincommon.core.views.admin.applicationlist.list.ApplicationListOverviewDTO;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;

@Mapper(componentModel = "spring")
public interface ApplicationListMapperConfig extends
        BaseMapperConfig<ApplicationList, ApplicationListEditDTO, ApplicationListOverviewDTO> {

    @Override
    @Mapping(target = "accountId", source = "account.id")
    void toEditDTO(ApplicationList entity, @MappingTarget ApplicationListEditDTO dto);

    @Override
    @Mapping(target = "itemCount", expression = "java(entity.getItems().size())")
    void toOverviewDTO(ApplicationList entity, @MappingTarget ApplicationListOverviewDTO dto);

    @Override
    @Mappings({
            // The account, items and `sortOrder` are left untouched when edits are applied.
            // Changing them requires separate code.
            @Mapping(target = "account", ignore = true),
            @Mapping(target = "items", ignore = true),
            @Mapping(target = "sortOrder", ignore = true)
    })
    void updateEntityFromDTO(ApplicationListEditDTO dto, @MappingTarget ApplicationList entity);
}
