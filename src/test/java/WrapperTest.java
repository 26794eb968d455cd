/*
 * Drives the wrapper's licensed paths inside the running MIDlet: each test waits for the refused
 * check, then feeds the checker an answer built here, so options, ads and pages come from bytes
 * the test controls. answer and ad assemble that answer from parts written by Server.part;
 * licensed hands it to the checker through onStart, onResponse and onSuccess; stored and text read
 * back record stores and form items. Keys are sent as raw codes, and screens are awaited with
 * Phone.waitFor because the MIDlet shows them from its own threads.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The wrapper's screens behind the check, reached with licensed answers the test makes. */
@RunWith(MidletRunner.class)
public class WrapperTest {

    /**
     * An ExpiryDate larger than any current clock reading, so ads carrying it stay valid, whereas
     * the T4 ad's expiry of 1 already lies in the past.
     */
    private static final String FOREVER = "99999999999999";
    /**
     * Content type of page parts; their bodies are records from Server.records, where a
     * two-character field such as #t writes the one-byte record type before the strings that
     * follow it.
     */
    private static final String PAGE = "application/vnd.hovr.binary+xhtml";

    /** A licensed answer: the options (Play, Help at helpUrl, Quit) and four ads. */
    static byte[] answer(String helpUrl, boolean showAds) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The options part: its headers set Interval, ConcurrentAds, MaxReports and
        // ShowAdsImmediately, and its records are triples of label, command and URL, with only
        // Help's URL taken from helpUrl.
        Server.part(out, new String[]{"Interval", "60", "ConcurrentAds", "2", "MaxReports", "5", "ShowAdsImmediately", "" + showAds},
                "application/vnd.hovr.menu+options",
                Server.records(new String[]{"Play", "cmd:start", "", "Help", "cmd:help", helpUrl, "Quit", "cmd:exit", ""}));
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // The image ad's bytes are read in full from the test resources; a missing resource leaves
        // png null and fails here.
        InputStream png = WrapperTest.class.getResourceAsStream("/hovr/icon.png");
        for (int b = png.read(); b != -1; b = png.read())
            image.write(b);
        // T1 is a bg image ad whose extra headers add a title and one link, Go on, to cmd:next; T2
        // and T3 are pages placed at st and en, and T4 is a bg page that has already expired.
        Server.part(out, ad("T1", "bg", FOREVER, new String[]{"Title", "Image ad", "Text0", "Go on", "Uri0", "cmd:next"}), "image/png", image.toByteArray());
        Server.part(out, ad("T2", "st", FOREVER, new String[0]), PAGE, Server.records(new String[]{"#t", "Welcome"}));
        Server.part(out, ad("T3", "en", FOREVER, new String[0]), PAGE, Server.records(new String[]{"#t", "Goodbye"}));
        Server.part(out, ad("T4", "bg", "1", new String[0]), PAGE, Server.records(new String[]{"#t", "Expired"}));
        return bytes.toByteArray();
    }

    static String[] ad(String id, String placement, String expiry, String[] more) {
        // Every ad part starts with these four name, value pairs, and the extra pairs follow; for
        // T1 that gives 8 + 6 = 14 strings, seven pairs.
        String[] headers = {"Count", "1", "TransactionIDs", id, "GamePlacement", placement, "ExpiryDate", expiry};
        String[] all = new String[headers.length + more.length];
        System.arraycopy(headers, 0, all, 0, headers.length);
        System.arraycopy(more, 0, all, headers.length, more.length);
        return all;
    }

    /** After the stand-in's refusal, hands the checker a licensed answer as its task would. */
    static LicenseChecker licensed(byte[] answer) throws Exception {
        // Waiting for the error title means the checker's own request has been refused before the
        // test answers in its place.
        LicenseChecker checker = (LicenseChecker) Phone.waitFor(LicenseChecker.class, AppStrings.errorTitle);
        // The callback shares the checker's adCache, so the ads parsed from the answer land in the
        // same cache the screens read.
        ChainedCallback callback = new ChainedCallback(checker, checker.adCache);
        callback.onStart();
        checker.onResponse(200, "OK", "application/octet-stream", new ByteArrayInputStream(answer));
        callback.onSuccess();
        return checker;
    }

    static boolean stored(String name) {
        // listRecordStores gives null when the suite owns no stores, which the loop's null test
        // turns into false; names must match exactly.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++)
            if (stores[i].equals(name))
                return true;
        return false;
    }

    static String text(LicenseChecker page, int index) {
        // A ClassCastException here means the item at that index is not a StringItem.
        return ((StringItem) page.get(index)).getText();
    }

    @Test
    public void refusalsOfEveryKindEndOnTheErrorWithExit() throws Exception {
        LicenseChecker checker = (LicenseChecker) Phone.waitFor(LicenseChecker.class, AppStrings.errorTitle);
        // The form is emptied first, so the error title and message seen afterwards must have been
        // put back by the failed run.
        checker.deleteAll();
        // task.run is called on the test thread, so the connection failure and the callback's
        // handling are finished before the asserts.
        UrlLoadTask task = new UrlLoadTask(checker, "http://127.0.0.1:1/license", "key=0"); // nothing listens there
        task.setCallback(new ChainedCallback(checker, checker.adCache));
        task.run();
        assertEquals(AppStrings.errorTitle, checker.getTitle());
        assertEquals(AppStrings.errorMessage, text(checker, checker.size() - 1));

        // A SecurityException, as MIDP throws when network access is denied, must replace the
        // generic message with its own text as the first item.
        new ChainedCallback(checker, checker.adCache).onFailure(new SecurityException());
        assertEquals("The phone refused the network connection.", text(checker, 0));
        Phone.press(checker, "Exit");
        assertTrue(Phone.ended());
    }

    @Test
    public void aLicensedAnswerIsCachedAndItsStartAdsLeadToTheMenu() throws Exception {
        licensed(answer("", true));
        assertTrue(stored("AdCache1") && stored("AdCache3") && !stored("AdCache2")); // "st" stays in memory
        MenuCanvas image = (MenuCanvas) Phone.waitFor(MenuCanvas.class, null);
        image.keyPressed(-6); // opens the ad's menu
        // '1' picks the ad menu's first entry, Go on, whose cmd:next moves on to the next start
        // ad, the Welcome page.
        image.keyPressed('1');
        LicenseChecker page = (LicenseChecker) Phone.waitFor(LicenseChecker.class, null);
        assertEquals("Welcome", text(page, 0));
        // Next past the last start ad lands on the options menu.
        Phone.press(page, "Next");
        Phone.waitFor(PortalMenu.class, null);

        // Opened with false so that a missing table-of-contents store throws and fails the test
        // instead of being created.
        RecordStore toc = RecordStore.openRecordStore("AdCacheTOC", false);
        String report = AdCacheManager.readStringRecord(toc, 5, "");
        // Record 5 holds the report as text, one t=ID@ entry per ad shown, T1 first and T2 after
        // it.
        assertTrue(report, report.startsWith("t=T1@") && report.indexOf(" t=T2@") > 0);
        assertEquals(4, toc.getRecord(4).length);
        toc.closeRecordStore();

        Phone.app.destroyApp(true); // the exit: T1 is spent, T2 is for the start, T4 has expired
        // The exit does not end the MIDlet at once: the Goodbye page must be dismissed with Next
        // first.
        LicenseChecker exit = (LicenseChecker) Phone.waitFor(LicenseChecker.class, null);
        assertEquals("Goodbye", text(exit, 0));
        Phone.press(exit, "Next");
        assertTrue(Phone.ended());
    }

    @Test
    public void exitShowsTheExitAdsThenEnds() throws Exception {
        // With ShowAdsImmediately false no start ad shows, so T1, still unspent, appears at exit
        // before the Goodbye page.
        licensed(answer("", false));
        Phone.waitFor(PortalMenu.class, null);
        Phone.app.destroyApp(true);
        MenuCanvas image = (MenuCanvas) Phone.waitFor(MenuCanvas.class, null);
        image.keyPressed(-6);
        image.keyPressed('1');
        LicenseChecker exit = (LicenseChecker) Phone.waitFor(LicenseChecker.class, null);
        assertEquals("Goodbye", text(exit, 0));
        Phone.press(exit, "Next");
        assertTrue(Phone.ended());
    }

    @Test
    public void theMenuMovesWithTheKeysAndQuitEnds() throws Exception {
        licensed(answer("", false));
        PortalMenu menu = (PortalMenu) Phone.waitFor(PortalMenu.class, null);
        // Each -2 moves one entry down, from Play past Help to Quit, so -5 then selects Quit's
        // cmd:exit.
        menu.keyPressed(-2);
        menu.keyPressed(-2);
        menu.keyPressed(-2); // stays on the last item
        menu.keyPressed(-5);
        assertTrue(Phone.ended());
    }

    @Test
    public void pagesLinksAndFormsAskTheServerAndBackReturnsToTheMenuThatStartsTheGame() throws Exception {
        Server server = new Server();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Help's page sets Title, User and Session headers and holds a text, a link to /more, and
        // a form posting to /send with a field called name and a Send button, giving items 0 to 3.
        Server.part(new DataOutputStream(bytes), new String[]{"Title", "Help", "User", "ann", "Session", "s1", "Status", "ok"}, PAGE,
                Server.records(new String[]{"#t", "Hello", "#a", "More", server.url("/more"), "", "#f", "post", server.url("/send"),
                        "#i", "name", "Name", "x", "#s", "Send"}));
        byte[] help = bytes.toByteArray();
        bytes.reset();
        Server.part(new DataOutputStream(bytes), new String[0], PAGE, Server.records(new String[]{"#t", "More text"}));
        byte[] more = bytes.toByteArray();
        bytes.reset();
        Server.part(new DataOutputStream(bytes), new String[]{"Title", "Sent"}, PAGE, Server.records(new String[]{"#t", "Thanks"}));
        // Pages are served in request order: help for the first Help, more for its link, help
        // again for the second Help and Sent for the post, so requests 1 and 3 are the link and
        // the post.
        server.pages = new byte[][]{help, more, help, bytes.toByteArray()};

        licensed(answer(server.url("/help"), false));
        PortalMenu menu = (PortalMenu) Phone.waitFor(PortalMenu.class, null);
        menu.keyPressed(-2);
        menu.keyPressed(-5);
        LicenseChecker page = (LicenseChecker) Phone.waitFor(LicenseChecker.class, "Help");
        assertEquals("Hello", text(page, 0));
        assertEquals("ann", AdCacheManager.readTocStrings()[0]); // the menu greets the signed-in user
        Phone.select(page.get(1));
        // The link refills the same form in place, so the loop waits for More text to appear
        // rather than for a new screen.
        while (page.size() == 0 || !"More text".equals(text(page, 0)))
            Thread.sleep(20);
        assertTrue(((String) server.requests.elementAt(1)).startsWith("GET /more "));
        Phone.press(page, "Back");

        menu = (PortalMenu) Phone.waitFor(PortalMenu.class, null);
        menu.keyPressed(-2);
        menu.keyPressed(-5);
        page = (LicenseChecker) Phone.waitFor(LicenseChecker.class, "Help");
        ((TextField) page.get(2)).setString("bob b");
        // Selecting Send posts the field URL-encoded, the space becoming %20; Server appends the
        // body after the headers, so the request ends with it.
        Phone.select(page.get(3));
        Phone.waitFor(LicenseChecker.class, "Sent");
        String post = (String) server.requests.elementAt(3);
        assertTrue(post, post.startsWith("POST /send ") && post.endsWith("\nname=bob%20b"));
        Phone.press(page, "Back");

        menu = (PortalMenu) Phone.waitFor(PortalMenu.class, null);
        menu.keyPressed(-5); // Play
        // Play's cmd:start leaves the wrapper for the game's intro.
        Phone.waitFor(IntroCanvas.class, null);
    }

    @Test
    public void aRequestThatFailsShowsTheErrorWithExit() throws Exception {
        licensed(answer(Phone.app.getAppProperty("LicenseServerURL"), false)); // the stand-in refuses pages too
        PortalMenu menu = (PortalMenu) Phone.waitFor(PortalMenu.class, null);
        menu.keyPressed(-2);
        menu.keyPressed(-5);
        LicenseChecker page = (LicenseChecker) Phone.waitFor(LicenseChecker.class, AppStrings.errorTitle);
        for (int i = 0; i < 500 && (page.size() != 1 || text(page, 0).indexOf("403") < 0); i++) // the refusal's screen stays while the page loads
            Thread.sleep(20);
        // The refused page's error text must carry the 403 status somewhere past its first
        // character.
        assertTrue(text(page, 0).indexOf("403") > 0);
        Phone.press(page, "Exit");
        assertTrue(Phone.ended());
    }

    @Test
    public void numbersAndFlagsFallBackToTheirDefaults() throws Exception {
        // parseInt gives the default for null or text that is not a number.
        assertEquals(7, LicenseChecker.parseInt(null, 7));
        assertEquals(7, LicenseChecker.parseInt("x", 7));
        assertEquals(12, LicenseChecker.parseInt("12", 7));
        // parseBoolean gives the default for null, false for false and for yes, and true for true.
        assertTrue(LicenseChecker.parseBoolean(null, true));
        assertFalse(LicenseChecker.parseBoolean("false", true));
        assertFalse(LicenseChecker.parseBoolean("yes", false));
        assertTrue(LicenseChecker.parseBoolean("true", false));
    }
}
