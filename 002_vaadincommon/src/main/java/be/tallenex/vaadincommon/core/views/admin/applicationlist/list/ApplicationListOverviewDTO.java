package be.tallenex.vaadincommon.core.views.admin.applicationlist.list;

import be.tallenex.vaadincommon.core.dto.BaseDTO;

import lombok.Getter;
import lombok.Setter;

/**
 * An ApplicationList as listed: its name, description and number of items.
 */
@Getter
@Setter
public class ApplicationListOverviewDTO extends BaseDTO {

    private String name;

    private String description;

    private int itemCount;
}
