package be.tallenex.vaadincommon.core.dto;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * An AccountRole as listed or offered for selection: its name, description, permissions and
 * their count.
 */
@Getter
@Setter
public class AccountRoleOverviewDTO extends BaseDTO {

    private String name;

    private String description;

    private Set<String> permissions;

    private int permissionCount;
}
