/*
 * Opens each screen of the app in a browserless Vaadin session from BrowserlessAppTestBase and
 * checks it through component queries and the tester wrappers that test(...) returns. Most tests
 * only navigate, click and read. The dashboard tests also read KPI texts through kpiValue and
 * parse each chart's options from JSON through chartOptions. The error test hands the exception to
 * the session's error handler itself and then runs the UI queue. Expected amounts are formatted
 * with BrowserLocaleFormat, so they follow the locale of the test session.
 */
package be.tallenex.vaadincommon.app.views;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowable;

import be.tallenex.vaadincommon.app.BrowserlessAppTestBase;
import be.tallenex.vaadincommon.app.views.dashboard.DashboardView;
import be.tallenex.vaadincommon.app.views.helloworld.HelloWorldView;
import be.tallenex.vaadincommon.app.views.myview.MyViewView;
import be.tallenex.vaadincommon.app.views.upcoming.UpcomingView;
import be.tallenex.vaadincommon.core.exceptions.CommonErrorHandler;
import be.tallenex.vaadincommon.core.i18n.Translations;
import be.tallenex.vaadincommon.core.session.BrowserLocaleFormat;
import be.tallenex.vaadincommon.core.ui.components.CommonDialog;
import be.tallenex.vaadincommon.core.ui.components.MessageDialog;
import be.tallenex.vaadincommon.core.ui.components.chart.kpi.KPIComponent;
import be.tallenex.vaadincommon.core.ui.components.fields.PopoverDropdownField;

import com.github.appreciated.apexcharts.ApexCharts;
import com.vaadin.browserless.internal.MockVaadin;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.notification.Notification;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.server.ErrorEvent;
import com.vaadin.flow.server.VaadinSession;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * 001's screens as a signed-in USER — MyViewView (dialogs, deliberate error, popover field,
 * euro field, translation check), HelloWorldView, DashboardView (KPIs, line and bar chart through the
 * chart stand-in) and UpcomingView (cards).
 */
class AppScreensTest extends BrowserlessAppTestBase {

    @Test
    void myViewOpensItsDialogsAndHoldsItsFields() {
        navigate(MyViewView.class);

        // The success dialog is also a MessageDialog, so together with the three dialogs from the
        // loop the count below is four.
        test($(Button.class).withText(Translations.translate("myview.button.success")).single()).click();
        for (String button : List.of("ErrorDialog", "WarningDialog", "InfoDialog")) {
            test($(Button.class).withText(button).single()).click();
        }
        assertThat($(MessageDialog.class).all()).hasSize(4).allMatch(Dialog::isOpened);

        test($(Button.class).withText("CommonDialog with footer").single()).click();
        // Message dialogs also match a CommonDialog query and are still open here, so they are
        // excluded to single out the dialog with the footer.
        CommonDialog dialog = $(CommonDialog.class).withCondition(d -> !(d instanceof MessageDialog)).single();
        assertThat($(Button.class).from(dialog).withText("Save").exists()).isTrue();

        BigDecimalField euro = $(BigDecimalField.class).withLabel("Amount").single();
        test(euro).setValue(new BigDecimal("12.50"));
        assertThat(euro.getValue()).isEqualByComparingTo("12.50");
        // The euro sign is a Span set as the field's prefix, not part of its value.
        assertThat(euro.getPrefixComponent()).isInstanceOfSatisfying(Span.class, s -> assertThat(s.getText()).isEqualTo("€"));
    }

    @Test
    void theDeliberateErrorReachesTheSessionErrorHandlerWhichShowsACode() {
        navigate(MyViewView.class);
        Button trigger = $(Button.class).withText("Trigger Error").single();
        // Here the listener's exception comes out of click itself, so it is caught and kept to be
        // passed to the error handler below.
        Throwable thrown = catchThrowable(() -> test(trigger).click());
        assertThat(thrown).hasMessageContaining("This is a test error!");
        assertThat(VaadinSession.getCurrent().getErrorHandler()).isInstanceOf(CommonErrorHandler.class);

        // What Vaadin does with an exception from a listener: hand it to the session's error handler.
        VaadinSession.getCurrent().getErrorHandler().error(new ErrorEvent(thrown));
        // Runs the tasks queued on the UI before the dialog is looked up, so whatever the handler
        // queued has taken effect.
        MockVaadin.runUIQueue();
        CommonDialog dialog = $(CommonDialog.class).single();
        assertThat(dialog.isOpened()).isTrue();
        // The shown code is two groups of four characters from 2-9 and A-Z joined by a hyphen, for
        // example "7KQ2-AB9X". The digits 0 and 1 are not allowed by the pattern.
        assertThat($(Span.class).from(dialog).all()).anySatisfy(s -> assertThat(s.getText()).matches(".*[2-9A-Z]{4}-[2-9A-Z]{4}.*"));
    }

    @Test
    void popoverFieldKeepsTheMultiLineTextAndShowsItOnOneLine() {
        navigate(MyViewView.class);
        PopoverDropdownField field = $(PopoverDropdownField.class).single();
        TextArea editor = $(TextArea.class).single();
        TextField line = $(TextField.class).from(field).single();

        // Typing into the multi-line editor sets the field's value unchanged. The one-line field
        // shows it with the line break turned into a space, so "first\nsecond" reads as "first
        // second".
        test(editor).setValue("first\nsecond");
        assertThat(field.getValue()).isEqualTo("first\nsecond");
        assertThat(line.getValue()).isEqualTo("first second");

        // Typing into the one-line field replaces the value with the typed text as it is.
        test(line).setValue("typed");
        assertThat(field.getValue()).isEqualTo("typed");

        // Setting the value from code updates both inner fields: the line with a space, the editor
        // with the line break kept.
        field.setValue("a\nb");
        assertThat(line.getValue()).isEqualTo("a b");
        assertThat(editor.getValue()).isEqualTo("a\nb");
    }

    @Test
    void translationCheckShowsEachLookupWithItsVerdict() {
        navigate(MyViewView.class);
        List<String> checks = $(Span.class).withTextContaining(".translate('").all().stream().map(Span::getText).toList();
        assertThat(checks).hasSize(6);
        // Each of the six lookups ends either in (OK) or in an ERROR note closing with doesn't
        // match').
        assertThat(checks).allSatisfy(check -> assertThat(check).matches(".*\\((OK|ERROR: expected '.* doesn't match')\\)$"));
        String success = Translations.translate("myview.button.success");
        // The expected ending depends on the translation in force: (OK) only when the value ends
        // in "Succes Dialoog", otherwise the mismatch note. The test therefore holds whichever
        // locale is active.
        assertThat(checks.getFirst()).startsWith("I18NProvider.translate('myview.button.success') (uit common-app): " + success)
                .endsWith(success.endsWith("Succes Dialoog") ? "(OK)" : "doesn't match')");
    }

    @Test
    void helloWorldGreetsByName() {
        navigate(HelloWorldView.class);
        test($(TextField.class).withLabel("Your name").single()).setValue("Ada");
        test($(Button.class).withText("Say hello").single()).click();
        // last() picks the most recent notification.
        assertThat(test($(Notification.class).last()).getText()).isEqualTo("Hello Ada");
    }

    @Test
    void upcomingShowsACardPerItemAndAClickNotifies() {
        navigate(UpcomingView.class);
        Grid<?> grid = $(Grid.class).single();
        assertThat(test(grid).size()).isEqualTo(3);
        // Row index 1 is the second item. getCellComponent renders its card, which must hold a
        // Span with the text "Item 2".
        assertThat($(Span.class).from(test(grid).getCellComponent(1, 0)).withText("Item 2").exists()).isTrue();
        test(grid).clickRow(0);
        // Clicking row 0 notifies about the first item.
        assertThat(test($(Notification.class).last()).getText()).isEqualTo("Item 1 clicked!");
    }

    @Test
    void dashboardShowsKpisAndALineAndABarChart() {
        navigate(DashboardView.class);
        assertThat($(KPIComponent.class).all()).hasSize(7);
        // Only a year is chosen: a monthly 3240 turnover counts twelve times.
        assertThat(kpiValue("Omzet")).isEqualTo(BrowserLocaleFormat.browserLocaleFormat().formatAmount(38880d, "€"));

        List<JsonNode> charts = chartOptions();
        // With only a year chosen, the first chart is a line and the second a bar, and each has
        // twelve month categories.
        assertThat(charts).extracting(c -> c.path("chart").path("type").asString()).containsExactly("line", "bar");
        assertThat(charts).allSatisfy(c -> assertThat(c.path("xaxis").path("categories").size()).isEqualTo(12));
        assertThat(charts.get(1).path("series").size()).isEqualTo(3);
    }

    @Test
    void dashboardScalesMonthlyFiguresToTheChosenPeriod() {
        navigate(DashboardView.class);
        // The three selects are taken in page order as year, quarter and month. The test assumes
        // that order rather than checking it.
        List<Select> selects = $(Select.class).all();
        Select<Integer> year = selects.get(0), quarter = selects.get(1), month = selects.get(2);

        // Q2 spans three months: 3 × 3240 = 9720. The charts narrow to three categories as well.
        test(quarter).selectItem("Q2");
        assertThat(kpiValue("Omzet")).isEqualTo(BrowserLocaleFormat.browserLocaleFormat().formatAmount(9720d, "€"));
        assertThat(chartOptions()).allSatisfy(c -> assertThat(c.path("xaxis").path("categories").size()).isEqualTo(3));

        // Choosing a month clears the quarter, and the turnover falls to the single month's 3240.
        test(month).selectItem("May");
        assertThat(quarter.getValue()).isNull();
        assertThat(kpiValue("Omzet")).isEqualTo(BrowserLocaleFormat.browserLocaleFormat().formatAmount(3240d, "€"));

        // Clearing the year clears the month and disables the quarter. With no year, the KPI shows
        // NA instead of an amount.
        year.setValue(null);
        assertThat(month.getValue()).isNull();
        assertThat(quarter.isEnabled()).isFalse();
        assertThat(kpiValue("Omzet")).isEqualTo("NA");
    }

    /**
     * Finds the one KPI whose spans include the given title text, then reads its span with the
     * class kpi-value. single() fails when no KPI, or more than one, matches.
     */
    private String kpiValue(String name) {
        KPIComponent<?> kpi = $(KPIComponent.class).withCondition(k -> $(Span.class).from(k).withText(name).exists()).single();
        return $(Span.class).from(kpi).withClassName("kpi-value").single().getText();
    }

    /**
     * Each ApexCharts element holds its configuration as a JSON string in the options property.
     * The parsed trees come back in the order the charts appear.
     */
    private List<JsonNode> chartOptions() {
        JsonMapper mapper = JsonMapper.builder().build();
        return $(ApexCharts.class).all().stream().map(c -> mapper.readTree(c.getElement().getProperty("options"))).toList();
    }
}
