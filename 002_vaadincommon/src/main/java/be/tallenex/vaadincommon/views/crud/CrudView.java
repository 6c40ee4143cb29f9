package be.tallenex.vaadincommon.views.crud;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterObserver;

public abstract class CrudView<L extends Layout<?>> extends Div implements BeforeEnterObserver {

	public static final String CRUD_OBJECT_ID = "crudObjectID";
	/**
	 * Both segments are optional, and action accepts only "edit".
	 */
	public static final String CRUD_VIEW_ROUTE_POSTFIX = "/:crudObjectID?/:action?(edit)";

	private L layout;

	public CrudView() {
		setSizeFull();
	}

	protected void setLayout(L layout) {
		this.layout = layout;
		this.add(layout);
	}

	@Override
	public void beforeEnter(BeforeEnterEvent event) {
		// Subclasses must call setLayout before navigation, or this throws NullPointerException; the
		// layout reads the id from the event.
		layout.beforeEnter(event);
	}
}
