/*
 * Robolectric tests that pin three helpers with literal inputs and outputs: the country lookup in
 * All, the image URL Group_Whats derives from an invite link, and how Common_UTL stores values.
 */
package find.friends.whatsap;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void findidOfCountryMatchesTrimmedLowerCaseCodesOnly() {
        assertEquals("44", All.findid_ofcountry("gb"));
        assertEquals("1", All.findid_ofcountry(" us "));
        // An unknown code gives the empty string, not null, and so does an upper-case code;
        // surrounding spaces are trimmed.
        assertEquals("", All.findid_ofcountry("xx"));
        assertEquals("", All.findid_ofcountry("GB"));
    }

    @Test
    public void groupImageUrlPointsAtTheInviteIcon() {
        // "invite/icon/" is inserted between the host and the group code.
        assertEquals("https://chat.whatsapp.com/invite/icon/AbC12",
                new Group_Whats("group", "https://chat.whatsapp.com/AbC12").image_url);
    }

    @Test
    public void commonUtlKeepsIntsAndStringsApart() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("", Common_UTL.get_str("KEY", context));
        Common_UTL.putINT("KEY", 7, context);
        // An int stored under KEY does not show through get_str, and the string stored next leaves
        // the int readable, so both types coexist under one key.
        assertEquals("", Common_UTL.get_str("KEY", context));
        Common_UTL.save_str("KEY", "seven", context);
        assertEquals(7, Common_UTL.getINT("KEY", 0, context));
        assertEquals("seven", Common_UTL.get_str("KEY", context));
    }
}
