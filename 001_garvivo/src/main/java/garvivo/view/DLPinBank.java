package garvivo.view;

import garvivo.CanvasPanel;
import garvivo.DLModel;
import garvivo.document.DLObjDoc;
import garvivo.document.DLSwitchBankDoc;
import garvivo.document.pin.DLPinBankDoc;
import garvivo.document.pin.DLPinDoc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.Serializable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The BankPin consists of a panel containing a series of pins
 * rendered as a column of vertically aligned dl model components.  An
 * associated spinner on a panel at the top is used to set how many pins
 * are contained in the bank.
 */

abstract public class DLPinBank extends DLPin {
    private static final long serialVersionUID = 1L;
    protected static Color bgCol = new Color(220,220,240); 
   static final String FAT = "fat";
   static final int WD = 70;  
   static final int HT = 50;
   static final int INDENT = 10;
   protected transient JSpinner spinner; // Selects the number of pins.
   protected int spinnerVal = 0; // Previous spinner value
   
   /**
    * A panel containing the spinner and other objects
    * The listeners for the spinner belongs to the panel.
    */
   protected transient JPanel mainPanel = null;
   
   /**
    * The panel that contains the pins.  It is added to the main panel.
    */
   protected transient JPanel pinPanel = null;
   // Listeners for the spinner value
   protected transient SpinnerListener spinnerListener;
   protected transient JPanel sPanel;
   
   /**
    * a bank may be labeled with a string that is displayed
    * just above the spinner
    */
   protected transient JLabel labelDisplay;
   protected transient int pinHt = (DLPin.HT/2);
   protected transient int pinWd = (DLPin.WD/2);
   protected transient int lHt = 10;
   private JCheckBoxMenuItem fatItem;

   /**
    * Returns the BankPin document
    */
   public DLPinBankDoc pinBankDoc() { return ((DLPinBankDoc)(objDoc)); }
   
   public DLPinBank(int seqNo, DLPinBankDoc doc) {
      super(seqNo);        
      
      setDoc(doc);
      init();
   }
   
   public DLPinBank(DLPinBankDoc doc) {
      super(doc);
      init();
   }
   
      
   public DLPinBank(int size, int seqNo, DLPinBankDoc doc) {
      this(seqNo, doc);
      for (int i=0; i< size; i++) {
         addPin(null, DLModel.Degree.SOFT);
      }
      // Adding the pins does not change the spinner, so its value is set here with the listener
      // detached; otherwise the change would call addPin() again and double the bank. Pins added
      // here use SOFT, so they are not registered with the model.
      spinner.removeChangeListener(spinnerListener);
      spinner.setValue(size);
      spinnerVal = size;
      spinner.addChangeListener(spinnerListener);
   }  
   
   // Initialize the JComponent and layout the spinner
   public void init() {
      setSize(WD, HT);
      setPreferredSize(new Dimension(WD, HT));
      triggerDisable();
      
      mainPanel = new JPanel();
      pinPanel = new JPanel();
      pinPanel.setBackground(bgCol);
      pinPanel.setLayout(new GridLayout(0,1,0,0));
      
      spinner = new JSpinner(new SpinnerNumberModel(0, 0, 99, 1));
      spinnerListener = new SpinnerListener();
      spinnerVal = 0; // The initial value of the spinner
      spinner.addChangeListener(spinnerListener);
      
      setLayout(new BorderLayout());
      mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
      mainPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
      
      sPanel = new JPanel();
      
     
      labelDisplay = new JLabel("");
      labelDisplay.setPreferredSize(new Dimension(30,lHt));
      labelDisplay.setMaximumSize(new Dimension(30,lHt));
      labelDisplay.setMinimumSize(new Dimension(30,lHt));
      labelDisplay.setFont(labelDisplay.getFont().deriveFont(Font.ITALIC, 8.0f));
      
      // Place the body in a box layout
      sPanel.setLayout(new BoxLayout(sPanel, BoxLayout.Y_AXIS));
      sPanel.setBackground(bgCol);
      
      sPanel.add(spinner); // Top item in the box
      sPanel.add(Box.createVerticalStrut(5));  //Separate.
      JPanel tmp = new JPanel();
      tmp.setPreferredSize(labelDisplay.getPreferredSize()); 
      tmp.setBorder(BorderFactory.createEmptyBorder(0,2,0,2));
      tmp.setBackground(bgCol);
      tmp.setLayout(new BorderLayout());
      tmp.add(labelDisplay, BorderLayout.NORTH);
      sPanel.add(tmp);  // Second item in box
      
      mainPanel.add( sPanel, BorderLayout.NORTH);
      mainPanel.add(pinPanel, BorderLayout.CENTER);
      
   }
   
   /**
    * The spinner is used to control the number of pins in the bank.  Listens
    * for the spinner value to change. 
    */
   private class SpinnerListener implements ChangeListener, Serializable {
      private static final long serialVersionUID = 1L;

      public void stateChanged(ChangeEvent e) {
         // Adds pins from the previous count up to the new value. For example, going from 2 to 5
         // calls addPin() three times, for indices 2, 3 and 4.
         int val = (Integer)(((JSpinner)e.getSource()).getModel().getValue());
         // Increase the number of pins
         for (int i=spinnerVal; i< val; i++) addPin();
         
         // Decrease the number of pins.  Top connector may be deleted, but
         // not those that have connections to other objects. 
         for (int i=spinnerVal-1; i>=val; i--) {
            // Pins are removed from the top down, and removal stops at the first one that still
            // has a connection. If the spinner goes from 5 to 1 while pin 3 is connected, only pin
            // 4 is removed.
            if (pinBankDoc().getConnect(i) == null) 
                  removePin();
            else break;
         }
         // The count is taken back from the document because removal may have stopped early.
         // Writing it into the spinner then snaps the display back to the number of pins that
         // really exist.
         spinnerVal = pinBankDoc().size();
         spinner.setValue(spinnerVal);
         if (getParent() != null) getParent().repaint(); 
      }
   }
   

   
   /**
    * Just adds a pin so that it satisfies the Swing Listener API
    */
   protected void addPin() {
      // Pins added through the spinner use HARD, so each new pin is also registered with the
      // model.
      addPin(null, DLModel.Degree.HARD); // Generate a new Pin
   }
   
   /**
    * Add a pin to the bank and the corresponding BankPinDoc instance.
    * @param pin if <code>null</code> a new pin is created and added to the bank document
    * @param deg if HARD, the pin is also registered with the model
    */
   protected void addPin(DLPin pin, DLModel.Degree deg) {
      if (pin == null) {
         pin = getNewPin(); // Concrete subclass method
         // A new pin must be in the bank document before the sizing below, because the preferred
         // height and maxconnect are both read from the document's pin count.
         pinBankDoc().addPin(pin.pinDoc());
      }
      // Add the grandchild after the parent is added to the model.
      if (deg.equals(DLModel.Degree.HARD))
            pinBankDoc().getInModel().addCallback(pin.getDoc(), true);
      pinPanel.add(pin);
      pin.ht = pinHt; pin.wd = pinWd; pin.indent = INDENT;
      pin.setSize(pin.wd, pin.ht); 
      pin.setPreferredSize(pin.getSize());
      pin.setMaximumSize(pin.getPreferredSize());
      pin.setMinimumSize(pin.getPreferredSize()); 
      // The height grows by pinHt per pin. With the default pinHt of DLPin.HT/2 and three pins,
      // the height is HT + 3*pinHt.
      setPreferredSize(new Dimension(WD,HT + pinBankDoc().getPins().size()*pinHt));
      setSize(getPreferredSize());
      // Keeps maxconnect equal to the pin count, so there is exactly one connection slot per pin.
      pinBankDoc().setMaxconnect(pinBankDoc().size());
      
      // This will allocate a new connectOffset array, so make
      // sure this call happens after changing the layout
      fixConnectOffset();
      if (getParent() != null) getParent().validate();
      repaint();
   }
   
   /**
    * A factory for producing the correct sort of Pin for the graphical
    * object @see DLSwitchBank#getNewPin() for the concrete implementation.
    */
   abstract protected DLPin getNewPin();

   /**
    * Concrete subclasses are responsible for calculating the right
    * coordinates with their own WD specification
    */
   abstract protected void fixConnectOffset();

   /**
    * Make sure that the connectOffset array is properly adjusted for the
    * size and number of pins used.  Note that the connector offset is used BOTH
    * as the location of the dark mark in the pin, and as the location for an
    * incoming connection.  The concrete subclass is responsible to pass
    * the x coordinate of the pin mark.
    * @param x Requested x offset of the pin mark in the bank.
    */
   protected void fixConnectOffset(int x) {
      // Bank pins is not allowed to be selected within 
      // a group or to be dropped.
      if (getParent() != null && ! (getParent() instanceof CanvasPanel))
         spinner.setEnabled(false);
      else
        spinner.setEnabled(true); 
      
      int gap;
      int top;
      // Always builds a fresh array sized to maxconnect. The early returns below leave it filled
      // with nulls when the bank has no pins.
      connectOffset = new Point[pinBankDoc().getMaxconnect()];

      top = pinBankDoc().getMaxconnect();
   
      if (top == 0) return;
      if (pinBankDoc().getMaxconnect() == 0) return;
      
      if (pinBankDoc().getPins().size() == 0 ) return;
      
      gap = pinHt;
      // The first mark sits below the fixed header area (HT plus the label height lHt). Each later
      // pin is one pinHt lower, for example y = HT+lHt, HT+lHt+pinHt, and so on.
      int y = HT + lHt;
      for (int i = 0; i < connectOffset.length; i++) {
         connectOffset[i] = new Point(x,y);
         y = y + gap;
      }
   }
   
   public int connectIndex(boolean mode, MouseEvent e) {
      return choosePin(e);
   }
   
   
  /**
   * Negative numbers of pins are disallowed.  Must have a 
   * non-empty pin to remove.  Concrete classes are responsible
   * for calculating the right coordinates.
   */
   protected void removePin() {
      
      // Assumes the bank is not empty. lastElement() on an empty pin list throws, so callers must
      // only call this when at least one pin exists.
      DLPinDoc pinDoc = pinBankDoc().getPins().lastElement();
      DLPin pin = pinDoc.getView();
     
      // Just a guess at how big to make the thing.
      setPreferredSize(new Dimension(WD,HT + (pinBankDoc().getPins().size()-1)*pinHt)); 
      setSize(getPreferredSize());
      // The pin leaves the document, the panel and the model, and then maxconnect shrinks to
      // match. The connection offsets are rebuilt only after this, so they fit the new count.
      pinBankDoc().removePin(pinDoc);
      pinPanel.remove(pin);
      pinBankDoc().getInModel().removeObj(pin.getDoc(), false);
      pinBankDoc().setMaxconnect(pinBankDoc().size());
      fixConnectOffset();
      pinPanel.validate();
      if (getParent() != null) 
         getParent().validate();
      repaint();
   }
   
   /**
    * Given a pinBankDoc, set up the view.
    * @see garvivo.view.DLPin#installDoc(garvivo.document.DLObjDoc)
    */
   public void installDoc(DLObjDoc doc) {
      super.installDoc(doc);
      // Probably will contain no objects at this point
      // but just in case.
      clear();
      DLPinBankDoc pindoc = (DLPinBankDoc)doc;
      
      // Inflate the panel
      for (DLPinDoc pinDoc : pindoc.getPins()) {
         // Pins come from an existing document, so SOFT is used and addPin() neither creates new
         // pin documents nor registers them with the model again.
         addPin((DLPin)(pinDoc.objForDoc()), DLModel.Degree.SOFT);  
      }
      
      setFatPin(pindoc.isFatPin());
      if (pindoc.isFatPin()) 
         labelDisplay.setText(pindoc.getLabel());
      // Set the value of the spinner
      spinner.removeChangeListener(spinnerListener);
      spinner.getModel().setValue(pinBankDoc().size());
      spinnerVal = pinBankDoc().size();
      spinner.addChangeListener(spinnerListener);
      
      fixConnectOffset(); // Put all the right widths in place
   }
   
   /**
    * Empties the contents of the entire pin panel for
    * complete regeneration of the Doc.  Does not affect
    * the underlying Swing model nor the doc.
    */
   public void clear() {
      pinPanel.removeAll();
   }

   /**
    * Override for JPanel selected. Set the panel to the correct
    * colors, model doc and canvas
    */
   public void setSelected(boolean selected) {
      super.setSelected(selected);
      pinPanel.setBackground( selected ? bgCol.darker() : bgCol);
      sPanel.setBackground( selected ? bgCol.darker() : bgCol);
   }
   
   
   
   /**
    * Returns the right kind of subclass instance to match the input Pin Doc
    * 
    * @param doc A subclass of BankPinDoc with the right subtype, not a generic
    * @return a switch bank for a switch bank document, otherwise a bulb bank
    */
   
   public static DLPinBank objForDoc(DLPinBankDoc doc) {
      if (doc instanceof DLSwitchBankDoc) {
         return new DLSwitchBank(-1);
      }
      return new DLBulbBank(-1); 
   }
   
   @Override
   protected void createPopup() {
      super.createPopup();
      // The first existing listener on labelItem is replaced by the bank's own listener. This
      // assumes the superclass registered exactly one listener first.
      labelItem.removeActionListener(labelItem.getActionListeners()[0]); 
      ActionListener al = new PopupActionListener();
      labelItem.addActionListener(al);
      if (pinBankDoc().isFatPin())
         labelItem.setText("  Add/Delete Label");
      else
         labelItem.setText("  Add/Delete Label(s)");
      // Labels can only be edited when the bank has at least one pin.
      labelItem.setEnabled(pinBankDoc().size() > 0);
      
      // Create fat pin menu item. 
      fatItem = new JCheckBoxMenuItem("  Use \"Bank Pin\"");
      fatItem.addActionListener(al);
      fatItem.setActionCommand(FAT);
      fatItem.setSelected(pinBankDoc().isFatPin());
      contextMenu.add(fatItem);
   }
   
   public void paintComponent(Graphics g, int x, int r) {
      // This covers the case where paintComponent() is called
      // for a view that doesn't have an associated Document
      
      if (pinBankDoc().getPins() == null)  return;
      
      fixConnectOffset();
      Graphics2D g2d = (Graphics2D) g;
      // The outline stops 25 pixels short of the right edge, which matches the r = getWidth()-25
      // used by DLSwitchBank.
      g.drawRect(x, 0, getWidth()-25, getHeight()-1);
      int top = pinBankDoc().getPins().size();
      if (top == 0) return;
      // Every pin is drawn with the same right-end x coordinate r, and no left ends are given.
      int[] rend = new int[top];
      for (int i = 0; i < top; i++) rend[i] = r;
      drawPins(new int[0], rend, g2d, g.getColor());
      
   }
   
   private void askForLabel() {
      int size = pinBankDoc().size();
      // Create a list of fields, one for each label
      
      final JPanel lPanel = new JPanel();
      lPanel.setLayout(new GridLayout(0,1,0,0));
      JTextField[] texts = new JTextField[size];
      for (int i=0; i<size; i++) {
         JPanel nPanel = new JPanel();
         nPanel.setLayout(new BorderLayout());  // Pin number and its text field
         JLabel num = new JLabel(Integer.toString(i));
         num.setBorder(BorderFactory.createEmptyBorder(0,0,0,10));
         nPanel.add(num, BorderLayout.WEST);
         texts[i] = new JTextField(10);
         String label = pinBankDoc().getPin(i).getLabel();
         if (label != null) texts[i].setText(label);
         nPanel.add(texts[i], BorderLayout.CENTER);
         lPanel.add(nPanel);
      }
      
      // Only OK applies the text fields, so empty fields become empty labels. Cancel or closing
      // the dialog changes nothing.
      if (JOptionPane.showConfirmDialog(
                     this, 
                     lPanel,
                     "Enter Labels",
                     JOptionPane.OK_CANCEL_OPTION)
          != JOptionPane.OK_OPTION) return;
      
      // Apply the changes
      for (int i=0; i<size; i++) {
         pinBankDoc().getPin(i).setLabel(texts[i].getText());
      }
   }

   public void setLabel(String label) { pinBankDoc().setLabel(label); }

   protected class PopupActionListener extends DLPin.PopupActionListener {
      
      protected PopupActionListener() {
         super();
      }
      
      public void actionPerformed(ActionEvent e) {
         if (e.getActionCommand().equals(LABEL)) {
            // Without a fat pin, each pin gets its own label through the dialog. With a fat pin,
            // the default single-label behaviour is used instead.
            if (! pinBankDoc().isFatPin()) {   // one label per pin
               askForLabel();
               // belt + braces to catch any mis-behaved swing
               repaint();
               return;
            } else {
               super.actionPerformed(e); // Default behavior
            }
         } else if (e.getActionCommand().equals(FAT)) {
            // Only the document flag and the menu text change here. The spinner colour is updated
            // only when setFatPin() is called.
            pinBankDoc().setFatPin(fatItem.isSelected());
            if (pinBankDoc().isFatPin()) 
               labelItem.setText("  Add/Delete Label");
            else 
               labelItem.setText("  Add/Delete Label(s)");
         } else {
            super.actionPerformed(e);
         }
      }

  }

  
   /**
    * Sets all the aliases for individual pins in the bank to
    * the corresponding values of the array.
    */
   
   public void setLabels(String[] labels) { pinBankDoc().setLabels(labels); }
   
   /**
    * Identifies a single label that is attached to the top
    * of the spinner, typically used to label the entire bank.
    */
   public void setLabelDisplay(String text) { 
      labelDisplay.setText(text);
      fixConnectOffset();
   }
   
   /**
    * The bank pin simulates a printed circuit connecting a 
    * sequence of pins.  If set, the spinner
    * element will be colored in yellow to illustrate the functional
    * similarity with the DLPin
    */
   public void setFatPin(boolean fatPin) { 
      spinner.getEditor().getComponent(0).setBackground(
         fatPin ? Color.yellow : Color.white);
   }


}
