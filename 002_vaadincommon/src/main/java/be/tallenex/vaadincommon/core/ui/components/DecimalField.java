package be.tallenex.vaadincommon.core.ui.components;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.textfield.BigDecimalField;

import java.math.BigDecimal;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * A {@link BigDecimalField} with free numeric entry and a forgiving paste, whatever the field
 * {@link #getLocale() locale}.
 * <ul>
 *     <li>Free numeric entry: digits, {@code +}/{@code -}, {@code .} and {@code ,} are accepted
 *         regardless of the locale; other characters stay blocked.</li>
 *     <li>Once the field is left, the value is rendered again in the locale format.</li>
 *     <li>Forgiving paste: spaces, apostrophes and underscores are dropped from the pasted text and
 *         the last {@code .} or {@code ,} is taken as the decimal separator, the others being
 *         dropped.</li>
 * </ul>
 */
public class DecimalField extends BigDecimalField {
    // Free numeric entry: digits, +/- sign and Latin grouping/decimal separators - whatever the locale.
    private static final String ALLOWED_CHAR_PATTERN = "[-+\\d.,]";

    public DecimalField() {
        init();
    }

    public DecimalField(String label) {
        super(label);
        init();
    }

    private void init() {
        // Re-render the displayed value in the locale format once the field is left.
        getElement().addEventListener("change", e -> renderInLocaleFormat());
    }

    @Override
    public void setLocale(Locale locale) {
        super.setLocale(locale);
        // Before attach there is nothing to do, since onAttach installs the behaviour. After
        // attach the paste handler must be reinstalled so it inserts the new locale's decimal
        // separator.
        if (isAttached()) {
            installClientBehaviour();
        }
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        installClientBehaviour();
    }

    @Override
    protected void setModelValue(BigDecimal newModelValue, boolean fromClient) {
        BigDecimal value = newModelValue;
        // A null value from the client may still be valid input, for example "1,5" under a locale
        // using '.'. The raw property gets a second, lenient parse.
        if (fromClient && value == null) {
            // A client value the component could not parse falls back to a lenient parse of the
            // element's "value" property. Empty or invalid input still yields null.
            value = parseLenient(getElement().getProperty("value", ""));
        }
        super.setModelValue(value, fromClient);
    }

    /**
     * Renders the {@link #getValue() value} again through the presentation of the field. Driven by
     * the {@code change} listener installed in {@link #init()}.
     */
    private void renderInLocaleFormat() {
        BigDecimal value = getValue();
        // An empty or unparsable field is left as typed, not rendered again.
        if (value != null) {
            setPresentationValue(value);
        }
    }

    /**
     * Parses a value typed in the field leniently: surrounding spaces are dropped and both
     * {@code .} and {@code ,} are accepted as decimal separator, whatever the locale. A value
     * containing more than one separator is rejected ({@code null}).
     */
    static BigDecimal parseLenient(String raw) {
        String text = raw == null ? "" : raw.trim();
        // More than one separator is ambiguous, so "1.234,5" yields null while "1,5" yields 1.5.
        if (text.isEmpty() || text.chars().filter(c -> c == '.' || c == ',').count() > 1) {
            return null;
        }
        try {
            // The sign is kept, so "-0,5" becomes -0.5.
            return new BigDecimal(text.replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void installClientBehaviour() {
        // Allows free numeric entry whatever the locale, and (re)installs the smart paste with the
        // current decimal separator.
        getElement().executeJs("this.allowedCharPattern = $0", ALLOWED_CHAR_PATTERN);
        installSmartPaste();
    }

    /**
     * Intercepts a paste on the field: it reads the clipboard text, turns non-breaking spaces into
     * regular ones and drops spaces, apostrophes and underscores, takes the last {@code ,} or
     * {@code .} as the decimal separator (replaced by the locale one) and drops the other
     * separators, then sets the value and fires 'input' and 'change'. A previously installed
     * listener is removed before adding the new one.
     */
    private void installSmartPaste() {
        // The locale-dependent decimal separator is passed as $0 at install time;
        // installClientBehaviour() re-installs on (re)attach and on setLocale.
        char decimalSeparator = DecimalFormatSymbols.getInstance(getLocale()).getDecimalSeparator();
        // Each attach and each setLocale call this again. Removing the stored listener first keeps
        // handlers from stacking.
        getElement().executeJs(
                // $0 = component decimal separator
                "if (this.__smartPaste) { this.removeEventListener('paste', this.__smartPaste); }"
                        + "this.__smartPaste = e => {"
                        + "  const t = (e.clipboardData||window.clipboardData).getData('text'); if(!t) return;"
                        + "  e.preventDefault();"
                        + "  let s = t.trim().replace(/\\u00A0/g,' ').replace(/[\\s'_]/g,'');"
                        + "  const i = Math.max(s.lastIndexOf(','), s.lastIndexOf('.'));"
                        + "  if (i >= 0) {"
                        + "    s = s.slice(0,i).replace(/[.,]/g,'') + $0 + s.slice(i+1).replace(/[.,]/g,'');"
                        + "  } else { s = s.replace(/[.,]/g,''); }"
                        + "  this.value = s;"
                        + "  this.dispatchEvent(new Event('input', {bubbles:true}));"
                        + "  this.dispatchEvent(new Event('change', {bubbles:true}));"
                        + "};"
                        + "this.addEventListener('paste', this.__smartPaste);",
                String.valueOf(decimalSeparator));
    }
}
