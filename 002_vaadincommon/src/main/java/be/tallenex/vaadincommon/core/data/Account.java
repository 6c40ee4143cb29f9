/*
 * Maps the account table as a JPA entity with plain accessors and no logic; id, uuid and creation
 * date come from AbstractEntity, and the accountUsers relation is owned by AccountUser, so
 * memberships are stored from that side.
 */
package be.tallenex.vaadincommon.core.data;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.HashSet;
import java.util.Set;

/**
 * A customer account; users reach it through their AccountUser memberships. Country, type and VAT
 * number feed the VAT calculation.
 */
@Entity
@Table(name = "account")
public class Account extends AbstractEntity {

    @Column(nullable = false)
    private String name;

    /**
     * Optional link to the user who created the account, stored as the created_by foreign key.
     */
    @ManyToOne
    @JoinColumn(name = "created_by")
    private User createdBy;

    // Mapped by AccountUser.account; read by AccountRepository.findByAccountUsers_User.
    @OneToMany(mappedBy = "account")
    private Set<AccountUser> accountUsers = new HashSet<>();

    /**
     * Stored as the constant's name, so renaming an AccountType constant breaks existing rows
     * while reordering the constants does not.
     */
    @Enumerated(EnumType.STRING)
    private AccountType accountType;

    /** Two-letter country code, e.g. {@code "BE"}. */
    @Column(length = 2)
    private String country;

    private String vatNumber;

    /**
     * A new account starts unvalidated; the column is not nullable, which the primitive boolean
     * matches.
     */
    @Column(nullable = false)
    private boolean vatValidated = false;

    /**
     * JPA needs this no-argument constructor to build instances when loading rows.
     */
    public Account() {
    }

    /**
     * Sets only the name; type, country and VAT number stay null and vatValidated false until set.
     */
    public Account(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(final User createdBy) {
        this.createdBy = createdBy;
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(final AccountType accountType) {
        this.accountType = accountType;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(final String country) {
        this.country = country;
    }

    public String getVatNumber() {
        return vatNumber;
    }

    public void setVatNumber(final String vatNumber) {
        this.vatNumber = vatNumber;
    }

    public boolean isVatValidated() {
        return vatValidated;
    }

    public void setVatValidated(final boolean vatValidated) {
        this.vatValidated = vatValidated;
    }
}
