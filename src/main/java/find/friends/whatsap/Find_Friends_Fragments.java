/*
 * Holds one constant; MainActivityTest builds its matching contact names from this prefix.
 */
package find.friends.whatsap;

public class Find_Friends_Fragments {
    /**
     * Name prefix of the contacts that the app creates; both deletion services match on it.
     */
    public static final String CONTACT_NAME = "Friend";
}
