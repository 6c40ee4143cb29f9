/*
 * MapStruct interface with a Spring-generated implementation that copies account role fields into
 * edit and overview DTOs and back onto the entity.
 */
package be.tallenex.vaadincommon.core.dto;

import be.tallenex.vaadincommon.core.data.AccountRole;
import be.tallenex.vaadincommon.core.mapper.BaseMapperConfig;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;

@Mapper(componentModel = "spring")
public interface AccountRoleMapperConfig extends
        BaseMapperConfig<AccountRole, AccountRoleEditDTO, AccountRoleOverviewDTO> {

    @Override
    void toEditDTO(AccountRole entity, @MappingTarget AccountRoleEditDTO dto);

    @Override
    @Mappings({
            // `permissionCount` is 0 when permissions is null, and otherwise equals the number of
            // permissions.
            @Mapping(
                    target = "permissionCount",
                    expression = "java(entity.getPermissions() == null ? 0 : entity.getPermissions().size())"
            ),
            @Mapping(target = "permissions", source = "permissions")
    })
    void toOverviewDTO(AccountRole entity, @MappingTarget AccountRoleOverviewDTO dto);

    /**
     * When edits are copied back, the role's account link is left unchanged.
     */
    @Override
    @Mapping(target = "account", ignore = true)
    void updateEntityFromDTO(AccountRoleEditDTO dto, @MappingTarget AccountRole entity);
}
