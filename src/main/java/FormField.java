/*
 * A text field that also carries a name, so a page form can send each entered value, up to 256
 * characters, under its field name.
 */
import javax.microedition.lcdui.TextField;

public final class FormField extends TextField
{
    private final String name;

    public FormField(String name, String label, String value)
    {
        super(label, value, 256, TextField.ANY);
        this.name = name;
    }

    public final String getName()
    {
        return name;
    }

    public final String getValue()
    {
        return getString();
    }
}
