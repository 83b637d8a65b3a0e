/*
 * A JLabel with the same text, icon and empty constructors; the no-argument form passes an empty
 * string.
 */
package thunderheadeng.gui;

import javax.swing.Icon;
import javax.swing.JLabel;

public class guiLabel extends JLabel
{
    private static final long serialVersionUID = -432481684636786649L;

    public guiLabel()
    {
        this("");
    }

    public guiLabel(String text)
    {
        super(text);
    }

    public guiLabel(Icon icon)
    {
        super(icon);
    }

}
