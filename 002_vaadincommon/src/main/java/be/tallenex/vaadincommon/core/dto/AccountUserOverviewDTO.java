package be.tallenex.vaadincommon.core.dto;

import be.tallenex.vaadincommon.core.data.MembershipStatus;

import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A membership (AccountUser) as listed: the shared login's name details, the membership status,
 * and the names of its groups, its direct account roles and its effective account roles (direct
 * or through a group). The name sets are filled in after the row is read.
 */
@Getter
@Setter
@NoArgsConstructor
public class AccountUserOverviewDTO extends BaseDTO {

    private String name;

    private String firstName;

    private String lastName;

    private String phone;

    private String email;

    private String username;

    private MembershipStatus status;

    private Set<String> groupNames;

    private Set<String> accountRoleNames;

    private Set<String> effectiveAccountRoleNames;

    /**
     * The row read by the overview queries of AccountUserRepository.
     */
    public AccountUserOverviewDTO(Long id, String uuid, String name, String firstName, String lastName,
                                  String phone, String email, String username, MembershipStatus status) {
        setId(id);
        setUuid(uuid);
        this.name = name;
        this.firstName = firstName;
        this.lastName = lastName;
        this.phone = phone;
        this.email = email;
        this.username = username;
        this.status = status;
    }
}
