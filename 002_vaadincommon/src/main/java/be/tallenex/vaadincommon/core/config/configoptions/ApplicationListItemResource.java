package be.tallenex.vaadincommon.core.config.configoptions;

import java.io.Serializable;
import java.util.Objects;

/**
 * A detached application list item as a configuration value: its id, code (the item's value),
 * rank (display order) and list id. Two resources are equal when their ids are.
 */
public class ApplicationListItemResource implements Serializable {
    private Long id;
    private String code;
    private Integer itemRank;
    private Long listId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Integer getItemRank() {
        return itemRank;
    }

    public void setItemRank(Integer itemRank) {
        this.itemRank = itemRank;
    }

    public Long getListId() {
        return listId;
    }

    public void setListId(Long listId) {
        this.listId = listId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof ApplicationListItemResource other && id != null && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
