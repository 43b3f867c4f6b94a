/*
 * Draws one pin's waveform over TICKING simulation ticks and keeps it in step with the engine's
 * tick events. The waveform is a list of change points that starts at 0 and ends at TICKING. The
 * level starts at initState and flips at each interior point. For a switch input the list belongs
 * to the switch itself, so clicks and clock settings edit the pin, and the switch toggles when the
 * tick count reaches one of its points. For a bulb output, each observed state change is recorded
 * as a new point. Ticks already simulated are painted bold blue.
 */
package garvivo.simulator;

import garvivo.document.DLBulbDoc;
import garvivo.document.DLObjDoc.Sex;
import garvivo.document.DLSwitchDoc;
import garvivo.document.pin.DLPinDoc;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

public class SimPanel extends JPanel implements PropertyChangeListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Number of ticks across a trace. At TIC = 2 pixels per tick, this fills WID = 400 pixels.
	 */
	public static final int TICKING = 200;
	public static final int WID = 400;
	/**
	 * A small label font derived from the panel's default font. fm1 measures tick-number text so
	 * the number can be flipped to the left near the right edge.
	 */
	private final Font font1 = getFont().deriveFont(9.0f);
	private final FontMetrics fm1 = getFontMetrics(font1);
	private static final Color CURSORCOL = Color.green;

	private DLPinDoc pin;
	private Sex sex;
	private SimFrame simFrame;
	private GraphPanel graphPanel = null;
	private LeftPanel leftPanel;
	private int ctr = 0;
	private int cursorLoc = 0;
	private boolean doCursor = false;

	private Stroke basicStroke = new BasicStroke(1);
	private Stroke boldStroke = new BasicStroke(3);
	private Color boldColor = Color.blue;
	/**
	 * Plain trace colour by sex: black for inputs, white for outputs and neuter pins, drawn on a
	 * white background.
	 */
	private HashMap<Sex, Color> bCols = new HashMap<Sex, Color>();

	/**
	 * Tick positions where the level flips. Every method here that rebuilds the list keeps 0 first
	 * and TICKING last.
	 */
	private Vector<Integer> changePts = new Vector<Integer>();
	private int curState = 0;
	private int initState = 0;

	/**
	 * Resets the list to [0, TICKING], a single flat level. It locks the list because
	 * paintComponent iterates under the same lock.
	 */
	public static void initCP(final Vector<Integer> changePts) {
		synchronized (changePts) {
			changePts.removeAllElements();
			changePts.add(0);
			changePts.add(SimPanel.TICKING);
		}
	}

	public SimPanel(final DLPinDoc pin, final SimFrame simFrame) {
		this.pin = pin;
		sex = pin.getSex();
		this.simFrame = simFrame;
		// A switch trace shares the switch's own list, so edits are stored on the pin. Other pins
		// get a private list.
		if (pin instanceof DLSwitchDoc)
			changePts = ((DLSwitchDoc) pin).getChangePts();
		else
			initCP(changePts);
		init();
	}

	private void init() {
		bCols.put(Sex.INNIE, Color.black);
		bCols.put(Sex.OUTIE, Color.white);
		bCols.put(Sex.NEUTER, Color.white);
		setLayout(new BorderLayout());
		graphPanel = new GraphPanel();
		// handle the null label from empty pin - shows as null
		final String plabel = (pin.getLabel() == null) ? "" : pin.getLabel();
		leftPanel = new LeftPanel(pin.getPinNo() + "   " + plabel);
		add(leftPanel, BorderLayout.WEST);
		final JPanel cPanel = new JPanel();
		cPanel.setLayout(new BorderLayout());
		cPanel.add(graphPanel, BorderLayout.WEST);
		add(cPanel, BorderLayout.CENTER);
	}

	/**
	 * At tick zero an input switch is set back to initState, which stays 0 for inputs because only
	 * the output case assigns it. For a bulb, its present state becomes the new starting level and
	 * its recorded changes are discarded.
	 */
	private void reset() {
		// reset each pin to initial state and
		// clock
		ctr = 0;
		switch (sex) {

		case INNIE:
			// set switch initial position
			if (pin instanceof DLSwitchDoc)
				((DLSwitchDoc) pin).setState(initState);
			break;

		case OUTIE:
			if (pin instanceof DLBulbDoc) {
				curState = ((DLBulbDoc) pin).getState();
				initState = curState;
				initCP(changePts);
			}
			break;
		case NEUTER:
			break;

		default:
			break;
		}
	}

	/**
	 * At each tick, an input switch toggles if the tick is one of its change points. A bulb
	 * records an edge when its state differs from the last state seen.
	 */
	private void checkPin() { // called with ctr set appropriately
		if (ctr == 0) {
			reset();
			return;
		}
		switch (sex) {
		case INNIE:
			if (pin instanceof DLSwitchDoc) {
				if (changePts.contains(ctr)) {
					((DLSwitchDoc) pin).toggle();
				}
			}
			break;

		case OUTIE:
			if (pin instanceof DLBulbDoc) {
				if (((DLBulbDoc) pin).getState() != curState) { // seeing change
																// i.e. edge
																// from
																// curState to
																// 1-curState
					curState = ((DLBulbDoc) pin).getState();
					// The new point goes just before the final TICKING entry. For example, [0,
					// 200] with a change at tick 37 becomes [0, 37, 200].
					changePts.add(changePts.size() - 1, ctr);
				}
				break;
			}
		// An OUTIE pin that is not a bulb falls through to here and does nothing.
		case NEUTER:
			break;
		}
	}

	/**
	 * Clearing is doClock with clocking off: the list becomes [0, TICKING] and a switch's stored
	 * period becomes 0.
	 */
	public void clear() {
		doClock(false, 0);
	}

	public void setCtr(final int ctr) {
		this.ctr = ctr;
		checkPin();
	}

	@Override
	public void propertyChange(final PropertyChangeEvent evt) {
		// A reset event restores the starting state directly, without going through checkPin.
		if (evt.getPropertyName().equals("ctr"))
			setCtr((Integer) evt.getNewValue());
		else if (evt.getPropertyName().equals("reset"))
			reset();
	}

	/**
	 * Rebuilds the change points for a clock of the given period. The period is stored on a switch
	 * so SimFrame.init can restore it on the next build.
	 */
	public void doClock(final boolean isChecked, final Integer val) {
		graphPanel.doClock(isChecked, val);
		if (pin instanceof DLSwitchDoc) {
			// store the clock period on the switch
			((DLSwitchDoc) pin).setClockPeriod(isChecked ? val : 0);
		}
	}

	class LeftPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		public LeftPanel(final String label) {
			setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createBevelBorder(BevelBorder.LOWERED),
					BorderFactory.createEmptyBorder(0, 5, 0, 0)));
			setPreferredSize(new Dimension(70, 70));
			final JLabel lab = new JLabel(label);
			setLayout(new BorderLayout());
			lab.setHorizontalTextPosition(SwingConstants.LEFT);
			lab.setFont(font1);
			add(lab, BorderLayout.WEST);
		}
	}

	class GraphPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		/**
		 * Y pixel of each level: val[0] = LOW = 55 for state 0 and val[1] = HI = 15 for state 1,
		 * so high is drawn nearer the top. TIC is pixels per tick.
		 */
		private static final int LOW = 55;
		private static final int HI = 15;
		private static final int TIC = 2;
		private final int[] val = { LOW, HI };

		private boolean showLoc = false;

		public GraphPanel() {
			setBackground(Color.white);
			setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
			setPreferredSize(new Dimension(WID + 2, LOW + 15));
			addMouseListener(mouseAdapter);
			addMouseMotionListener(mouseAdapter);
		}

		public void doClock(final boolean isChecked, final Integer val) { // turn
																			// clocking
																			// on/off
			changePts.removeAllElements();
			// For period 50 the list becomes [0, 50, 100, 150, 200]. With clocking off or period 0
			// it is [0, 200]. Generated points stay strictly below TICKING, so the end marker is
			// not duplicated.
			changePts.add(0);
			if (!isChecked || val == 0)
				changePts.add(TICKING);
			else {
				for (int x = val; x < TICKING; x = x + val)
					changePts.add(x);
				changePts.add(TICKING);
			}
			repaint();
		}

		@Override
		public void paintComponent(final Graphics g) {
			super.paintComponent(g);

			final Graphics2D g1 = (Graphics2D) g;
			// draw crosshairs
			if (doCursor) {
				final int loc = (int) (cursorLoc / (double) WID * TICKING); // pixel
																			// location
																			// to
																			// tick
				final String locString = Integer.toString(loc);
				final Color hold = g.getColor();
				g.setColor(CURSORCOL);
				g.drawLine(cursorLoc, 0, cursorLoc, getHeight());
				g.setColor(hold);
				if (showLoc) {
					final Font holdFont = g.getFont();
					g.setFont(font1);
					// From tick 190 on, the number is drawn to the left of the line, offset by its
					// width plus 3 pixels, so it stays inside the panel.
					final int incr = (loc >= TICKING - 10) ? -(3 + fm1.stringWidth(locString))
							: 3;
					g.drawString(locString, cursorLoc + incr, 11);
					g.setFont(holdFont);
				}
			}

			// Walks the change points in pairs. At each point a vertical edge is drawn from the
			// other level to the current one, then a horizontal run to the next point, and then
			// the level flips. Runs starting before ctr are bold blue. A run containing ctr is
			// bold up to ctr and plain after it.
			int curLvl = initState;
			int oldPt = 0;
			final Stroke holdStroke = g1.getStroke();
			final Color holdColor = g1.getColor();
			synchronized (changePts) {
				for (final Integer newPt : changePts) {
					if (oldPt < ctr) {
						g1.setStroke(boldStroke);
						g1.setColor(boldColor);
					} else { // draw plain if not ticked off yet
						g1.setStroke(basicStroke);
						g1.setColor(bCols.get(sex));
					}

					// The leading 0 only seeds oldPt, without flipping the level. The first edge
					// and run are drawn on the next pass, at initState.
					if (newPt == 0) {
						oldPt = newPt;
						continue; // draw nothing at first point
					}
					g1.drawLine(oldPt * TIC, val[1 - curLvl], oldPt * TIC, val[curLvl]);
					if (oldPt < ctr && ctr <= newPt) { // this point
														// partly
														// ticked off
						g1.drawLine(oldPt * TIC, val[curLvl], ctr * TIC, val[curLvl]);
						g1.setStroke(basicStroke);
						g1.setColor(bCols.get(sex));
						g1.drawLine(ctr * TIC, val[curLvl], newPt * TIC, val[curLvl]);
					} else
						g1.drawLine(oldPt * TIC, val[curLvl], newPt * TIC, val[curLvl]);
					oldPt = newPt;
					curLvl = 1 - curLvl;
				}
			}
			g1.setStroke(holdStroke);
			g1.setColor(holdColor);
		}

		/**
		 * Toggles a change point at the clicked tick: an existing point is removed, or a new one
		 * is added and the list re-sorted. The endpoints 0 and TICKING are never touched. For
		 * example, [0, 50, 200] with a click at tick 30 gives [0, 30, 50, 200].
		 */
		private void fixPts(final int loc) {
			if (loc == 0 || loc == TICKING)
				return;
			if (changePts.contains(loc)) {
				changePts.removeElement(loc);
				return;
			} else {
				changePts.add(loc);
				final Integer[] cpts = changePts.toArray(new Integer[0]);
				Arrays.sort(cpts);
				changePts.removeAllElements();
				changePts.addAll(Arrays.asList(cpts));
			}
		}

		private MouseAdapter mouseAdapter = new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				// Only input traces can be edited by clicking. A pixel x maps to tick x / 2; for
				// example, x = 61 gives tick 30.
				if (!sex.equals(Sex.INNIE))
					return;
				final int x = e.getX();
				final int loc = (int) (x / (double) WID * TICKING);
				fixPts(loc);
				repaint();
			}

			@Override
			public void mouseEntered(final MouseEvent e) {
				// Only the hovered trace shows the tick number, but the frame draws the crosshair
				// on every trace.
				showLoc = true;
				simFrame.setDoCursor(true);
				simFrame.setCursorLoc(e.getX());
			}

			@Override
			public void mouseExited(final MouseEvent e) {
				showLoc = false;
				simFrame.setDoCursor(false);
			}

			@Override
			public void mouseMoved(final MouseEvent e) {
				simFrame.setCursorLoc(e.getX());
			}
		};
	}

	/**
	 * SimFrame sets this on all traces at once and then repaints.
	 */
	public void setDoCursor(final boolean doCursor) {
		this.doCursor = doCursor;
	}

	public void setCursorLoc(int cursorLoc) {
		this.cursorLoc = cursorLoc;
	}

}
