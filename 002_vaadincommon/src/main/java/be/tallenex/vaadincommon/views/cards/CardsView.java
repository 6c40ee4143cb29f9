/*
 * Shows items as a vertical list of cards in a borderless Grid with one component column, where
 * each row's component comes from createCard. Data is fetched lazily through setLazyData, whose
 * callbacks the grid calls page by page with the given page size.
 */
package be.tallenex.vaadincommon.views.cards;

import com.vaadin.flow.component.dependency.CssImport;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.DataProvider;

@CssImport("/generated/jar-resources/styles/cards-view.css")
public class CardsView<T> extends Div {

    private Grid<T> grid = new Grid<>();

    public CardsView() {
        addClassName("cards-view");
        setSizeFull();

        grid.setHeight("100%");
        grid.addThemeVariants(GridVariant.LUMO_NO_BORDER, GridVariant.LUMO_NO_ROW_BORDERS);
        grid.addComponentColumn(this::createCard);
        add(grid);
    }

    public void setLazyData(int pageSize, CallbackDataProvider.FetchCallback<T, Void> fetch, CallbackDataProvider.CountCallback<T, Void> count) {
        CallbackDataProvider<T, Void> dataProvider = DataProvider.fromCallbacks(fetch, count);
        grid.setItems(dataProvider);
        grid.setPageSize(pageSize);
    }

    public Grid<T> getGrid() {
        return grid;
    }

    /**
     * The default card puts the item's toString as its only title row; a subclass override is used
     * instead, since the column holds a method reference on this.
     */
    protected HorizontalLayout createCard(T card) {
        return new CardLayout(null, CardLayout.Content.content(card.toString()), null, null, null, null);
    }

}
