package be.tallenex.vaadincommon.core.data;

/**
 * a User Factory returns a new instance of a concrete User, so subclasses of User can be built.
 */
public interface UserFactory {

    User buildUser();

    /**
     * Takes the value to store in hashedPassword as it is.
     */
    User buildUser(String username, String hashedPassword);
}
