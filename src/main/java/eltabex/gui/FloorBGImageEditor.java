/*
 * A single row for a floor's background image: a read-only field showing the image filename, a
 * "..." edit button and a remove button. Edit hands the floor to the supplied EditBGImageAction
 * and, only if that reports a change, refreshes the row and notifies the edited listeners. Remove
 * clears the floor's image, refreshes the row and notifies the deleted listeners. updateComponents
 * matches the field text, the tooltips and the remove button's enabled state to the current floor,
 * which may be null.
 */
package eltabex.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;

import eltabex.Intl;
import eltabex.domain.Floor;
import eltabex.domain.ModelImage;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.Disposable;

public class FloorBGImageEditor extends guiPanel {
	private static final long serialVersionUID = 6723707473871121849L;
	
	public interface EditBGImageAction extends Disposable {
		/**
		 * Returns true when the floor was changed; only then are the row refreshed and the
		 * listeners told.
		 */
		public boolean editFloor(Floor f);
	}
	
	private Floor				d_floor;
	private EditBGImageAction	d_editAction;
	private guiTextField		d_fileName;
	private JButton				d_editButton;
	private JButton				d_deleteButton;
	
	/**
	 * Untyped lists holding ActionListeners, called in the order they were added and passed a null
	 * event.
	 */
	private LinkedList			d_floorEditedListeners;
	private LinkedList			d_floorDeletedListeners;
	
	public FloorBGImageEditor(Floor floor, EditBGImageAction editAction) {
		d_floor = null;
		d_fileName = new guiTextField();
		d_editButton = new JButton("...");
		d_deleteButton = new JButton(Intl.intl("Remove"));
		d_floorEditedListeners = new LinkedList();
		d_floorDeletedListeners = new LinkedList();
		
		setLayout(new GridBagLayout());
		d_editAction = editAction;
		
		// Keeps the left and right insets of the field's current border but drops the top and
		// bottom ones.
		Insets textBorder = d_fileName.getBorder().getBorderInsets(d_fileName);
		d_fileName.setBorder(BorderFactory.createEmptyBorder(0, textBorder.left, 0, textBorder.right));
		d_fileName.setEditable(false);
		
		d_editButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editBGImage();
			}
		});
		
		d_deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				deleteBGImage();
			}
		});
		
		// The same Insets object, with its horizontal margins cut to 2, is then set on both
		// buttons.
		Insets butInsets = d_editButton.getMargin();
		butInsets.right = 2;
		butInsets.left = 2;

		d_editButton.setMargin(butInsets);
		d_deleteButton.setMargin(butInsets);
		
		// The field fills its cell in both directions at column 0; the two buttons at columns 1
		// and 2 fill only vertically and are anchored east.
		GridBagUtil.add(this, d_fileName, 0, 0, 1, 1, 0, 0, 0, 0,
			GridBagConstraints.BOTH, 1., 0., GridBagConstraints.WEST);
		GridBagUtil.add(this, d_editButton, 1, 0, 1, 1, 0, 0, 0, 0,
			GridBagConstraints.VERTICAL, 0., 1., GridBagConstraints.EAST);
		GridBagUtil.add(this, d_deleteButton, 2, 0, 1, 1, 0, 0, 0, 0,
			GridBagConstraints.VERTICAL, 0., 1., GridBagConstraints.EAST);
		
		// Called last because updateComponents touches the field and buttons, which must already
		// exist.
		setEditingFloor(floor);
	}
	
	public void setEditingFloor(Floor floor) {
		d_floor = floor;
		updateComponents();
	}
	
	public Floor getEditingFloor() {
		return d_floor;
	}
	
	public void addFloorEditedListener(ActionListener listener) {
		d_floorEditedListeners.add(listener);
	}
	
	public void addFloorDeletedListener(ActionListener listener) {
		d_floorDeletedListeners.add(listener);
	}
	
	protected void deleteBGImage() {
		// With no floor both actions do nothing, which also covers a null floor passed to the
		// constructor.
		if(d_floor == null)
			return;
		
		d_floor.setBgImage(null);
		updateComponents();
		
		for(Iterator i = d_floorDeletedListeners.iterator(); i.hasNext();)
			((ActionListener)i.next()).actionPerformed(null);
	}
	
	protected void editBGImage() {
		if(d_floor == null)
			return;
		
		if(d_editAction.editFloor(d_floor)) {
			updateComponents();
			for(Iterator i = d_floorEditedListeners.iterator(); i.hasNext();)
				((ActionListener)i.next()).actionPerformed(null);
		}
	}
	
	public guiTextField getFilenameTextField() {
		return d_fileName;
	}
	
	public JButton getEditButton() {
		return d_editButton;
	}
	
	public JButton getDeleteButton() {
		return d_deleteButton;
	}
	
	protected void updateComponents() {
		ModelImage image = d_floor != null ? d_floor.getBgImage() : null;
		d_deleteButton.setEnabled(image != null);
		// The filename is null when there is no floor or no image, which clears the field and its
		// tooltip.
		String filename = image != null ? image.getImage().getFilename() : null;
		d_fileName.setText(filename);
		d_fileName.setToolTipText(filename);
		// Moves the caret to the start so the beginning of a long path is what shows.
		d_fileName.setCaretPosition(0);
		
		if(d_floor != null) {
			d_editButton.setToolTipText("Edit the background image for the \"" + d_floor.getName() + "\" floor.");
			d_deleteButton.setToolTipText("Remove the background image from the \"" + d_floor.getName() + "\" floor.");
		}
		else {
			d_editButton.setToolTipText(null);
			d_deleteButton.setToolTipText(null);
		}
	}
	
	/**
	 * Passes the background on to each child so the field and buttons match the panel.
	 */
	public void setBackground(Color bg) {
		super.setBackground(bg);
		for(int i = 0; i < getComponentCount(); i++)
			getComponent(i).setBackground(bg);
	}
	
	/**
	 * Focus order running from the edit button to the delete button to the filename field. The
	 * field has no successor and the edit button has no predecessor, and any other component maps
	 * to the edit button.
	 */
	private class FocusTP extends FocusTraversalPolicy {

		public Component getComponentAfter(Container aContainer, Component aComponent) {
			if(aComponent.equals(d_editButton))
				return d_deleteButton;
			if(aComponent.equals(d_deleteButton))
				return d_fileName;
			if(aComponent.equals(d_fileName))
				return null;

			return d_editButton;

		}
		
		public Component getComponentBefore(Container aContainer, Component aComponent) {
			if(aComponent.equals(d_editButton))
				return null;
			if(aComponent.equals(d_deleteButton))
				return d_editButton;
			if(aComponent.equals(d_fileName))
				return d_deleteButton;
			
			return d_editButton;
		}
		
		public Component getDefaultComponent(Container aContainer) {
			return d_editButton;
		}
		
		public Component getLastComponent(Container aContainer) {
			return d_fileName;
		}
		
		public Component getFirstComponent(Container aContainer) {
			return d_editButton;
		}
	};
}
