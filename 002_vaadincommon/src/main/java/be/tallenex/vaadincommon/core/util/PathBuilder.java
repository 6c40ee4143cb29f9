/*
 * Fills named ":key" placeholders in a path template, one withParam call per key, and build
 * returns the filled path.
 */
package be.tallenex.vaadincommon.core.util;

public class PathBuilder {
    private String path;

    /**
     * Creates a new path builder.
     * @param template the template
     */
    public PathBuilder(String template) {
        this.path = template;
    }

    public PathBuilder withParam(String key, String value) {
        // Replaces every literal occurrence, so "/user/:id" with id 7 becomes "/user/7"; returns
        // this for chaining.
        this.path = path.replace(":" + key, value);
        return this;
    }

    public String build() {
        return this.path;
    }

    public static PathBuilder of(String template) {
        return new PathBuilder(template);
    }
}
