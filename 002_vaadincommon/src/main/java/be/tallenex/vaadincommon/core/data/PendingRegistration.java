/*
 * Holds sign-up input as plain mapped fields with accessors and no logic. Email, token and request
 * time are required columns; the names, company and JSON attributes may stay null.
 */
package be.tallenex.vaadincommon.core.data;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.time.Instant;

/**
 * A registration waiting for its e-mail to be confirmed through the token; the user and account
 * are created only on activation.
 */
@Entity
@Table(name = "pending_registration")
public class PendingRegistration extends AbstractEntity {

    /**
     * Required but not unique, so several pending rows may carry the same address.
     */
    @Column(nullable = false)
    private String email;

    private String firstName;

    private String lastName;

    private String companyName;

    /** The registration attributes as JSON. */
    @Column(columnDefinition = "text")
    private String attributes;

    /**
     * Not nullable, so a row cannot be saved before a token is set.
     */
    @Column(nullable = false)
    private String token;

    /**
     * An Instant is a point in time independent of time zone, unlike the LocalDateTime creation
     * date from AbstractEntity; it is not filled in automatically and must be set before saving.
     */
    @Column(nullable = false)
    private Instant requestedAt;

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

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(final String companyName) {
        this.companyName = companyName;
    }

    public String getAttributes() {
        return attributes;
    }

    public void setAttributes(final String attributes) {
        this.attributes = attributes;
    }

    public String getToken() {
        return token;
    }

    public void setToken(final String token) {
        this.token = token;
    }

    public Instant getRequestedAt() {
        return requestedAt;
    }

    public void setRequestedAt(final Instant requestedAt) {
        this.requestedAt = requestedAt;
    }
}
