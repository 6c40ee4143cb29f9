/*
 * Spring component that maps `ApplicationListItem` entities to edit and overview DTOs and copies
 * edit DTOs back. Translations are turned into DTOs one at a time through `toTranslationDTO`. The
 * owning list and the translations are written only in the entity-to-DTO direction.
 */
package be.tallenex.vaadincommon.core.dto;

import be.tallenex.vaadincommon.core.data.ApplicationList;
import be.tallenex.vaadincommon.core.data.ApplicationListItem;
import be.tallenex.vaadincommon.core.data.ApplicationListItemTranslation;
import be.tallenex.vaadincommon.core.views.admin.applicationlist.item.ApplicationListItemEditDTO;
import be.tallenex.vaadincommon.core.views.admin.applicationlist.item.ApplicationListItemOverviewDTO;
import be.tallenex.vaadincommon.core.views.admin.applicationlist.item.ApplicationListItemTranslationDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class ApplicationListItemMapperConfigImpl implements ApplicationListItemMapperConfig {

    @Override
    public void toEditDTO(ApplicationListItem entity, ApplicationListItemEditDTO dto) {
        // A null entity leaves the DTO as it was.
        if ( entity == null ) {
            return;
        }

        dto.setListId( entityListId( entity ) );
        // If the DTO already holds a translations list, that same list instance is cleared and
        // refilled. If the entity has no translations set, the DTO's list is replaced with null.
        if ( dto.getTranslations() != null ) {
            List<ApplicationListItemTranslationDTO> list = applicationListItemTranslationSetToApplicationListItemTranslationDTOList( entity.getTranslations() );
            if ( list != null ) {
                dto.getTranslations().clear();
                dto.getTranslations().addAll( list );
            }
            else {
                dto.setTranslations( null );
            }
        }
        else {
            // With no existing DTO list, a new list is assigned only when the entity has
            // translations. Otherwise the DTO field stays null.
            List<ApplicationListItemTranslationDTO> list = applicationListItemTranslationSetToApplicationListItemTranslationDTOList( entity.getTranslations() );
            if ( list != null ) {
                dto.setTranslations( list );
            }
        }
        dto.setId( entity.getId() );
        dto.setUuid( entity.getUuid() );
        dto.setValue( entity.getValue() );
        dto.setLabel( entity.getLabel() );
        dto.setDescription( entity.getDescription() );
        dto.setDisplayOrder( entity.getDisplayOrder() );
        dto.setActive( entity.isActive() );
    }

    @Override
    public void toOverviewDTO(ApplicationListItem entity, ApplicationListItemOverviewDTO dto) {
        if ( entity == null ) {
            return;
        }

        dto.setId( entity.getId() );
        dto.setUuid( entity.getUuid() );
        dto.setValue( entity.getValue() );
        dto.setLabel( entity.getLabel() );
        dto.setDescription( entity.getDescription() );
        dto.setDisplayOrder( entity.getDisplayOrder() );
        dto.setActive( entity.isActive() );
    }

    @Override
    public ApplicationListItemTranslationDTO toTranslationDTO(ApplicationListItemTranslation translation) {
        if ( translation == null ) {
            return null;
        }

        ApplicationListItemTranslationDTO applicationListItemTranslationDTO = new ApplicationListItemTranslationDTO();

        applicationListItemTranslationDTO.setId( translation.getId() );
        applicationListItemTranslationDTO.setUuid( translation.getUuid() );
        applicationListItemTranslationDTO.setLocale( translation.getLocale() );
        applicationListItemTranslationDTO.setLabel( translation.getLabel() );
        applicationListItemTranslationDTO.setDescription( translation.getDescription() );

        return applicationListItemTranslationDTO;
    }

    @Override
    public void updateEntityFromDTO(ApplicationListItemEditDTO dto, ApplicationListItem entity) {
        if ( dto == null ) {
            return;
        }

        // `id` and `uuid` are copied from the DTO, so the entity takes the DTO's identity. The
        // list and translations are not touched and must be managed by the caller.
        entity.setId( dto.getId() );
        entity.setUuid( dto.getUuid() );
        entity.setValue( dto.getValue() );
        entity.setLabel( dto.getLabel() );
        entity.setDescription( dto.getDescription() );
        entity.setDisplayOrder( dto.getDisplayOrder() );
        entity.setActive( dto.isActive() );
    }

    /**
     * Walks item, then list, then id, returning null at the first missing link instead of
     * throwing.
     */
    private Long entityListId(ApplicationListItem applicationListItem) {
        if ( applicationListItem == null ) {
            return null;
        }
        ApplicationList list = applicationListItem.getList();
        if ( list == null ) {
            return null;
        }
        Long id = list.getId();
        if ( id == null ) {
            return null;
        }
        return id;
    }

    /**
     * The output order follows the set's iteration order. A null element in the set becomes a null
     * entry, because `toTranslationDTO` returns null for it.
     */
    protected List<ApplicationListItemTranslationDTO> applicationListItemTranslationSetToApplicationListItemTranslationDTOList(Set<ApplicationListItemTranslation> set) {
        if ( set == null ) {
            return null;
        }

        List<ApplicationListItemTranslationDTO> list = new ArrayList<ApplicationListItemTranslationDTO>( set.size() );
        for ( ApplicationListItemTranslation applicationListItemTranslation : set ) {
            list.add( toTranslationDTO( applicationListItemTranslation ) );
        }

        return list;
    }
}
