package be.tallenex.vaadincommon.core.views.admin.applicationlist.item;

import be.tallenex.vaadincommon.core.dto.BaseDTO;

import lombok.Getter;
import lombok.Setter;

/**
 * The label and description of an ApplicationListItem in one locale.
 */
@Getter
@Setter
public class ApplicationListItemTranslationDTO extends BaseDTO {

    private String locale;

    private String label;

    private String description;
}
