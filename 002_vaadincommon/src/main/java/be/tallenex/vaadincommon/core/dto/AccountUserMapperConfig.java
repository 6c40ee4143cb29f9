package be.tallenex.vaadincommon.core.dto;

import be.tallenex.vaadincommon.core.data.AccountUser;
import be.tallenex.vaadincommon.core.data.User;
import be.tallenex.vaadincommon.core.mapper.BaseMapperConfig;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.mapstruct.AfterMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;

/**
 * Maps memberships (AccountUser) to and from their edit and overview DTOs. The personal details and
 * the address belong to the shared login (User) of the membership.
 */
@Mapper(componentModel = "spring")
public interface AccountUserMapperConfig extends
        BaseMapperConfig<AccountUser, AccountUserEditDTO, AccountUserOverviewDTO> {

    /**
     * Active reflects the membership status. Account roles and groups are left to the caller.
     */
    @Override
    @Mappings({
            @Mapping(target = "name", source = "user.name"),
            @Mapping(target = "username", source = "user.username"),
            @Mapping(target = "firstName", source = "user.firstName"),
            @Mapping(target = "lastName", source = "user.lastName"),
            @Mapping(target = "email", source = "user.email"),
            @Mapping(target = "phone", source = "user.phone"),
            @Mapping(target = "birthDate", source = "user.birthDate"),
            @Mapping(target = "preferredLanguage", source = "user.preferredLanguage"),
            @Mapping(target = "addressLine1", source = "user.address.addressLine1"),
            @Mapping(target = "addressLine2", source = "user.address.addressLine2"),
            @Mapping(target = "addressLine3", source = "user.address.addressLine3"),
            @Mapping(target = "addressLine4", source = "user.address.addressLine4"),
            @Mapping(target = "zipcode", source = "user.address.zipcode"),
            @Mapping(target = "city", source = "user.address.city"),
            @Mapping(target = "province", source = "user.address.province"),
            @Mapping(target = "country", source = "user.address.country"),
            @Mapping(target = "active",
                    expression = "java(entity.getStatus() == be.tallenex.vaadincommon.core.data.MembershipStatus.ACTIVE)"),
            @Mapping(target = "accountRoles", ignore = true),
            @Mapping(target = "groups", ignore = true)
    })
    void toEditDTO(AccountUser entity, @MappingTarget AccountUserEditDTO dto);

    /**
     * The name sets are left to the caller.
     */
    @Override
    @Mappings({
            @Mapping(target = "name", source = "user.name"),
            @Mapping(target = "username", source = "user.username"),
            @Mapping(target = "firstName", source = "user.firstName"),
            @Mapping(target = "lastName", source = "user.lastName"),
            @Mapping(target = "email", source = "user.email"),
            @Mapping(target = "phone", source = "user.phone"),
            @Mapping(target = "groupNames", ignore = true),
            @Mapping(target = "accountRoleNames", ignore = true),
            @Mapping(target = "effectiveAccountRoleNames", ignore = true)
    })
    void toOverviewDTO(AccountUser entity, @MappingTarget AccountUserOverviewDTO dto);

    /**
     * Copies the roles onto the membership and the personal details onto its user (see
     * {@link #updateUserFromDTO}). The status and the account roles are left to the caller, which
     * checks them (seats, allowed roles) first.
     */
    @Override
    @Mappings({
            @Mapping(target = "status", ignore = true),
            @Mapping(target = "accountRoles", ignore = true),
            @Mapping(target = "userGroupMemberships", ignore = true)
    })
    void updateEntityFromDTO(AccountUserEditDTO dto, @MappingTarget AccountUser entity);

    @AfterMapping
    default void updateUserOfMembership(AccountUserEditDTO dto, @MappingTarget AccountUser entity) {
        if (entity.getUser() != null) {
            updateUserFromDTO(dto, entity.getUser());
        }
    }

    /**
     * The DTO's id, uuid and active flag are those of the membership, so they never reach the
     * user; neither do the login's password, token and state fields.
     */
    @Mappings({
            @Mapping(target = "id", ignore = true),
            @Mapping(target = "uuid", ignore = true),
            @Mapping(target = "active", ignore = true),
            @Mapping(target = "hashedPassword", ignore = true),
            @Mapping(target = "profilePicture", ignore = true),
            @Mapping(target = "forgotPasswordToken", ignore = true),
            @Mapping(target = "forgotPasswordTokenCreatedAt", ignore = true),
            @Mapping(target = "passwordChangeRequired", ignore = true),
            @Mapping(target = "accountUsers", ignore = true),
            @Mapping(target = "address.addressLine1", source = "addressLine1"),
            @Mapping(target = "address.addressLine2", source = "addressLine2"),
            @Mapping(target = "address.addressLine3", source = "addressLine3"),
            @Mapping(target = "address.addressLine4", source = "addressLine4"),
            @Mapping(target = "address.zipcode", source = "zipcode"),
            @Mapping(target = "address.city", source = "city"),
            @Mapping(target = "address.province", source = "province"),
            @Mapping(target = "address.country", source = "country")
    })
    void updateUserFromDTO(AccountUserEditDTO dto, @MappingTarget User user);

    /**
     * The birth date as a calendar day in the system time zone, the zone UserService compares it in.
     */
    default LocalDate toLocalDate(Date date) {
        return date == null ? null : date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    default Date toDate(LocalDate date) {
        return date == null ? null : Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
