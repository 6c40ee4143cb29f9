package be.tallenex.vaadincommon.core.views.admin.applicationlist.list;

import be.tallenex.vaadincommon.core.dto.BaseDTO;

import lombok.Getter;
import lombok.Setter;

/**
 * Edit values of an ApplicationList, with its owning account flattened to the account id.
 */
@Getter
@Setter
public class ApplicationListEditDTO extends BaseDTO {

    private Long accountId;

    private String code;

    private String name;

    private String description;
}
