package be.tallenex.vaadincommon.core.views;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.dependency.StyleSheet;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H1;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

/**
 * Both sheets are resolved against the servlet context root, not the theme folder.
 */
@StyleSheet.Container({
		@StyleSheet("context://common-styles.css"),
		@StyleSheet("context://styles/empty-view-with-central-component.css")
})
public abstract class EmptyViewWithCentralComponent extends Div {

	private H1 titleH1;
	private Paragraph subTitleParagraph;
	private HorizontalLayout errorMessageWrapper;
	private Div errorMessage;

	/**
	 * Create a new view with an overlay.
	 * @param title
	 * @see #EmptyViewWithCentralComponent(String, String)
	 */
	public EmptyViewWithCentralComponent(String title) {
		// A null subtitle leaves the subtitle paragraph empty and shown, because setSubTitle is
		// never called.
		this(title, null);
	}

	/**
	 * Create a new view with an overlay
	 * @param title
	 * @param subTitle
	 * @see #EmptyViewWithCentralComponent(String, String, String)
	 */
	public EmptyViewWithCentralComponent(String title, String subTitle) {
		this(title, subTitle, null);
	}

	/**
	 * Create a new view with an overlay
	 *
	 * @param title
	 * @param subTitle
	 * @param logoUrl
	 */
	public EmptyViewWithCentralComponent(String title, String subTitle, String logoUrl) {
		// Builds the centred overlay: a brand block (logo, title, subtitle), the hidden error
		// banner, then the subclass component. createComponent runs during this superclass
		// constructor, before subclass field initializers, so it must not rely on the subclass's
		// own fields.
		addClassName("full-screen-overlay");

		Div brandDiv = new Div();
		brandDiv.addClassName("brand");

		// A null or blank URL gives no logo element at all. The title doubles as the image alt
		// text.
		if (logoUrl != null && !logoUrl.isBlank()) {
			Image logo = new Image(logoUrl, title);
			logo.getStyle().set("max-height", "80px");
			logo.getStyle().set("width", "auto");

			Div logoBadge = new Div(logo);
			logoBadge.addClassName("vc-logo-badge");

			brandDiv.add(logoBadge);
		}

		Div titleDiv = new Div();
		titleDiv.addClassName("title");
		titleH1 = new H1(title);
		titleH1.addClassName("title");
		titleDiv.add(titleH1);

		brandDiv.add(titleDiv);

		subTitleParagraph = new Paragraph();
		subTitleParagraph.addClassName("subtitle");
		// Adding the paragraph again to brandDiv moves it, so it ends up as a sibling of titleDiv,
		// not inside it.
		titleDiv.add(subTitleParagraph);
		if (subTitle != null) {
			setSubTitle(subTitle);
		}

		brandDiv.add(subTitleParagraph);

		VerticalLayout wrapper = new VerticalLayout();
		wrapper.setPadding(false);
		wrapper.setSpacing(false);
		wrapper.setWidth("360px");
		wrapper.addClassName("overlay-form");
		wrapper.add(brandDiv);

		Div formSide = new Div();
		formSide.addClassName("overlay-form-side");

		// Must run before setError can be used, since it creates errorMessage and
		// errorMessageWrapper.
		generateErrorMessageContainer();
		formSide.add(errorMessageWrapper);

		VerticalLayout formLayout = createComponent();
		// Any FormLayout nested in the supplied component is forced to one column to fit the 360px
		// wrapper.
		forceSingleColumnForms(formLayout);
		formLayout.setPadding(false);
		formLayout.addClassName("overlay-form-content");
		formLayout.setSpacing(true);
		formLayout.setAlignItems(FlexComponent.Alignment.CENTER);
		formSide.add(formLayout);

		wrapper.add(formSide);

		VerticalLayout centeredLayout = new VerticalLayout(wrapper);
		centeredLayout.setSizeFull();
		centeredLayout.setPadding(false);
		centeredLayout.setSpacing(false);
		centeredLayout.setJustifyContentMode(FlexComponent.JustifyContentMode.CENTER);
		centeredLayout.setAlignItems(FlexComponent.Alignment.CENTER);

		add(centeredLayout);
	}

	@Override
	protected void onAttach(AttachEvent attachEvent) {
		super.onAttach(attachEvent);
		// Adds 'vc-theme-lumo' only when the Lumo size variable resolves to a non-empty value,
		// letting the stylesheets target Lumo. This is re-evaluated on every attach.
		getElement().executeJs(
				"this.classList.toggle('vc-theme-lumo', getComputedStyle(document.documentElement).getPropertyValue('--lumo-size-m').trim() !== '')");
	}

	/**
	 * Depth-first walk: for every {@link FormLayout} anywhere in {@code component}'s
	 * subtree (including {@code component} itself), replace its responsive steps with
	 * a single one-column step at a 0 min-width threshold.
	 */
	private void forceSingleColumnForms(Component component) {
		// Only the FormLayout's responsive steps change; its children are still walked, so nested
		// FormLayouts are covered too.
		if (component instanceof FormLayout formLayout) {
			formLayout.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1));
		}
		component.getChildren().forEach(this::forceSingleColumnForms);
	}

	protected Component generateErrorMessageContainer() {
		errorMessage = new Div();
		errorMessage.addClassName("error-message__text");
		// Uses the Aura line height and falls back to the Lumo one when the Aura variable is
		// undefined.
		errorMessage.getStyle().set("line-height", "var(--aura-line-height-s, var(--lumo-line-height-s))");
		errorMessage.getStyle().set("white-space", "pre-wrap");
		errorMessage.getStyle().set("word-break", "break-word");

		Icon icon = createIcon(VaadinIcon.EXCLAMATION_CIRCLE_O);
		icon.addClassName("error-message__icon");

		HorizontalLayout iconWrapper = new HorizontalLayout(icon);
		iconWrapper.setPadding(false);
		iconWrapper.setSpacing(false);
		iconWrapper.setAlignItems(FlexComponent.Alignment.START);
		iconWrapper.getStyle().set("flex", "0 0 auto");
		iconWrapper.getStyle().set("margin-right", "0.25rem");

		errorMessageWrapper = new HorizontalLayout(iconWrapper, errorMessage);
		errorMessageWrapper.setAlignItems(FlexComponent.Alignment.START);
		errorMessageWrapper.setWidthFull();
		errorMessageWrapper.setSpacing(false);
		errorMessageWrapper.setPadding(false);
		errorMessageWrapper.getStyle().set("gap", "0");
		errorMessageWrapper.getElement().getThemeList().add("badge error");
		// Hidden until setError receives a non-blank message.
		errorMessageWrapper.getStyle().set("display", "none");
		errorMessageWrapper.expand(errorMessage);

		return errorMessageWrapper;
	}

	private Icon createIcon(VaadinIcon vaadinIcon) {
		Icon icon = vaadinIcon.create();
		icon.getStyle().set("font-size", "1rem");
		return icon;
	}

	/**
	 * Create the requested component. It is placed in the central overlay below the title and error message.
	 *
	 * @return The created component
	 */
	public abstract VerticalLayout createComponent();

	/**
	 * Set the title of the form / component to display.
	 *
	 * @param title
	 */
	public void setTitle(String title) {
		// Only the H1 text changes; the logo alt text keeps the constructor title.
		this.titleH1.setText(title);
	}

	/**
	 * Set the sub title of the form / component to display. <br/>
	 * When set to `null` the subtitle won't be displayed at all.
	 *
	 * @param subTitle
	 */
	public void setSubTitle(String subTitle) {
		// Hiding on null keeps an empty paragraph from taking space.
		this.subTitleParagraph.setText(subTitle);
		this.subTitleParagraph.setVisible(subTitle != null);
	}

	// A null or blank message clears and hides the banner. Any other text is shown with line
	// breaks preserved.
	public void setError(String message) {
		if (message == null || message.isBlank()) {
			this.errorMessage.setText("");
			this.errorMessageWrapper.getStyle().set("display", "none");
		} else {
			if (errorMessageWrapper == null) {
				throw new RuntimeException(
						"You must first initialize the message container and put it somewhere in the view before using it.");
			}
			errorMessage.setText(message);
			// Removing the inline display lets the layout's own display value apply again.
			this.errorMessageWrapper.getStyle().remove("display");
		}
	}

}
