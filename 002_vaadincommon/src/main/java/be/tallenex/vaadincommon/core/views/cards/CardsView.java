/*
 * Shows items as cards in a full-size, borderless Vaadin grid that has one component column, where
 * createCard builds the component for each row. Data is loaded lazily through setLazyData, which
 * wraps fetch and count callbacks in a callback data provider. Subclasses override createCard to
 * lay out their own cards, and getGrid exposes the grid for further setup.
 */
package be.tallenex.vaadincommon.core.views.cards;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.dependency.StyleSheet;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.function.ValueProvider;


@StyleSheet("context://styles/cards-view.css")
public class CardsView<T> extends Div {

    private Grid<T> grid = new Grid<>();

    public CardsView() {
        // The class name gives the stylesheet declared on this class a hook on the root element.
        addClassName("cards-view");
        setSizeFull();

        grid.setHeight("100%");
        grid.addThemeVariants(GridVariant.NO_BORDER, GridVariant.NO_ROW_BORDERS);

        // Each row is rendered as one card.
        grid.addComponentColumn((ValueProvider<T, Component>) this::createCard);

        add(grid);
    }

    /**
     * The grid asks the fetch callback for pageSize items per request, and the count callback
     * gives the total the grid scrolls over.
     */
    public void setLazyData(int pageSize, CallbackDataProvider.FetchCallback<T, Void> fetch, CallbackDataProvider.CountCallback<T, Void> count) {
        CallbackDataProvider<T, Void> dataProvider = DataProvider.fromCallbacks(fetch, count);
        grid.setItems(dataProvider);
        grid.setPageSize(pageSize);
    }

    public Grid<T> getGrid() {
        return grid;
    }

    /**
     * The default card puts only the item's toString text in the content slot and passes null for
     * the other five arguments, so subclasses override this method to show real fields.
     */
    protected HorizontalLayout createCard(T card) {
        return new CardLayout(
                null,
                CardLayout.Content.content(card.toString()),
                null, null,
                null, null);
    }
}
