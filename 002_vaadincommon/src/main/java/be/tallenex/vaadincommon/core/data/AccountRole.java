package be.tallenex.vaadincommon.core.data;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.HashSet;
import java.util.Set;

/**
 * A role defined by an account: a named set of permissions that members get directly or through
 * their user groups.
 */
@Entity
@Table(name = "account_role")
public class AccountRole extends AbstractEntity {

    @ManyToOne(optional = false)
    @JoinColumn(name = "account_id", nullable = false)
    private Account account;

    @Column(nullable = false)
    private String name;

    private String description;

    // Loaded with the role, because authorities are resolved from it outside a transaction.
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "account_role_permissions", joinColumns = @JoinColumn(name = "account_role_id"))
    @Column(name = "permission")
    private Set<String> permissions = new HashSet<>();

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

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    // Returns the live set, so added or removed permissions are stored with the role.
    public Set<String> getPermissions() {
        return permissions;
    }
}
