/*
 * Binds a fixed url and payload to a form item, so any command on that item forwards both to the
 * controller's openLink.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class LinkCommandListener implements ItemCommandListener
{
    private final String url;
    private final String payload;
    private final LicenseChecker controller;

    public LinkCommandListener(LicenseChecker licenseChecker, String url, String payload)
    {
        this.controller = licenseChecker;
        this.url = url;
        this.payload = payload;
    }

    /**
     * The command and item arguments are ignored; every command gives the same call.
     */
    public final void commandAction(Command command, Item item)
    {
        controller.openLink(url, payload);
    }
}
