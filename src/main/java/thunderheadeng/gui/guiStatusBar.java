package thunderheadeng.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

/**
 * Status display bar
 *
 */
public class guiStatusBar extends JPanel
   implements guiStatusMessageListener
{ 
   private static final long serialVersionUID = -5906246783055426440L;
   public static Border BEVEL_BORDER =
      BorderFactory.createBevelBorder(BevelBorder.LOWERED);
   public static final Border EMPTY_BORDER =
      BorderFactory.createEmptyBorder(3,3,3,3);

   /**
    * Separators are 10% taller than a pane. For example, a 16-pixel pane gives round(17.6) = 18
    * pixels.
    */
   public static final double SEPARATOR_HEIGHT_SCALE = 1.1;
   
   private ArrayList<JComponent> d_labels;
   private int d_nextColIndex;
   private int d_paneHeight;
   private Border d_labelBorder = EMPTY_BORDER;
   private guiStatusMessage d_statusMessage;

   public guiStatusBar() {
      this(new String[]{""}); // Default to 1 label pane
   }

   /**
    * Creates a status bar with a single pane; the headers are not used.
    *
    * @param paneHeaders
    */
   public guiStatusBar(String[] paneHeaders) {
      super(new GridBagLayout());
      // A single pane with weight -1.0, so it stretches across the bar.
      init(new double[]{-1.0});
   }

   /**
    * Creates a status bar with one pane per weight.
    *
    * @param paneWeights
    */
   public guiStatusBar(double paneWeights[]) {
      super(new GridBagLayout());
      init(paneWeights);
   }

   private void init(double[] paneWeights) {
      d_labels = new ArrayList<JComponent>();
      d_nextColIndex = 0;

      // Get pane height from default label size
      JLabel dfltLbl = new JLabel(" ");
      // The label holds a space so its preferred height includes one line of text.
      d_paneHeight = dfltLbl.getPreferredSize().height;

      for (int i=0; i<paneWeights.length; ++i) {
         // Each pane needs its own label. Adding the same component again would move it out of its
         // earlier column.
         addPane(dfltLbl, paneWeights[i]);
         dfltLbl = new JLabel(" ");
      }
   }

   /**
    * A negative weight makes the pane fill both ways and take -weight as its share of spare width;
    * -2 and -1 split it 2:1. Zero or positive is a fixed preferred width in pixels (150 gives 150
    * wide) at pane height. Returns the pane index used by setMessage.
    */
   public int addPane(JComponent comp, double weight) {
      final int nPanes = d_labels.size();
      // Insert a separator before the next pane
      if (nPanes > 0) {
         // Separators use columns too, so columns and pane indexes differ: pane 1 sits in column
         // 2.
         addSeparator();
      }

      d_labels.add(comp);
      final Border olbor = comp.getBorder();
      // The label border goes outside and the component's own border inside.
      comp.setBorder(BorderFactory.createCompoundBorder(d_labelBorder, olbor));
      int fill = GridBagConstraints.VERTICAL;
      double wx = 0;
      if (weight < 0) {
         fill = GridBagConstraints.BOTH;
         wx = -weight;
      }
      else {
         comp.setPreferredSize(new Dimension((int)weight, d_paneHeight));
      }
      GridBagUtil.add(
         this, comp, d_nextColIndex++, 0, 1, 1, 0, 0, 0, 0, fill, wx, 1.0);

      return nPanes;
   }

   /**
    * Adds a separator to the current status bar.
    * 
    * Although the separator is a gui component, it is constructed such that it
    * adopts a height slightly greater than the standard height of a gui status
    * pane, thus setting it slightly differentiated from those panes.
    * 
    */
   protected void addSeparator() {
      javax.swing.JSeparator sep = new JSeparator(SwingConstants.VERTICAL) {
         private static final long serialVersionUID = -8434096832730239730L;

         public Dimension getPreferredSize() {
             Dimension preferred = super.getPreferredSize();
             return new Dimension(preferred.width, 
                  (int)Math.round(d_paneHeight * SEPARATOR_HEIGHT_SCALE));
         }
      };
      // The separator is anchored SOUTH in its cell.
      GridBagUtil.add(
         this, sep, d_nextColIndex++, 
         0, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0,
         GridBagConstraints.SOUTH);
   }

   /**
    * Set border (standard GUI border) for all status bar fields
    *
    * @param border   - can be null to remove border
    */
   public void setLabelBorder(Border border) {
      d_labelBorder = border;
      for (Iterator<JComponent> it=d_labels.iterator(); it.hasNext();) {
         it.next().setBorder(border);
      }
   }

   public void setStatusMessage(guiStatusMessage msg) {
      new JButton().addActionListener(null);
      // The listener moves from the old message to the new one. Null detaches it.
      if (d_statusMessage != null) {
         d_statusMessage.removeStatusListener(this);
      }
      d_statusMessage = msg;
      if (d_statusMessage != null) {
         d_statusMessage.addStatusListener(this);
      }
   }

   public guiStatusMessage getStatusMessage() {
      return d_statusMessage;
   }

   /**
    * Sets the first message label
    * @param text the text for the label
    */
   public void setMessage(String text) {
      setMessage(0, text);
   }
   /**
    * Sets the message for any of the available labels
    * @param index the index of the label to set the message
    * @param text the text to set on the label
    */
   public void setMessage(int index, String text) {
      // Null or empty text becomes a single space, so a label keeps one line of height.
      if (text==null || text.equals("")) {
         text = " ";
      }
      // index must be a pane index returned by addPane. ArrayList.get throws
      // IndexOutOfBoundsException otherwise.
      JComponent comp = d_labels.get(index);
      if (comp instanceof JLabel) {
         ((JLabel)comp).setText(text);
      }
      else {
         comp.setName(text); // Non-label panes get the text as their name
      }
   }
   public void clearMessages() {
      for (int i=0; i<d_labels.size(); ++i) {
         setMessage(i, "");
      }
   }
   
   // guiStatusMessageListener

   public void statusMessageChanged(String oldMsg, String newMsg) {
      // Status messages always go to the first pane.
      setMessage(newMsg);
   }
}
