/*
 * Browserless tests of the application list item view, each run as a freshly registered account
 * admin. A list and its items are made through ApplicationListService, and the view is opened for
 * that list. The first grid row is picked, and one field of its form is edited and saved. The
 * outcome is checked against the stored item, read back by uuid, and in the first test also
 * against the grid.
 */
package be.tallenex.vaadincommon.app.ui;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.ApplicationList;
import be.tallenex.vaadincommon.core.data.ApplicationListItem;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.ApplicationListService;
import be.tallenex.vaadincommon.core.ui.components.ResponsiveGrid;
import be.tallenex.vaadincommon.core.views.admin.applicationlist.item.ApplicationListItemView;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.textfield.TextField;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** An account admin picks an item of an application list and edits its label. */
class ApplicationListItemViewTest extends SignedInBrowserlessTest {

    @Autowired
    ApplicationListService applicationListService;

    @Test
    void accountAdminEditsAnItemLabel() {
        AccountUser admin = signInAsAccountAdmin();
        ApplicationList list = applicationListService.createList(admin.getAccount(), "colours", "Colours", null);
        // The list has a single item, so row 0 of the grid is RED.
        ApplicationListItem item = applicationListService.createApplicationListItem(list.getId(), "RED", "Red", 1, true);

        // The route takes the list's uuid after a slash, and the second argument names the view
        // the navigation must land on.
        navigate(ApplicationListItemView.APPLICATION_LIST_ITEM_ROUTE + "/" + list.getUuid(), ApplicationListItemView.class);
        test($(ResponsiveGrid.class).single()).select(0);
        test($(TextField.class).withCaption(Translations.translate("application.list.item.label", "Label")).single())
                .setValue("Crimson");
        test($(Button.class).withText(Translations.translate("view.save")).single()).click();

        assertThat(applicationListService.getItemByUuid(item.getUuid()).orElseThrow().getLabel()).isEqualTo("Crimson");
        // Column 1 of row 0 is expected to show the new label, so the grid must show the saved
        // value once the save is done.
        assertThat(test($(ResponsiveGrid.class).single()).getCellText(0, 1)).isEqualTo("Crimson");
    }

    @Test
    void anEditedItemCannotTakeTheCodeOfAnotherItemOfItsList() {
        AccountUser admin = signInAsAccountAdmin();
        ApplicationList list = applicationListService.createList(admin.getAccount(), "sizes", "Sizes", null);
        // Small is given order 1 and Medium order 2, and the test takes row 0 to be Small.
        ApplicationListItem small = applicationListService.createApplicationListItem(list.getId(), "S", "Small", 1, true);
        applicationListService.createApplicationListItem(list.getId(), "M", "Medium", 2, true);

        navigate(ApplicationListItemView.APPLICATION_LIST_ITEM_ROUTE + "/" + list.getUuid(), ApplicationListItemView.class);
        test($(ResponsiveGrid.class).single()).select(0);
        // "M " differs from Medium's code only by a trailing space, and the test expects it to
        // clash with M all the same, so the save must not go through.
        test($(TextField.class).withCaption(Translations.translate("application.list.item.value", "Value")).single())
                .setValue("M ");
        test($(Button.class).withText(Translations.translate("view.save")).single()).click();

        // Small still has its code S in storage after the refused save.
        assertThat(applicationListService.getItemByUuid(small.getUuid()).orElseThrow().getValue()).isEqualTo("S");
    }
}
