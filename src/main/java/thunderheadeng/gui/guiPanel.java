/*
 * Keeps a panel of Swing controls that can tell whether any control was edited, validate all of
 * them in order, and reset their modified flags. When a component is added, `register` wires its
 * edit events into the shared `d_comm` listener, and observers of the panel are attached to that
 * same object. Nested plain containers get this panel as their container listener, so controls
 * added to them later are wired in too. The wait-cursor methods forward to a manager that exists
 * only after the panel is attached under a root-pane window.
 */
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Container for GUI components
 *
 */
public class guiPanel extends JPanel implements Modifiable, Validateable, 
   ContainerListener
{
   private static final long serialVersionUID = 6132182608548360544L;
   /**
    * When true (the default), the panel validates its children even while it is hidden.
    */
   private boolean d_validateInvisible = true;
   /**
    * When false (the default), a disabled panel skips validation, and `validateData` reports
    * success without checking any child.
    */
   private boolean d_validateDisabled = false;
   /**
    * Acts as the listener for child edits, receiving document, action and nested-panel observer
    * events, and as the observable that this panel's own observers join.
    */
   protected final Comm d_comm = new Comm();
   private WaitCursorMgr d_waitCursorMgr;

   public guiPanel() {
      this(new BorderLayout());
   }

   public guiPanel(LayoutManager lm) {
      super(lm);
   }

   public void addNotify() {
      // The ancestor search runs only once the panel has a native peer and a parent chain. Each
      // new attach replaces the manager with one for the current top-level window.
      super.addNotify();
      Container top = 
         SwingUtilities.getAncestorOfClass(RootPaneContainer.class, this);
      if (top != null) {
         d_waitCursorMgr = new WaitCursorMgr(top);
      }
   }

   public Comm getComm() {
      return d_comm;
   }

   public WaitCursorMgr getWaitCursorMgr() {
      return d_waitCursorMgr;
   }
   
   public void beginWaitCursor() {
      // Before `addNotify`, or when the panel has no root-pane ancestor, the manager is null and
      // the wait-cursor calls do nothing.
      if (d_waitCursorMgr != null) {
         d_waitCursorMgr.beginWaitCursor();
      }
   }

   public void beginWaitCursor(boolean evtqSpinLock) {
      if (d_waitCursorMgr != null) {
         d_waitCursorMgr.beginWaitCursor(evtqSpinLock);
      }
   }

   public void beginWaitCursor(int delay) {
      if (d_waitCursorMgr != null) {
         d_waitCursorMgr.beginWaitCursor(delay);
      }
   }

   public void endWaitCursor() {
      if (d_waitCursorMgr != null) {
         d_waitCursorMgr.endWaitCursor();
      }
   }

   // Modifiable methods

   /**
    * Returns true if any component has been modified.
    */
   public boolean isModified() {
      return isModified(this);
   }
   /**
    * A child that is `Modifiable` but reports false is still searched if it is also a `Container`,
    * because the `&&` makes the first branch fail and control falls to the second. The search
    * returns at the first modified component found, in child-index order.
    */
   private static boolean isModified(Container cont) {
      for (int i=0, n=cont.getComponentCount(); i<n; i++) {
         final Component comp = cont.getComponent(i);
         if (comp instanceof Modifiable &&
             ((Modifiable)comp).isModified()) {
            return true;
         }
         else if (comp instanceof Container &&
                  isModified((Container)comp)) {
            return true;
         }
      }
      return false;
   }
   public boolean getValidateInvisible() {
      return d_validateInvisible;
   }
   public void setValidateInvisible(boolean flag) {
      d_validateInvisible = flag;
   }
   public boolean getValidateDisabled() {
      return d_validateDisabled;
   }
   public void setValidateDisabled(boolean flag) {
      d_validateDisabled = flag;
   }
   /**
    * For example, with the defaults, a hidden but enabled panel is validated, while a visible but
    * disabled one is skipped.
    */
   protected boolean shouldValidate() {
      // If container or component is not visible or not enabled,
      // skip data validation unless enabled and/or visibility-
      // check has been overridden.
      return ((isVisible() || getValidateInvisible()) &&
              (isEnabled() || getValidateDisabled()));
   }
   public final boolean validateData() throws Exception {
      throw new Exception("Fail. Epic Fail.");
   }
   /**
    * Validate all components.
    * 
    * For all children i supporting Validateable 
    *    return i.validateData(showMsgBox) 
    *    Abort and return false if false is returned by any child.
    * return true
    *
    */
   public boolean validateData(boolean showMsgBox, boolean storeValue) {
      if (shouldValidate()) {
         return validateData(this, showMsgBox, storeValue);
      }
      else {
         return true;
      }
   }
   /**
    * Stops at the first child that fails, so later children are not checked and show no message
    * boxes. A `Validateable` child is trusted to handle its own descendants and is not searched
    * further here.
    */
   private static boolean validateData(Container cont, boolean showMsgBox, 
   boolean storeValue) {
      for (int i=0, n=cont.getComponentCount(); i<n; i++) {
         final Component comp = cont.getComponent(i);
         if (comp instanceof Validateable) { 
            if (!((Validateable)comp).validateData(showMsgBox, storeValue)) {
               return false;
            }
         }
         else if (comp instanceof Container) {
            if (!validateData((Container)comp, showMsgBox, storeValue)) {
               return false;
            }
         }
      }
      return true;
   }

   /**
    * Set all children that implement Modifiable to the false/true .
    * Children that are not modifiable are skipped.
    * @param flag the status of modified
    */
   public void setModified(boolean flag) {
      setModified(this, flag);
      // Notify the panel's observers.
      d_comm.touch(this);
   }
   /**
    * Unlike `isModified`, a `Modifiable` child that is also a container is not descended into. It
    * must reset its own descendants.
    */
   private static void setModified(Container cont, boolean flag) {
      for (int i=0, n=cont.getComponentCount(); i<n; ++i) {
         final Component comp = cont.getComponent(i);
         if (comp instanceof Modifiable) {
            ((Modifiable)comp).setModified(flag);
         }
         else if (comp instanceof Container) {
            setModified((Container)comp, flag);
         }
      }
   }

   // Automatic data-change listening for this panel's observers

   protected void addImpl(Component comp, Object constraints, int index) {
      // Every `add` overload on `Container` ends up here, so each directly added child is wired
      // before any edit can reach `d_comm`.
      super.addImpl(comp, constraints, index);
      register(comp);
   }
   protected void register(Component comp) {
      assert(comp != this);
      // The branch order matters, because text fields, buttons and panels are all `Container`s. A
      // nested `guiPanel` is observed as a whole rather than walked, so its own `register` handles
      // its children.
      if (comp instanceof JTextField) {
         ((JTextField)comp).getDocument().addDocumentListener(d_comm);
      }
      else if (comp instanceof AbstractButton) {
         ((AbstractButton)comp).addActionListener(d_comm);
      }
      else if (comp instanceof JComboBox) {
         ((JComboBox)comp).addActionListener(d_comm);
      }
      else if (comp instanceof guiPanel) {
         ((guiPanel)comp).addObserver(d_comm);
      }
      else if (comp instanceof Container) {
         Container cont = (Container)comp;
         // Listening on the nested container lets `componentAdded` and `componentRemoved` keep the
         // wiring in step when that container's children change later.
         cont.addContainerListener(this);
         Component[] kids = cont.getComponents();
         for (int i=0; i<kids.length; ++i) {
            register(kids[i]);
         }
      }
   }
   protected void unregister(Component comp) {
      assert(comp != this);
      if (comp instanceof JTextField) {
         ((JTextField)comp).getDocument().removeDocumentListener(d_comm);
      }
      else if (comp instanceof AbstractButton) {
         ((AbstractButton)comp).removeActionListener(d_comm);
      }
      else if (comp instanceof JComboBox) {
         ((JComboBox)comp).removeActionListener(d_comm);
      }
      else if (comp instanceof guiPanel) {
         ((guiPanel)comp).removeObserver(d_comm);
      }
      else if (comp instanceof Container) {
         Container cont = (Container)comp;
         cont.removeContainerListener(this);
         Component[] kids = cont.getComponents();
         for (int i=0; i<kids.length; ++i) {
            unregister(kids[i]);
         }
      }
   }

   // Named groups of components (see GridBagHelper.beginGroup)

   private Map<String, ComponentGroup> d_groups;

   /**
    * The group of components of the given name, made when the panel was laid
    * out (see {@link GridBagHelper#beginGroup(String)}); null when there is
    * none.
    */
   public ComponentGroup getGroup(String name) {
      return d_groups == null ? null : d_groups.get(name);
   }

   /**
    * The map is created on first use. Putting a name that is already present replaces the earlier
    * group.
    */
   void putGroup(String name, ComponentGroup group) {
      if (d_groups == null)
         d_groups = new HashMap<String, ComponentGroup>();
      d_groups.put(name, group);
   }

   public void addObserver(Observer obs) {
      d_comm.addObserver(obs);
   }
   public void removeObserver(Observer obs) {
      d_comm.deleteObserver(obs);
   }

   /**
    * Disable/enable all the components of the panel.
    * @param enable the flag for enabling or disabling
    */
   public void setEnabled(boolean enable) {
      super.setEnabled(enable);
      Utils.setEnabled(getComponents(), enable);
   }
   
   // ContainerListener methods

   public void componentAdded(ContainerEvent evt) {
      // These events come only from nested plain containers registered above. Children added
      // directly to this panel arrive through `addImpl` instead.
      register(evt.getChild());
   }
   public void componentRemoved(ContainerEvent evt) {
      unregister(evt.getChild());
   }
}
