package be.tallenex.vaadincommon.core.ui.util.css.badge;

/**
 * Colours of a badge, each given as the theme names that a component's theme list takes (the same
 * "badge ..." names the views add by hand).
 */
public enum BadgeColor {

    NORMAL("badge"),
    SUCCESS("badge success"),
    ERROR("badge error"),
    CONTRAST("badge contrast");

    private final String themeName;

    BadgeColor(String themeName) {
        this.themeName = themeName;
    }

    public String getThemeName() {
        return themeName;
    }
}
