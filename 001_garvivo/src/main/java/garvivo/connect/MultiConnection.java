/*
 * Draws a bundled connection between two views. Each constructor builds the connect document
 * through ConnectDoc.createConnectDoc, links that document back to this view, and then calls
 * init(). When drawConnection runs, it reads the source, destination, first pins and multiplicity
 * from the document. It draws a bar across each end's pin range, then a zigzag between the
 * midpoints of the two bars, and finally a slash with the bundle count. The method casts the
 * document to MultiConnectDoc to get the first pin of each bundle, so the document must be of that
 * type.
 */
package garvivo.connect;

import garvivo.CanvasPanel;
import garvivo.connect.util.PinPair;
import garvivo.document.DLObjDoc;
import garvivo.view.DLObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.Vector;

import javax.swing.JPanel;

/** Abstraction of a bundled Connections.
 *
 */
public class MultiConnection extends Connection {
   private static final long serialVersionUID = 1L;


   /**Build the Multi connection. */
   public MultiConnection (
           final DLObject source,
           final DLObject dest,
           final int spin,
           final int dpin,
           boolean check,
           int multi) throws BadConnectionException {
      //--Create the document
      connectDoc =
            ConnectDoc.createConnectDoc(
               source.getDoc(), dest.getDoc(), spin, dpin, check, multi);
      //--Connect the view to its document
      connectDoc.setView(this);
      // setView runs before init(), so the document already refers to this view when
      // initialization starts.
      init();
   }

   public MultiConnection(Vector<PinPair> bundle0,
                       Vector<PinPair> bundle1,
                       boolean mode) throws BadConnectionException {
      // Both bundles go through docMap before the document is built, because createConnectDoc
      // takes document-side bundles rather than view-side pin pairs.
      connectDoc =
            ConnectDoc.createConnectDoc(docMap(bundle0), docMap(bundle1), mode);
      //--Connect the view to its document
      connectDoc.setView(this);
      init();
   }

   @Override
   public void drawConnection(
           Graphics g, Color lineCol, Color hotCol, Point p, JPanel canvas) {
      DLObjDoc source = connectDoc.getSource();
      DLObjDoc dest = connectDoc.getDest();
      // A Connector can have a separate view for each pin, so the view is looked up by the
      // connection's pin; any other object has a single view.
      DLObject sView =
              source instanceof Connector
              ? ((Connector )source).getView(connectDoc.getSPin())
              : source.getView();
      DLObject dView =
              dest instanceof Connector
              ? ((Connector )dest).getView(connectDoc.getDPin())
              : dest.getView();

      //--Draw on the root design, or on a panel that is
      //  neither the source nor the dest view.
      boolean insideConnect = canvas instanceof CanvasPanel
              || ! (sView.equals(canvas) || dView.equals(canvas));
      // Skip drawing on a panel that is itself the source or destination view, unless that panel
      // is the root CanvasPanel.
      if (!insideConnect) {
         return;
      }

      Point sLoc = sView.getLocation();
      Point dLoc = dView.getLocation();

      // Each pin range is half-open, [first, first + multiplicity), so the last pin is index 1
      // minus one. For example, sPin 4 with multiplicity 3 gives {4, 7}, and the bar runs from pin
      // 4 to pin 6.
      try {
        //--Order equivalently for source and destination.
        int [] sPin =  {
           connectDoc.getSPin(),
           connectDoc.getSPin() + connectDoc.getMultiplicity()
           };

        int [] dPin =  {
            connectDoc.getDPin(),
            connectDoc.getDPin() + connectDoc.getMultiplicity()
        };

         int ofstx0, ofsty0, ofsbt0, ofstx1, ofsty1, ofsbt1;
         int maxbt, minbt, x0s, y0s, x1s, y1s, state, x0, y0, x1, y1;
         ofstx0 = sLoc.x;
         ofsty0 = sLoc.y;
         ofsbt0 = sLoc.y + sView.getHeight();
         ofstx1 = dLoc.x;
         ofsty1 = dLoc.y;
         ofsbt1 = dLoc.y + dView.getHeight();
         // maxbt is the lower of the two bottom edges and minbt is the higher of the two top
         // edges; they set the detour limits computed below.
         maxbt = Math.max(ofsbt0, ofsbt1);
         minbt = Math.min(ofsty0, ofsty1);

         x0s = sView.getPosOffset(sPin[0]).x + ofstx0;
         y0s = sView.getPosOffset(sPin[0]).y + ofsty0;
         x1s = sView.getPosOffset(sPin[1] - 1).x + ofstx0;
         y1s = sView.getPosOffset(sPin[1] - 1).y + ofsty0;
         // The state covers the whole source pin range, and computeColor combines it with the
         // multiplicity to pick the line colour.
         state = source.getState(sPin[0], sPin[1]);

         g.setColor(computeColor(state, connectDoc.getMultiplicity(), lineCol, hotCol));

         g.drawLine(x0s, y0s, x1s, y1s);

         x0 = dView.getPosOffset(dPin[0]).x + ofstx1;
         y0 = dView.getPosOffset(dPin[0]).y + ofsty1;
         x1 = dView.getPosOffset(dPin[1] - 1).x + ofstx1;
         y1 = dView.getPosOffset(dPin[1] - 1).y + ofsty1;
         g.drawLine(x0, y0, x1, y1);

         // now do the zigzag

         //--Find the middle point
         Point[] z = {
            new Point((x0s + x1s) / 2, (y0s + y1s) / 2),
            new Point((x0 + x1) / 2, (y0 + y1) / 2)};
         // The two bar midpoints are shifted by p before the zigzag is drawn.
         y0 = z[0].y - p.y;
         x0 = z[0].x - p.x;
         y1 = z[1].y - p.y;
         x1 = z[1].x - p.x;

         // snap to grid
         if (canvas instanceof CanvasPanel) {
            // Integer division truncates toward zero to a multiple of 10, so 47 becomes 40 and -47
            // becomes -40.
            y0 = 10 * (y0 / 10);
            y1 = 10 * (y1 / 10);
         }
         //--Bottom of the connector box we don't go under unless it really helps.
         //--Amount of room to serve for top and bottom of dispatch area.
         int pos0 = sView.pinToPos(((MultiConnectDoc )connectDoc).getPpds().firstElement().pinNo);
         int pos1 = dView.pinToPos(((MultiConnectDoc )connectDoc).getPpdd().firstElement().pinNo);
         // The clearance grows by 4 for each pin position. With maxbt 200 and pos1 3, bot is 222;
         // with minbt 50 and pos0 2, top is 32.
         int bot = maxbt + 4 * pos1 + 10;   // downward
         int top = minbt - 4 * pos0 - 10;   // upward

         int kern = computeKern(sView.totOutPos(), sView.outPos(connectDoc.getSPin()));
         // When the line moves downward, the kern sign flips so that the slants lean the other
         // way.
         if (y0 < y1) {
            kern = -kern; // swap slants for down movement
         }
         int mid = computeMid(sView, dView, y0, y1, bot, top);
         drawZig(x0, y0, x1, y1, mid, pos1, kern,
                 mStroke, g, source instanceof Connector, dest instanceof Connector);
         drawLabel(x0, y0, x1, y1, mid, kern, g,
                 source instanceof Connector, dest instanceof Connector);
      } catch (NullPointerException ex) {
         // A NullPointerException thrown while drawing is printed, and the rest of this connection
         // is not drawn.
         ex.printStackTrace();
      }
   }

   /**Draws the multiplicity label: a slash across the line
    * and the number of bundled connections beside it.
    */
   protected void drawLabel (
           int x0,
           int y0,
           int x1,
           int y1,
           int mid,
           int kern,
           Graphics g,
           boolean lConnector,
           boolean rConnector) {
      Graphics2D g1 = (Graphics2D )g;
      // On a horizontal line the label sits at the middle. Otherwise it sits at a Connector end,
      // with the right end checked first, or at the middle shifted by kern.
      int xm = y0 == y1 ? (x0 + x1) / 2 : rConnector
                                      ? x1 : lConnector ? x0 : kern + (x0 + x1) / 2;
      int ym = x0 <= x1 ? (y0 + y1) / 2 : mid;
      //--Multiplicity Label
      Font holdFont = g.getFont();
      String tmp = Integer.toString(connectDoc.getMultiplicity());
      // The slash spans 2*slashW by 2*slashH, rising left to right, and the count is drawn 2
      // pixels right of it and 2 pixels above ym.
      g.drawLine(xm - Connector.slashW, ym + Connector.slashH, xm + Connector.slashW, ym - Connector.slashH);
      g.setFont(mfont);
      g.drawString(tmp, xm + Connector.slashW + 2, ym - 2);
      // The caller's font is restored after the label is drawn in mfont.
      g1.setFont(holdFont);
   }
}
