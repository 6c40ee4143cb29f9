package be.tallenex.vaadincommon.core.views.admin.applicationlist.item;

import be.tallenex.vaadincommon.core.dto.BaseDTO;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Edit values of an ApplicationListItem: its list (by id), its default texts and its translations.
 */
@Getter
@Setter
public class ApplicationListItemEditDTO extends BaseDTO {

    private Long listId;

    private String value;

    private String label;

    private String description;

    private Integer displayOrder;

    private boolean active;

    private List<ApplicationListItemTranslationDTO> translations;
}
