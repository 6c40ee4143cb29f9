package be.tallenex.vaadincommon.core.dto;

import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.mapper.BaseMapper;

import org.springframework.stereotype.Component;

/**
 * Wires the membership conversions from AccountUserMapperConfig into BaseMapper, along with the
 * edit and overview DTO classes.
 */
@Component
public class AccountUserMapper extends BaseMapper<
        AccountUser,
        AccountUserEditDTO,
        AccountUserOverviewDTO,
        AccountUserMapperConfig
        > {

    public AccountUserMapper(AccountUserMapperConfig mapperConfig) {
        super(AccountUserEditDTO.class, AccountUserOverviewDTO.class, mapperConfig);
    }
}
