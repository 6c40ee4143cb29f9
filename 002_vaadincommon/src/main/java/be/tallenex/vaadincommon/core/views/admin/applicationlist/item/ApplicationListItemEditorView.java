package be.tallenex.vaadincommon.core.views.admin.applicationlist.item;

import be.tallenex.vaadincommon.core.config.TranslationLanguageConfig;
import be.tallenex.vaadincommon.core.data.ApplicationList;
import be.tallenex.vaadincommon.core.data.ApplicationListItem;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.services.ApplicationListItemEditorExtension;
import be.tallenex.vaadincommon.core.services.ApplicationListItemEditorSection;
import be.tallenex.vaadincommon.core.services.ApplicationListService;
import be.tallenex.vaadincommon.core.ui.components.EditorView;
import be.tallenex.vaadincommon.core.ui.components.masterdetail.DetailModel;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.TabSheet;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

/** Editor body for application list items: a basic tab (with the optional {@link ApplicationListItemEditorExtension} sections)
 *  plus a translations tab. Locked items get read-only value/active fields with a helper text, and no Delete button is offered. */
public class ApplicationListItemEditorView extends EditorView<ApplicationListItemEditDTO> {

  private TextField valueField;
  private TextField labelField;
  private TextArea descriptionField;
  private IntegerField displayOrderField;
  private Checkbox activeField;
  private final ApplicationListService applicationListService;
  private final TranslationLanguageConfig languageConfig;
  private ApplicationListItemTranslationEditor translationEditor;
  private final List<ApplicationListItemEditorExtension> extensions;
  /**
   * LinkedHashMap keeps sections in extension order, and that order drives display, validation and
   * writing.
   */
  private final Map<ApplicationListItemEditorExtension, ApplicationListItemEditorSection> sections = new LinkedHashMap<>();
  private ApplicationList list;

  public ApplicationListItemEditorView(ApplicationListService applicationListService, TranslationLanguageConfig languageConfig) {
    this(applicationListService, languageConfig, List.of());
  }

  /** @param extensions the attribute edit sections to host; {@code null} is treated as none. */
  public ApplicationListItemEditorView(ApplicationListService applicationListService, TranslationLanguageConfig languageConfig,
      List<ApplicationListItemEditorExtension> extensions) {
    // Fields are assigned before init().
    super(ApplicationListItemEditDTO.class, true);
    this.applicationListService = applicationListService;
    this.languageConfig = languageConfig;
    // Copied so that later changes to the caller's list have no effect. A null list becomes an
    // empty one.
    this.extensions = extensions == null ? List.of() : List.copyOf(extensions);
    init();
  }

  @Override
  protected Component createFormLayout() {
    TabSheet tabSheet = new TabSheet();
    tabSheet.setSizeFull();

    Tab basicTab = new Tab(Translations.translate("application.list.item.basic", "Basic Information"));
    VerticalLayout basic = new VerticalLayout(createBasicFormLayout());
    basic.setPadding(false);
    for (ApplicationListItemEditorExtension extension : extensions) {
      ApplicationListItemEditorSection section = extension.createSection();
      // Sections start hidden. Visibility doubles as the "applies to this list" marker used by
      // shownSections.
      section.getComponent().setVisible(false);   // shown by setList when the extension applies to the list
      sections.put(extension, section);
      basic.add(section.getComponent());
    }
    tabSheet.add(basicTab, basic);

    Tab translationsTab = new Tab(Translations.translate("application.list.item.translations", "Translations"));
    tabSheet.add(translationsTab, createTranslationsLayout());

    return tabSheet;
  }

  private Component createBasicFormLayout() {
    FormLayout formLayout = new FormLayout();

    valueField = new TextField(Translations.translate("application.list.item.value", "Value"));
    valueField.setRequired(true);
    valueField.setRequiredIndicatorVisible(true);

    labelField = new TextField(Translations.translate("application.list.item.label", "Label"));

    descriptionField = new TextArea(Translations.translate("application.list.item.description", "Description"));
    descriptionField.setHeight("100px");

    displayOrderField = new IntegerField(Translations.translate("application.list.item.displayOrder", "Display Order"));
    // A new item defaults to display order 0, and negative values are not accepted by the field.
    displayOrderField.setValue(0);
    displayOrderField.setMin(0);
    displayOrderField.setId("application-list-item-display-order");

    activeField = new Checkbox(Translations.translate("application.list.item.active", "Active"));
    // New items default to active.
    activeField.setValue(true);

    formLayout.add(valueField, labelField, descriptionField, displayOrderField, activeField);

    Binder<ApplicationListItemEditDTO> binder = getBinder();
    binder.forField(valueField)
        .asRequired(Translations.translate("application.list.item.value.required", "Value is required"))
        .bind(ApplicationListItemEditDTO::getValue, ApplicationListItemEditDTO::setValue);
    binder.forField(labelField)
        .bind(ApplicationListItemEditDTO::getLabel, ApplicationListItemEditDTO::setLabel);
    binder.forField(descriptionField)
        .bind(ApplicationListItemEditDTO::getDescription, ApplicationListItemEditDTO::setDescription);
    binder.forField(displayOrderField)
        .bind(ApplicationListItemEditDTO::getDisplayOrder, ApplicationListItemEditDTO::setDisplayOrder);
    binder.forField(activeField)
        .bind(ApplicationListItemEditDTO::isActive, ApplicationListItemEditDTO::setActive);

    return formLayout;
  }

  private Component createTranslationsLayout() {
    VerticalLayout layout = new VerticalLayout();
    layout.setSizeFull();
    layout.setPadding(false);
    translationEditor = new ApplicationListItemTranslationEditor(applicationListService, languageConfig);
    // After a translation save, refresh the fields from the current bean.
    translationEditor.addSaveListener(item -> {
      if (getBean() != null) {
        getBinder().readBean(getBean());
      }
    });
    layout.add(translationEditor);
    return layout;
  }

  /** Sets the list context and shows only the extension sections that apply to it. */
  public void setList(ApplicationList list) {
    this.list = list;
    // Every section is re-evaluated on each call, so switching lists can both show and hide
    // sections.
    sections.forEach((extension, section) -> section.getComponent().setVisible(extension.appliesTo(list)));
  }

  /** The hosted attribute edit sections' components, in order. */
  List<Component> extensionSections() {
    return sections.values().stream().map(ApplicationListItemEditorSection::getComponent).toList();
  }

  /** Validates every shown extension section and returns the first error message, if any. */
  public Optional<String> validateExtensions() {
    // Hidden sections are skipped. The first non-null message in section order wins, and the
    // result is empty when every shown section passes.
    return shownSections().map(ApplicationListItemEditorSection::validate).filter(Objects::nonNull).findFirst();
  }

  /** Writes every shown extension section's values for the given item. */
  public void writeExtensions(Long itemId) {
    shownSections().forEach(section -> section.write(itemId));
  }

  private Stream<ApplicationListItemEditorSection> shownSections() {
    return sections.values().stream().filter(section -> section.getComponent().isVisible());
  }

  public void setDisplayOrderVisible(boolean visible) {
    displayOrderField.setVisible(visible);
  }

  /** Sets the model, applies the lock state, reads the shown extension sections for the current item and hands the item to the
   *  translation editor. */
  @Override
  public void setModel(DetailModel<ApplicationListItemEditDTO> model) {
    // super.setModel must run first, because applyLock and the section reads use the bean it
    // installs.
    super.setModel(model);
    applyLock();
    // Sections are read only once setList has supplied a list. A new item passes a null id.
    if (list != null && getBean() != null) {
      shownSections().forEach(section -> section.read(list, getBean().getId()));
    }
    if (translationEditor != null) {
      // Null until the translations tab has been built.
      translationEditor.setItem(getBean());
    }
  }

  /** Reflects lock state on the basic fields: a locked item's value/active fields become read-only with a helper text and its
   *  Delete button is hidden. Resets to editable for an unlocked item. */
  private void applyLock() {
    ApplicationListItemEditDTO bean = getBean();
    // An unsaved item, or one the service no longer finds, is passed to isLocked as null.
    ApplicationListItem item = bean != null && bean.getId() != null
        ? applicationListService.getItemById(bean.getId()).orElse(null) : null;
    boolean locked = applicationListService.isLocked(item);
    valueField.setReadOnly(locked);
    activeField.setReadOnly(locked);
    // A null helper text clears the lock hint for an unlocked item.
    valueField.setHelperText(locked ? Translations.translate(applicationListService.lockedReasonKey(item)) : null);
    // getDelete() may be null, hence the guard.
    if (locked && getDelete() != null) {
      getDelete().setVisible(false);
    }
  }
}
