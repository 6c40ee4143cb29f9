/*
 * Drives GroupsInPageTestView as a signed-in account admin. Searching narrows the grid from two
 * groups to one, picking the row swaps the grid for the editor, and saving stores the new name and
 * brings the grid back.
 */
package be.tallenex.vaadincommon.app.ui;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.UserGroup;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.ui.components.ResponsiveGrid;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.textfield.TextField;


import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The master-detail page variant, through its smallest caller (GroupsInPageTestView): the
 * search narrows the list, a picked row replaces the list by its editor, and the save stores the
 * edit and brings the list back.
 */
class MasterDetailPageVariantTest extends SignedInBrowserlessTest {


    @Test
    @SuppressWarnings("unchecked")
    void searchOpensThePickedRowInPlaceOfTheListAndSavesIt() throws Exception {
        AccountUser admin = signInAsAccountAdmin();
        // unique puts a space before its random part, and stripping it leaves a single word to
        // build the group names from.
        String tag = unique("Pq").replace(" ", "");
        UserGroup picked = addGroup(admin, tag + "One");
        addGroup(admin, tag + "Two");
        navigate(GroupsInPageTestView.class);
        ResponsiveGrid<UserGroup> grid = $(ResponsiveGrid.class).single();
        // The grid is expected to hold only the two groups just added.
        assertThat(test(grid).size()).isEqualTo(2);

        test($(TextField.class).withPlaceholder("search").single()).setValue(tag + "One");
        assertThat(test(grid).size()).isEqualTo(1);

        test(grid).select(0);
        // In the page variant the detail takes the grid's place, so no grid is left in the
        // component tree.
        assertThat($(ResponsiveGrid.class).exists()).isFalse();
        test($(TextField.class).withCaption(Translations.translate("groups-layout.field.name")).single()).setValue(tag + "Three");
        test($(Button.class).withText(Translations.translate("view.save")).single()).click();

        assertThat(userGroupService.getByUuid(picked.getUuid()).orElseThrow().getName()).isEqualTo(tag + "Three");
        // After the save the detail is closed and the grid is shown again.
        assertThat($(ResponsiveGrid.class).exists()).isTrue();
    }
}
