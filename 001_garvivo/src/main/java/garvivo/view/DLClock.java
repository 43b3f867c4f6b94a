/*
 * Displays a clock source as a box with a square-wave glyph, two circles coloured by state, its
 * period in milliseconds, On/Off radio buttons and two output pins on the right edge. Speed,
 * on/off state and the running thread are kept in a DLClockDoc, which this view reads and writes
 * through clockDoc(). Each constructor ends in init, which places the pins, builds the button
 * panel and calls triggerDisable. A context-menu item stops the clock and prompts for a new speed,
 * and run hands off to the document.
 */
package garvivo.view;

import garvivo.document.DLClockDoc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Note: use DLClockDoc to get Clock specific document features.
 */
public class DLClock extends DLObject implements Runnable, Cloneable {
	private static final long serialVersionUID = 1L;
	/**
	 * Action command that PopupActionListener uses to tell the speed item apart from the inherited
	 * menu items.
	 */
	static final String SPEED = "speed";
	static final Color BGCOL = Color.cyan;
	static final Font newFont = new Font("Arial", Font.PLAIN, 9);
	/**
	 * The component is WD by 2*HT (60 by 120); the drawn body is only 45 wide, and the pin lines
	 * run from x=45 out to x=WD.
	 */
	static final int WD = 60, HT = 60;
    private JPanel control;
	private JRadioButton on, off;
	protected transient JMenuItem speedItem;

	public DLClock() {
		this(-1);
	}

	public DLClock(DLClockDoc doc) {
		super(doc);
		init();
	}

	public DLClock(int seqNo) {
		super(seqNo);
		// The document must be set before init, because init reads it through the DLClockDoc cast
		// in clockDoc().
		setDoc(new DLClockDoc(this, seqNo));
		init();
	}

	public void init() {
		clockDoc().setItemState(0);
		// Both pins sit at x=WD, at heights 20 and 40, and paintComponent draws their stubs from
		// x=45 to these points.
		connectOffset[0] = new Point(WD, 20);
		connectOffset[1] = new Point(WD, 40);

		buildControl();

		triggerDisable();
	}

	private DLClockDoc clockDoc() {
		return (DLClockDoc) objDoc;
	}

	public void buildControl() {

		control = new JPanel();
        control.setLayout(new BoxLayout(control, BoxLayout.Y_AXIS));
        control.setPreferredSize(new Dimension(WD, HT));
		on = new JRadioButton("On");
		off = new JRadioButton("Off");
		// The document is handed the buttons only when one exists.
		if (objDoc != null)
			((DLClockDoc) objDoc).setControl(on, off);
		ButtonGroup bg = new ButtonGroup();
		Font holdFont = getFont();
		off.setFont(newFont);
		on.setFont(newFont);
		// Off starts selected, and the ButtonGroup lets only one of the two stay selected.
		off.setSelected(true);
		bg.add(off);
		bg.add(on);
		control.add(on);
		control.add(off);
		control.setBackground(BGCOL);
		on.setBackground(BGCOL);
		off.setBackground(BGCOL);

		// Removing all children first means a rebuild replaces the old control panel rather than
		// adding a second one.
		removeAll();
		add(control);
		setFont(holdFont);
		// The panel sits at y=60 inside the drawn body, and since it is not opaque the painted
		// background shows through it.
		control.setBounds(0, 60, 45, 45);
        control.setOpaque(false);
	}

	protected void initView() {
		super.initView();
		setSize(WD, 2 * HT);
	}

	public JRadioButton getOff() {
		return off;
	}

	public JRadioButton getOn() {
		return on;
	}

	public int stdwd() {
		return WD;
	}

	public int stdht() {
		// 60 + 60 - 10 = 110, the height of the drawn body.
		return WD + HT - 10;
	}

	/**
	 * mode is ignored; the pin is chosen only from the mouse position.
	 */
	public int connectIndex(boolean mode, MouseEvent e) {
		return choosePin(e);
	}

	public int getSpeed() {
		return clockDoc().getSpeed();
	}

	public void setSpeed(int speed) {
		clockDoc().setSpeed(speed);
	}

	public boolean isON() {
		return clockDoc().isON();
	}

	public void setON(boolean on) {
		clockDoc().setON(on);
	}

	public Thread getMe() {
		return clockDoc().getMe();
	}

	public void setMe(Thread me) {
		clockDoc().setMe(me);
	}

	/**
	 * Stops the clock (Off clicked, deselected, ON false) before asking. Cancel leaves the speed
	 * unchanged, and so does text that is not an integer, though the clock stays off in both
	 * cases.
	 */
	public void newSpeed() {
		off.doClick();
		setSelected(false);
		setON(false);
		int speed = clockDoc().getSpeed();
		String ans;
		if ((ans = JOptionPane.showInputDialog(this, "Enter Clock Speed (in ms):", speed)) == null)
			return;
		try {
			setSpeed(Integer.parseInt(ans));
		} catch (NumberFormatException e) {
		}
	}

	public void run() {
		clockDoc().run();
	}

	Rectangle r1 = new Rectangle(28, 11, 12, 12);
	Rectangle r2 = new Rectangle(28, 41, 12, 12);

	/**
	 * While selected, the background takes the selection fill and both buttons are disabled, so
	 * on/off cannot be toggled during selection.
	 */
	public void setSelected(boolean b) {
		super.setSelected(b);
		Color c = selectFill(BGCOL);
		on.setBackground(c);
		off.setBackground(c);
		control.setBackground(c);
		on.setEnabled(!b);
		off.setEnabled(!b);
	}

	public void paintComponent(Graphics g) {
		int state = getDoc().getState();
		int speed = ((DLClockDoc) getDoc()).getSpeed();

		Graphics2D g1 = (Graphics2D) g;
		Color holdColor = selectLine();
		Stroke holdStroke = g1.getStroke();

		selectFill(g, BGCOL);
		g.fillRect(0, 0, 44, stdht() - 1);
		g.setColor(holdColor);
		g.drawRect(0, 0, 44, stdht() - 1);

		hilitify(g1, 0, holdColor);
		g.drawLine(45, connectOffset[0].y, connectOffset[0].x, connectOffset[0].y);
		hilitify(g1, 1, holdColor);
		g.drawLine(45, connectOffset[1].y, connectOffset[1].x, connectOffset[1].y);
		g.setColor(holdColor);
		g1.setStroke(holdStroke);

		g.drawLine(5, 20, 10, 20);
		g.drawLine(10, 20, 10, 15);
		g.drawLine(10, 15, 16, 15);
		g.drawLine(16, 15, 16, 20);
		g.drawLine(16, 20, 21, 20);

		// The circles get opposite colours: with state 0 the upper one uses PINCOLOR[1] and the
		// lower PINCOLOR[2], and state 1 swaps them.
		g.setColor(DLPin.PINCOLOR[state+1]);
		g.fillOval(28, 11, 12, 12);
		g.setColor(DLPin.PINCOLOR[2-state]);
		g.fillOval(28, 41, 12, 12);

		g.setColor(holdColor);
		g.setFont(newFont);

		// Right-aligns the number so it ends at x=27, with " ms" after it; if "500" measures 15
		// px, sx is 12.
		int sx = 27 - g.getFontMetrics().stringWidth(Integer.toString(speed));
		g.drawString(Integer.toString(speed) + " ms", sx, 35);
	}

	protected void createPopup() {
		super.createPopup();

		speedItem = new JMenuItem("  Set Clock Speed ...");
		speedItem.addActionListener(new PopupActionListener());
		speedItem.setActionCommand(SPEED);
		contextMenu.add(speedItem);
	}

	protected class PopupActionListener extends DLObject.PopupActionListener {
		protected PopupActionListener() {
			super();
		}

		public void actionPerformed(ActionEvent e) {
			if (e.getActionCommand().equals(SPEED)) {
				newSpeed();
				repaint();
			} else
				super.actionPerformed(e);
		}
	}

	/**
	 * Builds a fresh clock with the same seqNo, and so a new document; only speed and location are
	 * copied.
	 */
	public DLClock clone() {
		DLClock other = new DLClock(seqNo);
		other.clockDoc().setSpeed(clockDoc().getSpeed());
		other.setLocation(getLocation());
		return other;
	}
}
