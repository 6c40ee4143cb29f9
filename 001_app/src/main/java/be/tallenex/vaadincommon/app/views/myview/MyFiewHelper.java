/*
 * Builds a filler string once at class load: the sentence is repeated until the text passes 4000
 * characters, then cut to exactly 4000.
 */
package be.tallenex.vaadincommon.app.views.myview;

public class MyFiewHelper {
    public static String longText;

    static {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < 4000) {
            sb.append("Lorem ipsum dolor sit amet, consectetur adipiscing elit. ");
        }
        longText = sb.toString().substring(0, 4000);
    }
}
