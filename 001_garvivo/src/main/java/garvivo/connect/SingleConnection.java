package garvivo.connect;

import garvivo.document.DLObjDoc;
import garvivo.state.Simulate;
import garvivo.view.DLObject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JPanel;

/**
 * Connection drawn as a single Z-shaped line between one source pin and one destination pin.
 */
public class SingleConnection extends Connection {
	private static final long serialVersionUID = 1L;

	public SingleConnection(DLObject fromObj, DLObject toObj, int fromPin, int toPin, boolean mode) throws BadConnectionException {
		try {
			connectDoc = ConnectDoc.createConnectDoc(fromObj.getDoc(), toObj.getDoc(),
				fromPin, toPin, mode);
			connectDoc.setView(this);
			init();
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}

	}

	@Override
	public void drawConnection(Graphics g, Color lineCol, Color hotCol, Point p, JPanel canvas) {
		try {
			int x0, y0, x1, y1, kern, mid, bot, top;
			DLObjDoc source = connectDoc.getSource();
			DLObjDoc dest = connectDoc.getDest();
			// A Connector end draws against the view of the particular pin; any other end uses the
			// whole module's view.
			DLObject sView = source instanceof Connector ? ((Connector) source).getView(connectDoc.getSPin()) : source.getView();
			DLObject dView = dest instanceof Connector ? ((Connector) dest).getView(connectDoc.getDPin()) : dest.getView();

			// Either end may have no view yet, and then nothing is drawn.
			if (sView == null || dView == null) return;

			if (sView.isSelected() && dView.isSelected()) {
				g.setColor(DLObject.SELECT);
			} else {
				// Only state 1 on the source gets the hot colour, and only while frame power is
				// on; 0 and -1 both draw in the line colour.
				if (source.stateOf(connectDoc) == 1) {
					g.setColor(Simulate.isFramePower() ? hotCol : lineCol);
				} else {
					g.setColor(lineCol);
				}
			}
			/*
		   * Compute end point on source module
		   */
			x0 = sView.getX() + wo[0] - p.x;
			// Pin offsets are relative to the module, and p shifts everything into canvas
			// coordinates.
			y0 = sView.getY() + ho[0] - p.y;
			/*
		   * Now compute end point on destination module
		   */
			x1 = dView.getX() + wo[1] - p.x;
			y1 = dView.getY() + ho[1] - p.y;

			/*
		   * Compute a top and bottom range within which to place the
		   * connection line. The bottom range is limited by the greater of the
		   * two terminating object bottoms. The top is limited by the least of
		   * the two terminating object tops.
		   */
			Point sLoc = sView.getLocation();
			Point dLoc = dView.getLocation();
			int ofsty0 = sLoc.y;
			int ofsbt0 = sLoc.y + sView.getHeight();
			int ofsty1 = dLoc.y;
			int ofsbt1 = dLoc.y + dView.getHeight();
			int maxbt = Math.max(ofsbt0, ofsbt1);
			int minbt = Math.min(ofsty0, ofsty1);

			/*
		   * The pin position of each terminal moves the bottom (top) extent
		   * further away from the modules, so that different legs use
		   * different connector lengths.
		   */
			int pos0 = sView.pinToPos(connectDoc.getSPin());
			int pos1 = dView.pinToPos(connectDoc.getDPin());
			// Each pin position adds 4 pixels beyond the 10 pixel clearance, e.g. position 2 puts
			// bot 18 below the lower module bottom, so parallel legs do not overlap.
			bot = maxbt + 4 * pos1 + 10;
			top = minbt - 4 * pos0 - 10;

			/*
		   * Horizontal kern of the Z, from the total number of output
		   * positions on the source module and the position of the
		   * particular pin.
		   */
			kern = computeKern(sView.totOutPos(), sView.outPos(connectDoc.getSPin()));
			// The kern flips sign when the source end sits above the destination end.
			if (y0 < y1) kern = -kern;

			mid = computeMid(sView, dView, y0, y1, bot, top);

			drawZig(x0, y0, x1, y1, mid, pos1, kern, bStroke, g, source instanceof Connector, dest instanceof Connector);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
}
