/*
 * Holds one chat group's name and invite link, with an icon URL derived from the link.
 */
package find.friends.whatsap;

public class Group_Whats {
    String name;
    String link;
    String image_url;

    Group_Whats(String n, String l) {
        name = n;
        link = l;
        image_url = l.replace("chat.whatsapp.com","chat.whatsapp.com/invite/icon");
    }

    @Override
    public String toString() {
        return name;
    }
}
