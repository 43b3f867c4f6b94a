package garvivo.view;

import garvivo.CanvasPanel;
import garvivo.document.DLSwitchDoc;
import garvivo.document.pin.DLPinDoc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.Serializable;

/**
 * Installs a DLSwitch icon in the model instance.
 */

public class DLSwitch extends DLPin implements Serializable, Cloneable {
   private static final long serialVersionUID = 1L;
   static final Color BGCOL=new Color(180,250,100);
      
   public DLSwitchDoc switchDoc() {
      return (DLSwitchDoc)(objDoc);
   }

   public DLSwitch() {
      this(-1);
   }
   
   public DLSwitch(int seqNo) {
      super(seqNo);
      setDoc(new DLSwitchDoc(this, seqNo));
      init();
   }
   
   public void init() {
      setFont(getFont().deriveFont(Font.BOLD));
      // A switch has a single connection point, at the right edge and half the height.
      connectOffset[0] = new Point(wd, (ht / 2));
      triggerDisable();
   }
   
   public DLSwitch(DLPinDoc doc) {
      super(doc);
      init();
   }
   
   public int connectIndex(boolean mode, MouseEvent e) {
      return 0;
   }
   
   public int stdwd() { return WD; } //size of the icon
   public int stdht() { return HT+5; }
   
   /**
    * The arrow triangle is computed from wd and ht when the field is initialized, so later changes
    * to wd or ht, such as those made inside a bank, do not move it.
    */
   final int[][] poly1 = {
         { wd-wd/3, wd-1, wd-wd/3}, 
         { ht/4, ht/2, 3*ht/4 }};
   
   public void paintComponent(Graphics g) {
      super.paintComponent(g);

      Graphics2D g1 = (Graphics2D) g;

      Color holdColor = selectLine();
      
      selectFill(g, BGCOL);         
      if (!isInBank()) { 
         g.fillRect(indent+wd/4, ht/4, wd-wd/3-indent-wd/4, ht/2);
         g.fillPolygon(poly1[0], poly1[1], 3);
         g.setColor(holdColor);
         
         // Draw a line where the black switch line appears (or doesn't)
         g.drawLine(indent+wd/4, ht/4, wd-wd/3, ht/4);
         g.drawLine(indent+wd/4, ht-ht/4, wd-wd/3,ht-ht/4);
   
         Stroke holdStroke = g1.getStroke();
         hilitify(g1,0 , holdColor);
         g.drawLine(wd-wd/3, ht/4, wd-1, ht/2);
         g.drawLine(wd-wd/3, ht-ht/4, wd-1, ht/2);
   
         g.setColor(holdColor);  

         // Go back to the standard pin line
         g1.setStroke(holdStroke);

         g.drawLine( indent+wd/4, (ht/4), indent+wd/4, (ht - (ht/4) ) );
      }
      
      // The state is shifted by one to index PINCOLOR, so a state of -1 maps to entry 0.
      g.setColor(PINCOLOR[getDoc().getState()+1]);
      
      if (!isInBank()) {  // Draw the state knob
         g.fillOval(indent+wd/3, ht/3, 
               wd - 2*wd/3 + (30/wd), 
               ht - 2*ht/3 + (30/ht));
      } else {
         g.fillOval(indent+wd/3, ht/3 - 5, 
               wd - 2*wd/3 + 10, 
               ht - 2*ht/3);
      }
      g.setColor(holdColor);
      g.setFont(g.getFont().deriveFont(isInBank() ? 9f : 10f));
      if (isInBank()) {
         g.drawString(Integer.toString(getPinNo()), 1, 9);
      } else {
         g.drawString(Integer.toString(getPinNo()), 1, 16);
      }
      String label = switchDoc().getLabel();
      if (label != null)  {
         // Align it to the best position
         g.setFont(g.getFont().deriveFont(Font.ITALIC));
         if (! isInBank()) {
            g.setFont(g.getFont().deriveFont(Font.ITALIC));
            g.drawString(label,1, (ht + 2));
         } else {
            g.setFont(g.getFont().deriveFont(Font.ITALIC, 8.0f));
            g.drawString(label, 1, (ht - 2));
         }
      }   
   }
   
   public void obj_mouseClicked(MouseEvent e) {
      int state = getDoc().getState();
      if ( (e.getModifiers() & InputEvent.BUTTON1_MASK) != 0 ) {
         if (!isInBank()) {   
            // Activate the switch if near the black thing
            Rectangle brect = new Rectangle(indent+wd/3, ht/3, 
                  wd - 2*wd/3+ (30/wd), ht - 2*ht/3+ (30/ht));
            if (brect.contains(e.getX(), e.getY())) {
               // Only states of 0 and above toggle: 0 becomes 1 and 1 becomes 0. A negative state
               // is left unchanged.
               if (state >= 0) getDoc().setState(1-state);
            }
            // Pass mouse click to parent object if anywhere else
            // on the canvas.
            else super.obj_mouseClicked(e);
         } else { // Always toggle switches when in a bank
            if (state >= 0) getDoc().setState(1-state);
         }
         CanvasPanel canvas = getCanvas(this);
         if (canvas != null) canvas.repaint();  // Paint selection and toggle.
      }
      else {  // Pass mouse click to parent object             
         super.obj_mouseClicked(e);
      }
   }

   /**
    *  
    * @see garvivo.view.DLObj#clone()
    */
   
   public DLSwitch clone() {
      return (DLSwitch)super.clone();
   }
   
/**
 * A switch never sets its own state in response to
 * the state of another object. 
 */
@Override
   public void triggerSetup() {
   }

   /**
    * Attaches the switch to the bank.
    * @param bank The switch bank whose document is attached
    */
   public void setBank(DLSwitchBank bank) { 
      try {
         // A null bank makes bank.pinBankDoc() throw, and that exception is swallowed here, so the
         // switch's bank setting is left unchanged.
         switchDoc().setBank(bank.pinBankDoc());
      } catch (NullPointerException e) { } // Sometimes the bank is null
   }

   /**
    * Whether the switch is marked as belonging to a bank.
    */
   public boolean isInBank() { return switchDoc().isInBank();}
   
   /**
    * Marks the switch as belonging to a bank.
    */
   public void setInBank(boolean inBank) { switchDoc().setInBank(inBank);}
}
