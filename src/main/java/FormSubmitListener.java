/*
 * Collects form fields and, when a command fires on an item, submits them through the shared
 * LicenseChecker. The listener is itself the Vector of the form's items, and only its FormField
 * elements are sent. Each field's name and value are joined by LicenseChecker.appendParam into one
 * parameter string. The screen is cleared to a wait message, and the request goes out as POST or
 * GET.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class FormSubmitListener extends Vector implements ItemCommandListener
{
    private final String method;
    private final String actionUrl;
    private final LicenseChecker controller;

    public FormSubmitListener(LicenseChecker licenseChecker, String method, String actionUrl)
    {
        this.controller = licenseChecker;
        this.method = method;
        this.actionUrl = actionUrl;
    }

    public final void commandAction(Command command, Item item)
    {
        // Elements that are not FormField instances, such as plain labels, are skipped and add
        // nothing to the parameters.
        StringBuffer stringbuffer = new StringBuffer();
        for(int i = 0; i < size(); i++)
        {
            Object obj;
            if((obj = elementAt(i)) instanceof FormField)
            {
                FormField formfield = (FormField)obj;
                LicenseChecker.appendParam(stringbuffer, formfield.getName(), formfield.getValue());
            }
        }

        // The controller's contents are replaced before the request, so the user sees only the
        // wait text while it runs.
        controller.deleteAll();
        controller.append("Please wait.");
        // The method is compared ignoring case, so "POST" and "Post" also post; a null or any
        // other method falls through to GET.
        if(method != null && method.toLowerCase().equals("post"))
        {
            controller.requestPost(actionUrl, stringbuffer.toString());
            return;
        } else
        {
            controller.requestGet((new StringBuffer())
            .append(actionUrl).append("?")
            .append(stringbuffer.toString()).toString());
            return;
        }
    }
}
