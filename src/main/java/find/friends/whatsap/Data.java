/*
 * Holds a name paired with an int icon value, both set once by the constructor.
 */
package find.friends.whatsap;

public class Data {
    String name;
    int icon;

    Data(String name, int icon) {
        this.icon = icon;
        this.name = name;
    }
}
