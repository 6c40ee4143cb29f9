package be.tallenex.vaadincommon.core.views.admin.applicationlist.item;

import be.tallenex.vaadincommon.core.dto.BaseDTO;

import lombok.Getter;
import lombok.Setter;

/**
 * An ApplicationListItem as listed, without its list or translations.
 */
@Getter
@Setter
public class ApplicationListItemOverviewDTO extends BaseDTO {

    private String value;

    private String label;

    private String description;

    private Integer displayOrder;

    private boolean active;
}
