/*
 * Draws a plugin as a filled, double-bordered box with its name centred at the top, input pin
 * lines on the left and output pin lines on the right. `init` runs the document's own `init`
 * first. It then sizes the box from the bold name width, runs `aInit`, the document's panel setup
 * and `pinSetup`, and positions any LED panel. `readObject` resets the mouse-pin index and reruns
 * `aInit` after deserialization. Each pin shows its label, or its number (a range for fat pins)
 * while it is unconnected.
 */
package garvivo.view;

import garvivo.document.DLPlugIn;
import garvivo.document.pin.PseudoPin;
import garvivo.view.util.ProtoPluginView;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * The plugin view component acts in place of a pin, except it is not simply a pin.
 * It draws a box with the plugin name, input pins on the left and output pins on the right.
 */

public class DLPluginView extends ProtoPluginView {
   private static final long serialVersionUID = 1L;
   /**
    * Default x of the name text; `init` replaces it with `(getWidth()-nameWidth)/2` to centre the
    * name.
    */
   protected int nameX = 35;
   public Color BGCOL = new Color(200, 200, 255);
   
   transient Point translation;


   public DLPluginView() {
      // installDoc later
   }

   /**
    * new plugin obs, has doc attached already, nothing else.
    */
   
   public DLPluginView(DLPlugIn doc) { 
      super(doc); // Call the super first ...
   }

   ////////////////////////////////////////////////////////////////////////

   public void init() {
      // init obj first!
      getDoc().init();
   
      setLayout(null);
      setFont(getFont().deriveFont(Font.BOLD));
      
      //calculate size
      int nameWidth = getFontMetrics(getFont()).stringWidth(getPrintName());
      // Width is the name width plus 70, but at least `MINWIDTH`, and the height starts at 30; a
      // 50-pixel name gives 120 unless `MINWIDTH` is larger.
      abSize(new Dimension(Math.max(nameWidth+70, MINWIDTH),30));
      setSize(abSize());
      aInit();
      getDoc().panelSetup();
      pinSetup();
      
      // The size is reapplied after panel and pin setup so that any change those calls made to
      // `abSize` is picked up.
      setSize(abSize());
      nameX=(getWidth()-nameWidth)/2;
      // With an LED panel the height becomes at least 50, and the panel is placed `LEDHT+VMARGIN`
      // above the bottom edge.
      if (getLedPanel() != null) {
         setSize(getWidth(), Math.max(getHeight() , 50));
         getLedPanel().setLocation(getMARGIN()+MINMARGIN, getHeight()-LEDHT-VMARGIN);
      }
      
      setPreferredSize(getSize());
   }
////////////////////////////////////////////////////////////////////////
   
   private void readObject(ObjectInputStream in) 
         throws IOException, ClassNotFoundException {
      
      in.defaultReadObject();
      // -1 clears the mouse-pin index.
      mousePin = -1;
   
      aInit();
   }
   
   ////////////////////
   // Start of rendering
   ////////////////////
   
   protected void initView() {
      super.initView();  
      // The LED setup runs only after the inherited view initialisation has finished.
      ledsetup();
    }


   public void paintComponent(Graphics g) {
      super.paintComponent(g);
      Graphics2D g2d = (Graphics2D) g;
      
      Color holdColor = selectLine();
      Stroke holdStroke = g2d.getStroke();
      
      selectFill(g, BGCOL);
      // The body spans from x=30 to 30 pixels short of the width, which leaves side margins for
      // the pin lines and their text.
      int leftX = 30;
      int rightX = getWidth()-30;
      int y = 10;
      
      g.fillRect(leftX, 0, rightX-leftX, getHeight()-1);
      g.setColor(Color.black);
      //draw
      g.drawRect(leftX, 0, rightX-leftX, getHeight()-1);
      
      // A second rectangle inset by 2 pixels gives the box its double border.
      g.drawRect(leftX+2, 2, rightX-leftX-4, getHeight()-5);
      g.setColor(holdColor);
      //draw label
      g.drawString(getPrintName(), nameX, 15);
      g.setColor(holdColor); 
      
      // Small italic font for the pin labels.
      g.setFont(getFont().deriveFont(Font.ITALIC, 8.0f));
      FontMetrics fm = getFontMetrics(g.getFont());
      // Paint in the input pins
      for (int n=0; n<getDoc().getInPinList().size(); n++) {
         PseudoPin pin = (PseudoPin) getDoc().getInPinList().get(n);
         if (pin == null) continue;
         int pinNo = pin.getPinNo();
         String label = getDoc().getLabel(pinNo);

         hilitify(g2d, n, Color.black);
         int strY = y+9;
         g.drawLine(0, y, leftX, y);
         if (label != null) {
            g.drawString(label, 0, strY);
         }
         else if ((n >= getDoc().getMaxconnect()) ||
               (getDoc().getConnect(pinNo) == null)) {
            String tmp = (pin.isFat()) ? 
                  Integer.toString(pin.getLoPin()) + "-" + 
                  Integer.toString(pin.getHiPin() - 1) :
                     Integer.toString(pinNo);
            g.drawString(tmp, 0, strY);
         }
         y += 10;
      }
      
      g2d.setStroke(holdStroke);
      // Go through each of the pin outputs and put up descriptor
      y = 10;
      // The index `n` continues from the input count, so `hilitify` and the `maxconnect` test see
      // one combined numbering across inputs and outputs.
      for (int n=getDoc().getInPinList().size(); n<(getDoc().getInPinList().size()+
            getDoc().getOutPinList().size()); n++) { 
         PseudoPin pin = (PseudoPin) getDoc().getOutPinList().get(n);
         if (pin == null) continue;
         int pinNo = pin.getPinNo();
         String label = getDoc().getLabel(pinNo);
         
         hilitify(g2d,n, Color.black);
         int strY = y+9;
         g.drawLine(rightX, y, getWidth(), y);
         // Output text is right-aligned using the italic font metrics, and an empty label falls
         // back to the pin number.
         if (label != null && label.length() > 0) {
            g.drawString(label, getWidth() - fm.stringWidth(label), strY);
         }
         else if (n >= getDoc().getMaxconnect() ||
               (getDoc().getConnect(pinNo) == null)) {
            String tmp = (pin.isFat()) ? 
               Integer.toString(pin.getLoPin()) + "-" + 
               Integer.toString(pin.getHiPin() - 1) :
               Integer.toString(pinNo);
               
            g.drawString(tmp,
                  getWidth() - fm.stringWidth(tmp) - 1, strY);
         }
         y += 10;
      }
   }
   
   /**
    * @see garvivo.view.DLObj#clone()
    */
   
   public ProtoPluginView clone() {
      return super.clone();
   }
}
