package be.tallenex.vaadincommon.core.data;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.HashSet;
import java.util.Set;

/**
 * A group of account users within one account. Its account roles apply to every active member.
 * SINGLE_TABLE lets the subclasses built through UserGroupFactory share the user_group table.
 */
@Entity
@Table(name = "user_group")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class UserGroup extends AbstractEntity {

    @ManyToOne(optional = false)
    @JoinColumn(name = "account_id", nullable = false)
    private Account account;

    @Column(nullable = false)
    private String name;

    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "user_group_account_roles",
            joinColumns = @JoinColumn(name = "user_group_id"),
            inverseJoinColumns = @JoinColumn(name = "account_role_id"))
    private Set<AccountRole> accountRoles = new HashSet<>();

    // Mapped by UserGroupMembership.group; the rows are created and removed from the AccountUser
    // side, and deleted with the group.
    @OneToMany(mappedBy = "group", cascade = CascadeType.REMOVE)
    private Set<UserGroupMembership> memberships = new HashSet<>();

    public Account getAccount() {
        return account;
    }

    public void setAccount(final Account account) {
        this.account = account;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public Set<AccountRole> getAccountRoles() {
        return accountRoles;
    }

    public Set<UserGroupMembership> getMemberships() {
        return memberships;
    }
}
