/*
 * Exercises the application-list screens without a browser, as the ADMIN of a freshly saved
 * account. Buttons are found by their translated labels, and editor fields through reflection on
 * the master-detail layout. The first test builds a list through the UI, adds two items, and
 * reorders them by firing the drag-start and drop events a browser would send. It then saves a
 * Dutch label. The second test seeds a list and an item through the service, then checks three
 * things: a blank value is refused, a lock policy makes the editor read-only with no delete
 * button, and confirmed deletes remove the item and the list. Item order is always read back
 * through the sort-order service.
 */
package be.tallenex.vaadincommon.app.sysadmin;

import static org.assertj.core.api.Assertions.assertThat;

import be.tallenex.vaadincommon.core.data.Account;
import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.ApplicationList;
import be.tallenex.vaadincommon.core.data.ApplicationListItem;
import be.tallenex.vaadincommon.core.data.Role;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.ApplicationListItemLockPolicy;
import be.tallenex.vaadincommon.core.services.ApplicationListService;
import be.tallenex.vaadincommon.core.services.ApplicationListSortOrderService;
import be.tallenex.vaadincommon.core.ui.components.EditorView;
import be.tallenex.vaadincommon.core.ui.components.ResponsiveGrid;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.AbstractMasterDetailView;
import be.tallenex.vaadincommon.core.views.admin.applicationlist.list.ApplicationListView;
import be.tallenex.vaadincommon.core.views.crud.View;

import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.dnd.GridDragStartEvent;
import com.vaadin.flow.component.grid.dnd.GridDropEvent;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.component.textfield.TextField;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * An account administrator's application lists and their items — lists CRUD, items
 * CRUD with translations, drag reorder, and the lock shown on the item editor.
 */
class ApplicationListScreensTest extends SysAdminBrowserlessBase {

    @Autowired
    ApplicationListService applicationListService;
    @Autowired
    ApplicationListSortOrderService sortOrderService;

    private Account account;

    /**
     * Each sign-in creates a new account and signs an ADMIN into it, keeping the account in the
     * field so the tests can look up its lists.
     */
    @Override
    protected AccountUser signInMember() {
        account = new Account();
        account.setName("acc-" + unique());
        account = accountRepository.save(account);
        return signIn(account, Role.ADMIN);
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) {
        return (T) ReflectionTestUtils.getField(owner, name);
    }

    /** The editor the screen shows (the item screen builds its own besides the layout's). */
    private EditorView<?> editor() {
        Object layout = ((View<?>) getCurrentView()).getLayout();
        // masterDetailView is private to the layout, so it is read by reflection to reach the
        // editor that is currently shown.
        return ((AbstractMasterDetailView<?, ?, ?>) ReflectionTestUtils.getField(layout, "masterDetailView")).getEditorView();
    }

    private Button button(String key) {
        // The label must exist in the translations; first() takes the first match if several
        // buttons share it.
        return $(Button.class).withText(Translations.translate(key)).first();
    }

    private void newItem(String value, String label) {
        test(button("application.list.item.create")).click();
        // editor() is looked up again after the create click, so the fields belong to the editor
        // of the new item.
        test(this.<TextField>field(editor(), "valueField")).setValue(value);
        test(this.<TextField>field(editor(), "labelField")).setValue(label);
        test(editor().getSave()).click();
    }

    private List<String> itemOrder(ApplicationList list) {
        // Items come back in stored list order and are mapped to their values, so assertions
        // compare plain strings.
        return sortOrderService.itemsInListOrder(list.getUuid(), null).stream().map(ApplicationListItem::getValue).toList();
    }

    @Test
    void accountAdminCreatesAListWithItemsReordersThemAndTranslatesOne() {
        navigate(ApplicationListView.class);
        test(button("application.list.create")).click();
        test(this.<TextField>field(editor(), "codeField")).setValue("colours");
        test(this.<TextField>field(editor(), "nameField")).setValue("Colours");
        test(editor().getSave()).click();
        // Finding the list by code among the account's lists proves the save reached the database.
        ApplicationList list = applicationListService.getAllListsOfAccount(account.getId()).stream()
                .filter(l -> "colours".equals(l.getCode())).findFirst().orElseThrow();

        ResponsiveGrid<ApplicationList> lists = $(ResponsiveGrid.class).first();
        var listRows = test(lists);
        // The account is new to this test, so the saved list is the only row.
        assertThat(listRows.size()).isEqualTo(1);
        // Column 4 of row 0 holds the button that opens the list's items; moving that column
        // breaks this index.
        test($(Button.class, listRows.getCellComponent(0, 4)).first()).click();
        newItem("red", "Red");
        newItem("blue", "Blue");
        assertThat(itemOrder(list)).containsExactly("red", "blue");

        // drag "blue" above "red"
        ResponsiveGrid<ApplicationListItem> items = $(ResponsiveGrid.class).first();
        // After opening the items, the first ResponsiveGrid on screen is the items grid.
        var rows = test(items);
        ApplicationListItem red = rows.getRow(0);
        ApplicationListItem blue = rows.getRow(1);
        // Dropping blue "above" red should store blue before red.
        drag(items, blue, red, "above");
        assertThat(itemOrder(list)).containsExactly("blue", "red");

        // a Dutch label for "red"
        UI.getCurrent().navigate("application-list-items/" + list.getUuid() + "/" + red.getUuid());
        // The second tab holds the per-language labels.
        $(TabSheet.class).first().setSelectedIndex(1);
        // The field id ends in the language code, here nl.
        test($(TextField.class).id("application-list-item-translation-label-nl")).setValue("Rood");
        test($(Button.class).id("application-list-item-translations-save")).click();
        assertThat(applicationListService.getTranslation(applicationListService.getItemById(red.getId()).orElseThrow(), "nl"))
                .get().extracting(t -> t.getLabel()).isEqualTo("Rood");
    }

    @Test
    void itemEditorRefusesABlankValueShowsTheLockAndDeletesItemsAndLists() {
        // Seeded through the service so the item exists before the screen opens.
        ApplicationList list = applicationListService.createList(account.getId(), "sizes", "Sizes", null);
        ApplicationListItem small = applicationListService.createApplicationListItem(list.getId(), "s", "Small", 0, true);
        String items = "application-list-items/" + list.getUuid();
        UI.getCurrent().navigate(items);

        // A value of spaces only is refused, so the list still holds only "s".
        newItem("  ", "Blank");
        assertThat(itemOrder(list)).containsExactly("s");

        // The proxy is unwrapped so the field is changed on the real service object that the
        // proxied calls use.
        ApplicationListService target = AopTestUtils.getTargetObject(applicationListService);
        Object policy = ReflectionTestUtils.getField(target, "lockPolicy");
        // The replacement policy locks only the "small" item, matched by id.
        ReflectionTestUtils.setField(target, "lockPolicy", (ApplicationListItemLockPolicy) item -> small.getId().equals(item.getId()));
        try {
            // Navigation happens inside the try, so the editor is built while the lock is in
            // force.
            UI.getCurrent().navigate(items + "/" + small.getUuid());
            assertThat(this.<TextField>field(editor(), "valueField").isReadOnly()).isTrue();
            assertThat(editor().getDelete().isVisible()).isFalse();
        } finally {
            // The original policy is restored even on failure, so later navigation and other tests
            // see the real policy.
            ReflectionTestUtils.setField(target, "lockPolicy", policy);
        }

        // Reopened after the restore, the editor is unlocked and offers delete again.
        UI.getCurrent().navigate(items + "/" + small.getUuid());
        test(editor().getDelete()).click();
        // last() takes the most recently opened dialog, the one the delete click raised.
        test($(ConfirmDialog.class).last()).confirm();
        assertThat(applicationListService.getItemById(small.getId())).isEmpty();

        // The list's own route opens the list editor, whose delete removes the whole list.
        UI.getCurrent().navigate("application-lists/" + list.getUuid());
        test(editor().getDelete()).click();
        test($(ConfirmDialog.class).last()).confirm();
        assertThat(applicationListService.getListByUuid(list.getUuid())).isEmpty();
    }

    /** What the browser sends when a row is dragged onto another. */
    private static <T> void drag(Grid<T> grid, T dragged, T target, String location) {
        var json = JsonMapper.builder().build();
        // The client names rows by these keys, so both events carry keys, not items.
        var keys = grid.getDataCommunicator().getKeyMapper();
        ObjectNode start = json.createObjectNode();
        start.putArray("draggedItems").addObject().put("key", keys.key(dragged));
        // The drop only carries the target key, so the drag start must fire first for the grid to
        // know which rows are being dragged.
        ComponentUtil.fireEvent(grid, new GridDragStartEvent<>(grid, true, start));
        ObjectNode drop = json.createObjectNode().put("key", keys.key(target));
        // The location ("above" here) decides where the dragged row lands; the empty array means
        // no extra drag data.
        ComponentUtil.fireEvent(grid, new GridDropEvent<>(grid, true, drop, location, json.createArrayNode()));
    }
}
