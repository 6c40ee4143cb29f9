/*
 * Holds the settings for a master-detail view's header as a small tree of mutable builders. The
 * outer configuration owns a header configuration, which in turn owns a configuration for the
 * "new" button and one for the search field. Each static factory returns a fresh instance, and
 * each with-method overwrites one field and returns the same object, so calls can be chained and
 * later changes are visible through every reference. The isValid checks let a consumer tell
 * whether a button or search field has enough settings to be used.
 */
package be.tallenex.vaadincommon.ui.components.masterdetail;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;

public class MasterDetailWithDetailsConfiguration {

    /**
     * Starts with a default header, so a configuration built only by the factory returns a
     * non-null header until withHeader is called with null.
     */
    private HeaderConfiguration headerConfiguration = HeaderConfiguration.headerConfiguration();

    public static MasterDetailWithDetailsConfiguration masterDetailWithDetailsConfiguration() {
        return new MasterDetailWithDetailsConfiguration();
    }

    /**
     * Replaces the whole header, default title included; the argument is stored as given, so null
     * is accepted.
     */
    public MasterDetailWithDetailsConfiguration withHeader(final HeaderConfiguration headerConfiguration) {
        this.headerConfiguration = headerConfiguration;
        return this;
    }

    public HeaderConfiguration getHeaderConfiguration() {
        return headerConfiguration;
    }

    public static class HeaderConfiguration {

        private ButtonConfiguration newButtonConfiguration;

        private SearchFieldConfiguration searchFieldConfiguration;

        /**
         * The defaults give the new button a title but no click listener, so its isValid stays
         * false until withClickListener is called. The search field starts with no placeholder and
         * is therefore invalid as well.
         */
        public HeaderConfiguration() {
            this.newButtonConfiguration = ButtonConfiguration.buttonConfiguration().withTitle("New item");
            this.searchFieldConfiguration = SearchFieldConfiguration.searchFieldConfiguration();
        }

        public static HeaderConfiguration headerConfiguration() {
            return new HeaderConfiguration();
        }

        public HeaderConfiguration withNewButtonConfiguration(ButtonConfiguration newButtonConfiguration) {
            this.newButtonConfiguration = newButtonConfiguration;
            return this;
        }

        public HeaderConfiguration withSearchFieldConfiguration(final SearchFieldConfiguration searchFieldConfiguration) {
            this.searchFieldConfiguration = searchFieldConfiguration;
            return this;
        }

        public ButtonConfiguration getNewButtonConfiguration() {
            return newButtonConfiguration;
        }

        public SearchFieldConfiguration getSearchFieldConfiguration() {
            return searchFieldConfiguration;
        }
    }

    public static class ButtonConfiguration {

        private String title;

        private ComponentEventListener<ClickEvent<Button>> clickListener;

        public static ButtonConfiguration buttonConfiguration() {
            return new ButtonConfiguration();
        }

        public ButtonConfiguration withTitle(String title) {
            this.title = title;
            return this;
        }

        public ButtonConfiguration withClickListener(ComponentEventListener<ClickEvent<Button>> clickListener) {
            this.clickListener = clickListener;
            return this;
        }

        public String getTitle() {
            return title;
        }

        public ComponentEventListener<ClickEvent<Button>> getClickListener() {
            return clickListener;
        }

        /**
         * True only when both a title and a listener are set; an empty title still counts as set.
         */
        public boolean isValid() {
            return this.title != null && this.clickListener != null;
        }
    }

    public static class SearchFieldConfiguration {
        private String placeholder;

        public static SearchFieldConfiguration searchFieldConfiguration() {
            return new SearchFieldConfiguration();
        }

        public SearchFieldConfiguration withPlaceholder(final String placeholder) {
            this.placeholder = placeholder;
            return this;
        }

        public String getPlaceholder() {
            return placeholder;
        }

        /**
         * Checks only for null, so an empty placeholder passes.
         */
        public boolean isValid() {
            return this.placeholder != null;
        }
    }
}
