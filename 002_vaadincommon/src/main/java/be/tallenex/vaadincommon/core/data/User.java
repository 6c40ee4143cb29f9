/*
 * Persists a login account in the single "users" table, which subclasses share through
 * SINGLE_TABLE inheritance. It holds profile data, the password hash, a password-reset token and a
 * forced-change flag, plus the AccountUser memberships that tie the user to accounts with roles.
 * The role checks scan those memberships. Memberships are built through an AccountUserFactory, and
 * because of the cascade they are saved and deleted with the user.
 */
package be.tallenex.vaadincommon.core.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.Lob;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@Entity
@Table(name = "users", uniqueConstraints = {
        @UniqueConstraint(name = "ux_user_username", columnNames = {"username"})})
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class User extends AbstractEntity implements IUser {

    // Uniqueness is declared both on the column and as the named constraint ux_user_username on
    // the table.
    @Column(nullable = false, unique = true)
    private String username;

    private String name;

    private String email;

    private String firstName;

    private String lastName;

    private String phone;

    private String preferredLanguage;

    private Date birthDate;

    @Embedded
    private Address address;

    /**
     * Null counts as active, see {@link #isLoginEnabled(Boolean)}.
     */
    private Boolean active;

    // Kept out of JSON output.
    @JsonIgnore
    private String hashedPassword;

    // Stored as a large object; the column length allows up to 1,000,000 bytes.
    @Lob
    @Column(length = 1_000_000)
    private byte[] profilePicture;

    // Reset token; forgotPasswordTokenCreatedAt records when it was issued.
    private String forgotPasswordToken;

    private Date forgotPasswordTokenCreatedAt;

    // The column is non-null and the primitive defaults to false, so a new user is not forced to
    // change their password.
    @Column(nullable = false)
    @SuppressWarnings("FieldMayBeFinal")
    private boolean passwordChangeRequired = false;

    // With orphanRemoval, a membership removed from this set is deleted at the next flush. The
    // getter returns this live set, so callers' changes persist.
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

    public String getEmail() {
        return email;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    /**
     * First and last name joined by a space, leaving out the blank ones; "" when both are blank.
     */
    public String getFullName() {
        // For example, firstName " Ann " with lastName null gives "Ann".
        return Stream.of(firstName, lastName)
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(part -> !part.isEmpty())
                .collect(Collectors.joining(" "));
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(final String phone) {
        this.phone = phone;
    }

    public String getPreferredLanguage() {
        return preferredLanguage;
    }

    public void setPreferredLanguage(final String preferredLanguage) {
        this.preferredLanguage = preferredLanguage;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(final Date birthDate) {
        this.birthDate = birthDate;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(final Address address) {
        this.address = address;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(final Boolean active) {
        this.active = active;
    }

    // A null flag counts as enabled; only Boolean.FALSE disables login.
    public boolean isLoginEnabled() {
        return isLoginEnabled(active);
    }

    /**
     * A user may log in unless the active flag is explicitly false.
     */
    public static boolean isLoginEnabled(final Boolean active) {
        return !Boolean.FALSE.equals(active);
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

    public Date getForgotPasswordTokenCreatedAt() {
        return forgotPasswordTokenCreatedAt;
    }

    public void setForgotPasswordTokenCreatedAt(final Date forgotPasswordTokenCreatedAt) {
        this.forgotPasswordTokenCreatedAt = forgotPasswordTokenCreatedAt;
    }

    // The factory builds the membership so that AccountUser subclasses can be used; it is added to
    // the cascaded set and returned for further setup.
    public AccountUser addAccountUser(AccountUserFactory entityFactory, Account account, Role role, MembershipStatus status, User invitedBy) {
        AccountUser m = entityFactory.buildAccountUser(this, account, role, status, invitedBy);
        accountUsers.add(m);
        return m;
    }

    public void removeAccountUser(Account account) {
        // Removes every membership for the given account; orphan removal then deletes the rows.
        accountUsers.removeIf(m -> m.getAccount().equals(account));
    }

    public Set<AccountUser> getAccountUsers() {
        return accountUsers;
    }

    // True if any membership, in any account, holds SYSTEM_ADMIN; memberships with null roles are
    // skipped.
    public boolean isSystemAdmin() {
        return accountUsers.stream()
                .anyMatch(au -> au.getRoles() != null && au.getRoles().contains(Role.SYSTEM_ADMIN));
    }

    public boolean hasRole(Role role) {
        return accountUsers.stream()
                .anyMatch(au -> au.getRoles() != null && au.getRoles().contains(role));
    }

    // Only memberships whose account equals the given one are checked, so a role held in another
    // account does not count.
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
