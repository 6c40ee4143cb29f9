/*
 * Item kinds, each with the priority that UpcomingItem.compareTo sorts by, lowest first.
 */
package be.tallenex.vaadincommon.app.views.upcoming;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public enum UpcomingItemType {
    TYPE1(1), TYPE2(2), TYPE3(3);

    @Getter
    private final int priority;

}
