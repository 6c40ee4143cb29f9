package be.tallenex.vaadincommon.core.dto;

import be.tallenex.vaadincommon.core.data.Role;

import java.time.LocalDate;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * Edit form values of a membership (AccountUser): the shared login's personal details and
 * address, the membership's active flag and roles, and the account roles and groups chosen for it.
 */
@Getter
@Setter
public class AccountUserEditDTO extends BaseDTO {

    private String name;

    private String username;

    private String firstName;

    private String lastName;

    private String email;

    private String phone;

    private String addressLine1;

    private String addressLine2;

    private String addressLine3;

    private String addressLine4;

    private String zipcode;

    private String city;

    private String province;

    private String country;

    private LocalDate birthDate;

    private String preferredLanguage;

    private boolean active;

    private Set<Role> roles;

    private Set<AccountRoleOverviewDTO> accountRoles;

    private Set<UserGroupOverviewDTO> groups;
}
