/*
 * Binds properties under the license prefix into two nested groups, trial and expiration, whose
 * fields start at the defaults shown until Spring Boot binding calls their setters. Other beans
 * read the settings through getTrial and getExpiration.
 */
package be.tallenex.vaadincommon.core.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration properties for the licensing system.
 */
@Configuration
@ConfigurationProperties(prefix = "license")
public class LicenseConfig {
    
    /**
     * Created eagerly so both groups are non-null by default even when no license keys are set;
     * setTrial or setExpiration can replace them.
     */
    private Trial trial = new Trial();
    private Expiration expiration = new Expiration();
    
    public Trial getTrial() {
        return trial;
    }
    
    public void setTrial(Trial trial) {
        this.trial = trial;
    }
    
    public Expiration getExpiration() {
        return expiration;
    }
    
    public void setExpiration(Expiration expiration) {
        this.expiration = expiration;
    }
    
    /**
     * Trial mode configuration properties.
     */
    public static class Trial {
        /**
         * Keys map as license.trial.<field>; for example license.trial.days=14 replaces the
         * default of 30.
         */
        private boolean enabled = true;
        private int days = 30;
        /**
         * Spring Boot relaxed binding accepts license.trial.auto-create as well as
         * license.trial.autoCreate.
         */
        private boolean autoCreate = true;
        /**
         * A boxed Long with no default, so it stays null unless configured and readers must handle
         * that case.
         */
        private Long formulaId;
        
        public boolean isEnabled() {
            return enabled;
        }
        
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
        
        public int getDays() {
            return days;
        }
        
        public void setDays(int days) {
            this.days = days;
        }
        
        public boolean isAutoCreate() {
            return autoCreate;
        }
        
        public void setAutoCreate(boolean autoCreate) {
            this.autoCreate = autoCreate;
        }
        
        public Long getFormulaId() {
            return formulaId;
        }
        
        public void setFormulaId(Long formulaId) {
            this.formulaId = formulaId;
        }
    }
    
    /**
     * Expiration handling configuration properties.
     */
    public static class Expiration {
        private boolean notificationsEnabled = true;
        /**
         * No validation is applied, so zero or negative values bind exactly as given.
         */
        private int notificationDays = 7;
        private boolean autoUpdateStatus = true;
        
        public boolean isNotificationsEnabled() {
            return notificationsEnabled;
        }
        
        public void setNotificationsEnabled(boolean notificationsEnabled) {
            this.notificationsEnabled = notificationsEnabled;
        }
        
        public int getNotificationDays() {
            return notificationDays;
        }
        
        public void setNotificationDays(int notificationDays) {
            this.notificationDays = notificationDays;
        }
        
        public boolean isAutoUpdateStatus() {
            return autoUpdateStatus;
        }
        
        public void setAutoUpdateStatus(boolean autoUpdateStatus) {
            this.autoUpdateStatus = autoUpdateStatus;
        }
    }
}
