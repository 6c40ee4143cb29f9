package be.tallenex.vaadincommon.core.dto;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * A UserGroup as offered for selection: its name and the account roles it grants.
 */
@Getter
@Setter
public class UserGroupOverviewDTO extends BaseDTO {

    private String name;

    private Set<AccountRoleOverviewDTO> accountRoles;
}
