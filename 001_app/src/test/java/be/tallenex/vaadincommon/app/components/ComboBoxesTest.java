/*
 * Browserless tests for the editable combo box and the application-list combo boxes. The editable
 * box is built through its builder over the in-memory colours map. nameDialog is the edit dialog:
 * its Save calls box.saveItem, which reaches entitySaver, which writes the map and hands the
 * stored colour back as the box's value. Typed text that matches no item is simulated by firing
 * CustomValueSetEvent directly (type). An open dialog is driven by taking the most recent
 * CommonDialog (saveName). The application-list tests create their lists through
 * ApplicationListService for the base class's member account.
 */
package be.tallenex.vaadincommon.app.components;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import be.tallenex.vaadincommon.app.BrowserlessAppTestBase;
import be.tallenex.vaadincommon.core.data.ApplicationList;
import be.tallenex.vaadincommon.core.data.ApplicationListItem;
import be.tallenex.vaadincommon.core.data.ListBoxItem;
import be.tallenex.vaadincommon.core.services.ApplicationListService;
import be.tallenex.vaadincommon.core.ui.components.CommonDialog;
import be.tallenex.vaadincommon.core.ui.components.fields.ApplicationListComboBox;
import be.tallenex.vaadincommon.core.ui.components.fields.ApplicationListIdComboBox;
import be.tallenex.vaadincommon.core.ui.components.fields.EditableComboBox;
import be.tallenex.vaadincommon.core.ui.components.fields.EditableComboBoxBuilder;

import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.combobox.ComboBoxBase.CustomValueSetEvent;
import com.vaadin.flow.component.textfield.TextField;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The editable combo box (edit the chosen item, add typed ones through a dialog) and the
 * application-list combo boxes over an account's list (active items in rank order, typed items saved).
 */
class ComboBoxesTest extends BrowserlessAppTestBase {

    /**
     * Being a record, two colours are equal only when both id and name match, so the value
     * assertions check a rename as well as the id.
     */
    record Colour(Long id, String name) implements ListBoxItem {
        public Long getId() { return id; }
        public String getCaption() { return name; }
    }

    @Autowired
    ApplicationListService applicationLists;

    /**
     * A LinkedHashMap keeps insertion order, and replacing the value of an existing key keeps that
     * key's position. Each test instance starts from just 1 → Red.
     */
    final Map<Long, String> colours = new LinkedHashMap<>(Map.of(1L, "Red"));

    @Test
    void editableComboBoxEditsTheChosenItemAndAddsTypedOnes() {
        colours.put(2L, "Green");
        EditableComboBox<Colour, Colour> box = new EditableComboBoxBuilder<Colour, Colour>()
                .label("Colour")
                .itemsLoader(() -> colours.entrySet().stream().map(e -> new Colour(e.getKey(), e.getValue())).toList())
                .entityLoader(id -> new Colour(id, colours.get(id)))
                .entityToListItem(colour -> colour)
                .entitySaver((colour, saved) -> {
                    // A new colour takes size+1 as its id: with Red and Green stored, Blue becomes
                    // 3. This relies on the ids staying 1..n without gaps.
                    long id = colour.id() != null ? colour.id() : colours.size() + 1;
                    colours.put(id, colour.name());
                    // Handing back the stored colour is what sets the box value; the line-229
                    // assertion expects Colour(3, "Blue") from here.
                    saved.accept(new Colour(id, colour.name()));
                })
                .build();
        // The provider gets the typed text and the chosen colour, which is null for a new item;
        // nameDialog picks its title and prefill from that.
        box.setEditDialogProvider((typed, colour) -> nameDialog(box, typed, colour));
        UI.getCurrent().add(box);
        ComboBox<Colour> input = $(ComboBox.class).from(box).single();

        test(input).selectItem("Red");
        // The box's only Button is its edit button; clicking it with Red chosen opens the dialog
        // for Red.
        test($(Button.class).from(box).single()).click();
        // Renames id 1 in place, so the suggestions list Crimson where Red was, followed by Green.
        saveName("Crimson");
        assertThat(box.getValue()).isEqualTo(new Colour(1L, "Crimson"));
        assertThat(test(input).getSuggestions()).containsExactly("Crimson", "Green");

        // "Blue" matches no item, so the new-item dialog opens with the typed text already in its
        // name field.
        type(input, "Blue");
        assertThat($(TextField.class).from($(CommonDialog.class).last()).single().getValue()).isEqualTo("Blue");
        saveName("Blue");
        assertThat(box.getValue()).isEqualTo(new Colour(3L, "Blue"));
    }

    @Test
    void typedTextGoesToTheFirstOfSilentSaveNewItemDialogAndInvalidListener() {
        EditableComboBox<Colour, Colour> box = new EditableComboBoxBuilder<Colour, Colour>()
                .itemsLoader(() -> List.of(new Colour(1L, "Red"))).build();
        UI.getCurrent().add(box);
        ComboBox<Colour> input = $(ComboBox.class).from(box).single();
        List<String> handled = new ArrayList<>();
        // With no listener, dialog or silent persister set, the box refuses typed text altogether.
        assertThat(input.isAllowCustomValue()).as("typed text accepted with nobody to take it").isFalse();

        // At this point only the invalid listener exists, so "Blue" goes there.
        box.setInvalidItemSelectedListener(text -> handled.add("invalid " + text));
        type(input, "Blue");
        // With a dialog provider set, "Pink" opens a dialog; closing it without saving reaches the
        // cancel listener with the typed text.
        box.setEditDialogProvider((text, colour) -> new CommonDialog("New " + text));
        box.setNewItemCancelledListener(text -> handled.add("cancelled " + text));
        type(input, "Pink");
        $(CommonDialog.class).last().close();
        // Once silent saving is allowed, "Teal" goes to the persister alone. The handled list
        // shows each text reached exactly one handler.
        box.setNewItemSilentPersister(text -> handled.add("silent " + text));
        box.setAllowSilentNew(true);
        type(input, "Teal");
        assertThat(handled).containsExactly("invalid Blue", "cancelled Pink", "silent Teal");

        box.setReadOnly(true);
        // Read-only turns custom values off even though handlers are still set.
        assertThat(input.isAllowCustomValue()).isFalse();
    }

    @Test
    void applicationListComboBoxOffersTheActiveItemsInRankOrderAndSavesTypedOnes() {
        Long accountId = member.getAccount().getId();
        // The list's key "kinds" is what the combo boxes are given. Items are added with ranks 2,
        // 1, 3, and Gamma is inactive.
        ApplicationList list = applicationLists.createList(accountId, "kinds", "Kinds", null);
        ApplicationListItem alpha = applicationLists.createApplicationListItem(list.getId(), "A", "Alpha", 2, true);
        applicationLists.createApplicationListItem(list.getId(), "B", "Beta", 1, true);
        applicationLists.createApplicationListItem(list.getId(), "C", "Gamma", 3, false);

        ApplicationListIdComboBox kind = new ApplicationListIdComboBox(accountId, "Kind", "kinds");
        UI.getCurrent().add(kind);
        ComboBox<?> input = $(ComboBox.class).from(kind).single();
        // Ordered by rank, Beta (1) comes before Alpha (2); inactive Gamma is left out.
        assertThat(test(input).getSuggestions()).containsExactly("Beta", "Alpha");
        test(input).selectItem("Alpha");
        assertThat(kind.getValue()).isEqualTo(alpha.getId());

        // Typing "Delta" stores a new item in the list. It is looked up by its caption within the
        // account's "kinds" list, and then offered last.
        type(input, "Delta");
        ApplicationListItem delta = applicationLists.getApplicationListItemByAccountId(accountId, "kinds", "Delta");
        assertThat(kind.getValue()).isEqualTo(delta.getId());
        assertThat(test(input).getSuggestions()).containsExactly("Beta", "Alpha", "Delta");
    }

    @Test
    void applicationListComboBoxesRefuseATakenCodeAndAMissingList() {
        Long accountId = member.getAccount().getId();
        ApplicationList list = applicationLists.createList(accountId, "kinds", "Kinds", null);
        applicationLists.createApplicationListItem(list.getId(), "A", "Alpha", 1, true);

        ApplicationListComboBox kind = new ApplicationListComboBox(accountId, "Kind", "kinds");
        UI.getCurrent().add(kind);
        ComboBox<?> input = $(ComboBox.class).from(kind).single();
        test(input).selectItem("Alpha");
        // This box's value is the list item itself; getValue() on it yields the item code "A".
        assertThat(kind.getValue().getValue()).isEqualTo("A");
        // The test expects the padded text " A " to clash with the existing code A and throw, and
        // the next line checks that the selection survives the failure.
        assertThatThrownBy(() -> type(input, " A ")).isInstanceOf(IllegalStateException.class);
        assertThat(kind.getValue().getValue()).isEqualTo("A");

        // Construction itself fails for an unknown list key, with the key named in the message.
        assertThatThrownBy(() -> new ApplicationListIdComboBox(accountId, "Kind", "no-such-list"))
                .hasMessageContaining("no-such-list");
    }

    /** What the browser sends when text that matches no item is entered. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void type(ComboBox input, String text) {
        // The true flag marks the event as coming from the client, as it would from the browser.
        ComponentUtil.fireEvent(input, new CustomValueSetEvent<>(input, true, text));
    }

    private void saveName(String name) {
        // last() takes the most recently opened dialog, which is the one the preceding action
        // opened.
        CommonDialog dialog = $(CommonDialog.class).last();
        test($(TextField.class).from(dialog).single()).setValue(name);
        test($(Button.class).from(dialog).withText("Save").single()).click();
    }

    private static CommonDialog nameDialog(EditableComboBox<Colour, Colour> box, String typed, Colour colour) {
        CommonDialog dialog = new CommonDialog(colour == null ? "New colour" : "Edit colour");
        TextField name = new TextField("Name", colour == null ? typed : colour.name(), "");
        dialog.setContent(name);
        dialog.addRightFooterComponent(new Button("Save", e -> {
            // A null colour means a new item, so the id stays null and entitySaver assigns one.
            box.saveItem(new Colour(colour == null ? null : colour.id(), name.getValue()));
            dialog.close();
        }));
        return dialog;
    }
}
