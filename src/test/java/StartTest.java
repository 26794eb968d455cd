/*
 * Checks that the refused licence check shows its error message as the form's last item, leaves
 * the game's instance unset, and that pressing Exit ends the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class StartTest {

    @Test
    public void licenceServerRefusesAndExitEndsTheMidlet() throws Exception {
        LicenseChecker checker = (LicenseChecker) Phone.waitFor(LicenseChecker.class, AppStrings.errorTitle);
        assertEquals(AppStrings.errorMessage, ((StringItem) checker.get(checker.size() - 1)).getText());
        assertNull(OilRigDeluxe.instance);
        Phone.press(checker, "Exit");
        assertTrue(Phone.ended());
    }
}
