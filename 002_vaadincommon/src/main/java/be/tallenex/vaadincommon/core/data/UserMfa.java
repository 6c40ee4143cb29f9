/*
 * A user's multi-factor setup: an encrypted secret, when it was confirmed, the last step used, and
 * recovery codes. The entity and its recovery codes are saved and deleted together through the
 * cascade.
 */
package be.tallenex.vaadincommon.core.data;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

@Entity
@Table(name = "user_mfa")
public class UserMfa extends AbstractEntity {

  /**
   * The unique foreign key gives each user at most one MFA record.
   */
  @OneToOne(optional = false)
  @JoinColumn(name = "user_id", nullable = false, unique = true)
  private User user;

  /**
   * Required, and stored in at most 255 characters.
   */
  @Column(nullable = false, length = 255)
  private String encryptedSecret;

  /**
   * Stays null until set, and nothing here sets it on its own.
   */
  private Instant confirmedAt;

  /**
   * Nullable. It is only stored here, and other code decides how it is used.
   */
  private Long lastUsedStep;

  /**
   * Each MfaRecoveryCode holds the owning reference, so a code must point to this record for the
   * link to be saved. A code removed from the list is deleted.
   */
  @OneToMany(mappedBy = "userMfa", cascade = CascadeType.ALL, orphanRemoval = true)
  private List<MfaRecoveryCode> recoveryCodes = new ArrayList<>();

  public User getUser() {
    return user;
  }

  public String getEncryptedSecret() {
    return encryptedSecret;
  }

  public Instant getConfirmedAt() {
    return confirmedAt;
  }

  public Long getLastUsedStep() {
    return lastUsedStep;
  }

  public List<MfaRecoveryCode> getRecoveryCodes() {
    return recoveryCodes;
  }

  public void setUser(final User user) {
    this.user = user;
  }

  public void setEncryptedSecret(final String encryptedSecret) {
    this.encryptedSecret = encryptedSecret;
  }

  public void setConfirmedAt(final Instant confirmedAt) {
    this.confirmedAt = confirmedAt;
  }

  public void setLastUsedStep(final Long lastUsedStep) {
    this.lastUsedStep = lastUsedStep;
  }

  public void setRecoveryCodes(final List<MfaRecoveryCode> recoveryCodes) {
    this.recoveryCodes = recoveryCodes;
  }
}
