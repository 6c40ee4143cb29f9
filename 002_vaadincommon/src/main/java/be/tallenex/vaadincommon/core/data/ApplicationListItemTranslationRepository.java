package be.tallenex.vaadincommon.core.data;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Queries for the per-locale translations of application list items. There is at most one
 * translation per item and locale.
 */
public interface ApplicationListItemTranslationRepository extends AbstractRepository<ApplicationListItemTranslation> {

    List<ApplicationListItemTranslation> findByApplicationListItem(ApplicationListItem applicationListItem);

    Optional<ApplicationListItemTranslation> findByApplicationListItemAndLocale(ApplicationListItem applicationListItem, String locale);

    Optional<ApplicationListItemTranslation> findByApplicationListItemIdAndLocale(Long applicationListItemId, String locale);

    boolean existsByApplicationListItemAndLocale(ApplicationListItem applicationListItem, String locale);

    /**
     * Every translation, with its item's list code, value and default texts.
     */
    @Query("SELECT new be.tallenex.vaadincommon.core.data.ApplicationListItemTranslationRow("
            + "i.id, l.code, i.value, t.locale, t.label, t.description, i.label, i.description) "
            + "FROM ApplicationListItemTranslation t JOIN t.applicationListItem i JOIN i.list l")
    List<ApplicationListItemTranslationRow> findCacheRows();

    /**
     * The translations of one item, with its list code, value and default texts.
     */
    @Query("SELECT new be.tallenex.vaadincommon.core.data.ApplicationListItemTranslationRow("
            + "i.id, l.code, i.value, t.locale, t.label, t.description, i.label, i.description) "
            + "FROM ApplicationListItemTranslation t JOIN t.applicationListItem i JOIN i.list l WHERE i.id = :itemId")
    List<ApplicationListItemTranslationRow> findCacheRowsByItemId(@Param("itemId") Long itemId);
}
