// Stand-in for Thunderhead's shared library class thunderheadeng.gui.guiUtil:
// gui helpers.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JOptionPane;

import thunderheadeng.util.Pair;

public final class guiUtil {
	private guiUtil() {
	}

	/**
	 * Loads one of the library's icons, kept under thunderheadeng/gui/graphics/.
	 *
	 * @return the icon, or null when there is no such image
	 */
	public static ImageIcon loadTeciIcon(String name) {
		URL url = guiUtil.class.getResource("graphics/" + name);
		return url == null ? null : new ImageIcon(url);
	}

	/**
	 * Links the components to the button: they are enabled only while it is
	 * selected (see {@link LinkStatus#link(AbstractButton, Component...)}).
	 */
	public static void link(AbstractButton button, Component... comps) {
		LinkStatus.link(button, comps);
	}

	/** Links the components of the group to the button (see {@link #link(AbstractButton, Component...)}). */
	public static void link(AbstractButton button, ComponentGroup group) {
		LinkStatus.link(button, group.getComponents());
	}

	/** Puts the buttons in one group: one of them at most is selected. */
	public static ButtonGroup group(AbstractButton... buttons) {
		ButtonGroup group = new ButtonGroup();
		for (AbstractButton b : buttons)
			group.add(b);
		return group;
	}

	/**
	 * A combo box of the values, each shown by the name the function gives
	 * it (v1 of the pair) with its tool tip (v2, none when null).
	 */
	@SafeVarargs
	public static <T> guiComboBox<T> newCombo(final Function<T, Pair<String, String>> namer, T... values) {
		guiComboBox<T> combo = new guiComboBox<T>(values);
		combo.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@SuppressWarnings("unchecked")
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				Pair<String, String> name = value == null ? null : namer.apply((T) value);
				super.getListCellRendererComponent(list, name == null ? "" : name.v1, index, isSelected,
						cellHasFocus);
				setToolTipText(name == null ? null : name.v2);
				return this;
			}
		});
		return combo;
	}

	/**
	 * A combo box of values, each shown by its name.
	 *
	 * @param valuesAndNames the values, each followed by its name
	 */
	@SuppressWarnings("unchecked")
	public static <T> guiComboBox<T> newCombo(Object... valuesAndNames) {
		if (valuesAndNames.length % 2 != 0)
			throw new IllegalArgumentException("Each value needs its name");
		final Map<Object, String> names = new HashMap<Object, String>();
		Object[] values = new Object[valuesAndNames.length / 2];
		for (int i = 0; i < values.length; i++) {
			values[i] = valuesAndNames[2 * i];
			names.put(values[i], String.valueOf(valuesAndNames[2 * i + 1]));
		}
		guiComboBox<T> combo = new guiComboBox<T>(values);
		combo.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				String name = names.containsKey(value) ? names.get(value) : String.valueOf(value);
				return super.getListCellRendererComponent(list, name, index, isSelected, cellHasFocus);
			}
		});
		return combo;
	}

	/**
	 * Tells the user of an error, over the application's active frame: the
	 * message and what the exception says (also printed to the error
	 * stream, with its stack trace).
	 */
	public static void showError(Application app, String title, String message, Throwable e) {
		showError(app == null ? null : app.getActiveFrame(), title, message, e);
	}

	/**
	 * Tells the user of an error, over the component: the message and what
	 * the exception says (also printed to the error stream, with its stack
	 * trace).
	 */
	public static void showError(Component parent, String title, String message, Throwable e) {
		String text = message;
		if (e != null) {
			e.printStackTrace();
			String detail = e.getMessage() != null ? e.getMessage() : e.toString();
			text = message + "\n\n" + detail;
		}
		if (GraphicsEnvironment.isHeadless())
			System.err.println(title + ": " + text);
		else
			JOptionPane.showMessageDialog(parent, text, title, JOptionPane.ERROR_MESSAGE);
	}

	/** How an image is drawn: as it is, or greyed out as for a disabled control. */
	public enum ImageFilter {
		NORMAL {
			@Override
			public Image apply(Image image) {
				return image;
			}
		},
		DISABLED {
			@Override
			public Image apply(Image image) {
				return GrayFilter.createDisabledImage(image);
			}
		};

		/** The image as this filter draws it. */
		public abstract Image apply(Image image);
	}
}
