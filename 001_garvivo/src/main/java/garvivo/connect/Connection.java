package garvivo.connect;

import garvivo.connect.util.PinPair;
import garvivo.connect.util.PinPairDoc;
import garvivo.document.DLObjDoc;
import garvivo.view.DLObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.io.Serializable;
import java.util.Vector;

import javax.swing.JPanel;

/**View of a ConnectDoc, drawn as a Z-shaped line
 * from the source pin to the destination pin.
 */
public abstract class Connection implements Serializable {
   private static final long serialVersionUID = 1L;
   //--Strokes are not serializable, so they are shared.
   protected static Stroke bStroke = new BasicStroke(2.0f);
   protected static Stroke mStroke = new BasicStroke(4.0f);
   protected static Font mfont = new Font("Helvetica", Font.PLAIN, 9);
   protected ConnectDoc connectDoc;
   //--Pin offsets inside the end views: [0] source, [1] dest.
   protected int [] wo = new int[2], ho = new int[2];

   /**A bundle for mult > 1, otherwise a single connection. */
   public static Connection createConnection(DLObject obj0, DLObject obj1,
         int pin0, int pin1, boolean mode, int mult) throws BadConnectionException {
      return mult > 1
            ? new MultiConnection(obj0, obj1, pin0, pin1, mode, mult)
            : new SingleConnection(obj0, obj1, pin0, pin1, mode);
   }

   public static Connection createConnection(Vector<PinPair> b0,
         Vector<PinPair> b1, boolean mode) throws BadConnectionException {
      return new MultiConnection(b0, b1, mode);
   }

   protected static Vector<PinPairDoc> docMap(Vector<PinPair> bundle) {
      Vector<PinPairDoc> ans = new Vector<PinPairDoc>();
      for (PinPair pp : bundle) {
         ans.add(pp.getDoc());
      }
      return ans;
   }

   public ConnectDoc getConnectDoc() {
      return connectDoc;
   }

   /**Take the pin offsets from the end views. */
   protected void init() {
      fit(0, connectDoc.getSource(), connectDoc.getSPin());
      fit(1, connectDoc.getDest(), connectDoc.getDPin());
   }

   private void fit(int end, DLObjDoc doc, int pin) {
      DLObject v = viewOf(doc, pin);
      if (v != null) {
         Point off = v.getPosOffset(pin);
         wo[end] = off.x;
         ho[end] = off.y;
      }
   }

   /**A Connector has a view per pin. */
   private static DLObject viewOf(DLObjDoc doc, int pin) {
      return doc instanceof Connector ? ((Connector )doc).getView(pin) : doc.getView();
   }

   /**The pin of view moved to offset. */
   public void reOffset(DLObject view, int pin, Point offset) {
      if (pin == connectDoc.getSPin() && view == viewOf(connectDoc.getSource(), pin)) {
         wo[0] = offset.x;
         ho[0] = offset.y;
      }
      if (pin == connectDoc.getDPin() && view == viewOf(connectDoc.getDest(), pin)) {
         wo[1] = offset.x;
         ho[1] = offset.y;
      }
   }

   public abstract void drawConnection(Graphics g, Color lineCol, Color hotCol, Point p, JPanel canvas);

   /**Colour for the summed state of mult pins: cold, hot, or a blend. */
   public static Color computeColor(int state, int mult, Color lineCol, Color hotCol) {
      if (state <= 0) {
         return lineCol;
      }
      if (state >= mult) {
         return hotCol;
      }
      float f = (float )state / mult;
      return new Color(
            Math.round(lineCol.getRed() + f * (hotCol.getRed() - lineCol.getRed())),
            Math.round(lineCol.getGreen() + f * (hotCol.getGreen() - lineCol.getGreen())),
            Math.round(lineCol.getBlue() + f * (hotCol.getBlue() - lineCol.getBlue())));
   }

   /**Shift of the vertical leg, so legs from the outputs of one module
    * stay apart: 0 for a single output, 4 px per position about the middle.
    */
   protected int computeKern(int totOutPos, int outPos) {
      return 4 * outPos - 2 * (totOutPos - 1);
   }

   /**Height of the return run when the dest lies left of the source:
    * under the modules, unless going over the top is shorter.
    */
   protected int computeMid(DLObject sView, DLObject dView, int y0, int y1, int bot, int top) {
      return (y0 - top) + (y1 - top) < (bot - y0) + (bot - y1) ? top : bot;
   }

   /**Draw the Z from (x0,y0) to (x1,y1). A Connector end takes the vertical leg.
    * Going backwards it steps out, runs along mid, and comes in
    * left of x1 (further for higher dest positions pos1).
    */
   protected void drawZig(int x0, int y0, int x1, int y1, int mid, int pos1, int kern,
         Stroke stroke, Graphics g, boolean lConnector, boolean rConnector) {
      Graphics2D g2 = (Graphics2D )g;
      Stroke holdStroke = g2.getStroke();
      g2.setStroke(stroke);
      if (x0 <= x1) {
         if (y0 == y1) {
            g.drawLine(x0, y0, x1, y1);
         } else {
            int xm = rConnector ? x1 : lConnector ? x0 : kern + (x0 + x1) / 2;
            g.drawLine(x0, y0, xm, y0);
            g.drawLine(xm, y0, xm, y1);
            g.drawLine(xm, y1, x1, y1);
         }
      } else {
         int xa = lConnector ? x0 : x0 + Math.max(4, 12 + kern);
         int xb = rConnector ? x1 : x1 - 10 - 4 * pos1;
         g.drawLine(x0, y0, xa, y0);
         g.drawLine(xa, y0, xa, mid);
         g.drawLine(xa, mid, xb, mid);
         g.drawLine(xb, mid, xb, y1);
         g.drawLine(xb, y1, x1, y1);
      }
      g2.setStroke(holdStroke);
   }
}
