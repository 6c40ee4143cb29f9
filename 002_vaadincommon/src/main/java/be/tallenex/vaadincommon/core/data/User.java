package be.tallenex.vaadincommon.core.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.Lob;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.util.HashSet;
import java.util.Set;

/**
 * Single-table inheritance lets the subclasses built through UserFactory share the users table.
 */
@Entity
@Table(name = "users", uniqueConstraints = {
        @UniqueConstraint(name = "ux_user_username", columnNames = {"username"})})
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class User extends AbstractEntity implements IUser {

    @Column(nullable = false, unique = true)
    private String username;

    private String name;

    // Keeps the password hash out of any JSON produced by Jackson.
    @JsonIgnore
    private String hashedPassword;

    @Lob
    @Column(length = 1_000_000)
    private byte[] profilePicture;

    private String forgotPasswordToken;

    @Column(nullable = false)
    @SuppressWarnings("FieldMayBeFinal")
    private boolean passwordChangeRequired = false;

    // Removing an element from this set deletes the AccountUser row on flush. The set is final, so
    // it is only ever mutated, never replaced.
    @OneToMany(mappedBy = "user", cascade = CascadeType.ALL, orphanRemoval = true)
    private final Set<AccountUser> accountUsers = new HashSet<>();

    public User() {
    }

    public User(final String username) {
        this.username = username;
    }

    public User(final String username, final String hashedPassword) {
        this.username = username;
        this.hashedPassword = hashedPassword;
    }

    @Override
    public String getUsername() {
        return username;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public String getHashedPassword() {
        return hashedPassword;
    }

    @Override
    public void setHashedPassword(final String hashedPassword) {
        this.hashedPassword = hashedPassword;
    }

    public byte[] getProfilePicture() {
        return profilePicture;
    }

    public void setProfilePicture(final byte[] profilePicture) {
        this.profilePicture = profilePicture;
    }

    @Override
    public String getForgotPasswordToken() {
        return forgotPasswordToken;
    }

    @Override
    public void setForgotPasswordToken(final String forgotPasswordToken) {
        this.forgotPasswordToken = forgotPasswordToken;
    }

    // The membership is built through the factory so that AccountUser subclasses can be used.
    // Whether a duplicate is kept depends on AccountUser equality.
    public void addAccountUser(AccountUserFactory entityFactory, Account account, Role role, MembershipStatus status, User invitedBy) {
        AccountUser m = entityFactory.buildAccountUser(this, account, role, status, invitedBy);
        accountUsers.add(m);
    }

    public void removeAccountUser(Account account) {
        // Drops every membership for that account, and orphan removal then deletes those rows.
        accountUsers.removeIf(m -> m.getAccount().equals(account));
    }

    public Set<AccountUser> getAccountUsers() {
        return accountUsers;
    }

    // True if any membership, in any account, holds SYSTEM_ADMIN. Memberships whose role set is
    // null are skipped.
    public boolean isSystemAdmin() {
        return accountUsers.stream()
                .anyMatch(au -> au.getRoles() != null && au.getRoles().contains(Role.SYSTEM_ADMIN));
    }

    public boolean hasRole(Role role) {
        return accountUsers.stream()
                .anyMatch(au -> au.getRoles() != null && au.getRoles().contains(role));
    }

    // Same check as hasRole, but only for memberships of the given account.
    public boolean hasRoleInAccount(Account account, Role role) {
        return accountUsers.stream()
                .filter(au -> au.getAccount().equals(account))
                .anyMatch(au -> au.getRoles() != null && au.getRoles().contains(role));
    }


    @Override
    public boolean isPasswordChangeRequired() {
        return passwordChangeRequired;
    }

    @Override
    public void setPasswordChangeRequired(boolean passwordChangeRequired) {
        this.passwordChangeRequired = passwordChangeRequired;
    }


}
