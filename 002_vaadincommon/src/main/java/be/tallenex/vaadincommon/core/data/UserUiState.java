/*
 * Saved per-user UI settings, stored as text values under string keys for each account user.
 */
package be.tallenex.vaadincommon.core.data;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

/**
 * The unique pair means each account user has one value per key, so saving a second row for the
 * same key fails.
 */
@Entity
@Table(name = "user_ui_state", uniqueConstraints = {
    @UniqueConstraint(columnNames = {"account_user_id", "state_key"})
})
public class UserUiState extends AbstractEntity {

  // Stores a plain id, not a relation, so no foreign key mapping is declared here.
  @Column(name = "account_user_id", nullable = false)
  private Long accountUserId;

  @Column(name = "state_key", nullable = false)
  private String stateKey;

  // Nullable text column, so a value has no fixed length limit here.
  @Column(name = "state_value", columnDefinition = "text")
  private String stateValue;

  public Long getAccountUserId() {
    return accountUserId;
  }

  public void setAccountUserId(Long accountUserId) {
    this.accountUserId = accountUserId;
  }

  public String getStateKey() {
    return stateKey;
  }

  public void setStateKey(String stateKey) {
    this.stateKey = stateKey;
  }

  public String getStateValue() {
    return stateValue;
  }

  public void setStateValue(String stateValue) {
    this.stateValue = stateValue;
  }
}
