package be.tallenex.vaadincommon.core.dto;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * Edit form values of an AccountRole.
 */
@Getter
@Setter
public class AccountRoleEditDTO extends BaseDTO {

    private String name;

    private String description;

    private Set<String> permissions;
}
