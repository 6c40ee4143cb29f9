/*
 * Spring component that wires account roles into the generic `BaseMapper`, giving it the DTO
 * classes and the MapStruct-generated field mapping.
 */
package be.tallenex.vaadincommon.core.dto;

import be.tallenex.vaadincommon.core.data.AccountRole;
import be.tallenex.vaadincommon.core.mapper.BaseMapper;

import org.springframework.stereotype.Component;

@Component
public class AccountRoleMapper extends BaseMapper<
        AccountRole,
        AccountRoleEditDTO,
        AccountRoleOverviewDTO,
        AccountRoleMapperConfig
        > {

    /**
     * Passes the edit and overview DTO classes, together with the injected mapper config, to
     * `BaseMapper`.
     */
    public AccountRoleMapper(AccountRoleMapperConfig mapperConfig) {
        super(AccountRoleEditDTO.class, AccountRoleOverviewDTO.class, mapperConfig);
    }


}
