/*
 * Text-only upcoming item of kind TYPE1, whose string payload doubles as its display name in
 * getName.
 */
package be.tallenex.vaadincommon.app.views.upcoming;

import java.time.LocalDateTime;

public class UpcomingItemType1
        extends UpcomingItem<String>
{

    public UpcomingItemType1(String text, LocalDateTime dateTime) {
        super(text, UpcomingItemType.TYPE1, dateTime);
    }


    @Override
    public String getName() {
        return getObject();
    }


}
