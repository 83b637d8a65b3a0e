// Stand-in for Thunderhead's shared library class thunderheadeng.gui.MultiLineLabel:
// a label whose text wraps over several lines.
package thunderheadeng.gui;

import javax.swing.JTextArea;
import javax.swing.UIManager;

public class MultiLineLabel extends JTextArea {
	private static final long serialVersionUID = 1L;

	public MultiLineLabel(String text) {
		super(text);
		setEditable(false);
		setFocusable(false);
		setOpaque(false);
		setLineWrap(true);
		setWrapStyleWord(true);
		setBorder(null);
		setFont(UIManager.getFont("Label.font"));
		setForeground(UIManager.getColor("Label.foreground"));
		// Wrap at a reasonable width until the layout gives another one.
		if (text != null && text.length() > 60 && !text.contains("\n"))
			setColumns(40);
	}
}
