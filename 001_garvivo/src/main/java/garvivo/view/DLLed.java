package garvivo.view;

import garvivo.document.DLLedDoc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serializable;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.BevelBorder;

/**
 * Draws a chip representing the display for a LED.
 * Typically instantiated on a board but can be instantiated on a chip.
 * <P>
 * Pin numbers (left to right):
 *  		<CODE>1, 2 . . . 6, 7</CODE>
 * <PRE>
 POS.		SIGNAL
 0			"1"
 1			"2"
 2			"3"
 3			"4"
 4			"5"
 5			"6"
 6			"7"
 * <PRE>
 */
public class DLLed extends DLObject
	implements Serializable, Cloneable, Comparable<DLLed> {
	private static final long serialVersionUID = 1L;

	static final String ORDER = "order";
	static final int WD = 60, HT = 80;
	static final Color	BGCOL = new Color (255, 255, 200);
	/**
	 * Segment endpoints in this component's coordinates, indexed by segment number 0..6 as read
	 * from ledDoc().getState(i): top, upper left, upper right, middle, lower left, lower right,
	 * bottom. Only state 1 lights a segment.
	 */
	static final Point [][] lines = new Point [][] {	// display lines
		{new Point (15, 10), new Point (52, 10)},
		{new Point (15, 10), new Point (15, 40)},
		{new Point (52, 10), new Point (52, 40)},
		{new Point (15, 40), new Point (52, 40)},
		{new Point (15, 40), new Point (15, 70)},
		{new Point (52, 40), new Point (52, 70)},
		{new Point (15, 70), new Point (52, 70)}};
	private transient DLLedLet ledLet;	// "let" version for Board
 	protected transient JMenuItem orderItem;
	
	public DLLed() {
		this (-1);
	}
	/**
	 * Constructor to allow cloning
	 * @param doc
	 */
	public DLLed (DLLedDoc doc) {
		super (doc);
		init();
	}
	/**
	 * Constructor for DLLed with given sequence number.
	 * @param seqNo	document's sequence number
	 */
	public DLLed (int seqNo) {
		super (seqNo);
		setDoc (new DLLedDoc (this, seqNo));
		init();
	}
	public void init() {
		// Pins sit on the left edge, 10 pixels apart: pin 0 at y=10 through pin 6 at y=70,
		// matching the seven segments and staying inside HT=80.
		for (int i = 0; i < 7 ; i++)
			connectOffset [i] = new Point (0, (i+1)*10);
		triggerDisable();				// not a trigger
	}
	public String getType () {
		return "Led";
	}
	public int stdwd () {
		return WD;
	}
	public int stdht () {
		return HT;
	}
	public DLLedDoc ledDoc() {
		return (DLLedDoc) objDoc;
	}
	public int connectIndex (boolean mode, MouseEvent e) {
		return choosePin (e);
	}
	public void initView () {
		super.initView();
		ledLet = new DLLedLet (this);
	}
	public void postDoc()	{
		ledDoc().reset (false);
	}
	public void paintComponent (Graphics g) {
	Graphics2D g1 = (Graphics2D) g;
	Color holdColor = selectLine();
	
		// Every pin tail reaches x=7, the left edge of the body rectangle filled next, so the body
		// is drawn over the pins' inner ends.
		drawPins (new int [] { 7, 7, 7, 7, 7, 7, 7}, new int [] {},
			g1, holdColor);
		g1.setColor (selected?BGCOL.darker(): BGCOL);
		g1.fillRect (7, 0, 52, 79);
		g1.setColor (holdColor);
		g1.drawRect (7, 0, 52, 79);
	Stroke holdStroke = g1.getStroke();
		g1.setColor (Color.red);
		g1.setStroke(new BasicStroke(7.0F, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
		for (int i = 0; i < 7; i++)
			if (ledDoc().getState (i) == 1)	// segment is ON
				g1.drawLine (lines [i][0].x, lines [i][0].y,
					lines [i][1].x, lines [i][1].y);
		g1.setColor (holdColor);	// reset for highlighting others
		// The drawing stroke is put back so later painting of this component or its siblings does
		// not inherit the 7-pixel segment pen.
		g1.setStroke(holdStroke);
	}
	public void triggerSetup() { ; }	// no-op (not for DLLed)
	public DLLed clone() {
		DLLed other = (DLLed) super.clone();

		// The clone gets its own let bound to itself; a shared let would keep painting and
		// ordering from the original's document.
		other.ledLet = new DLLedLet (other);

		return other;				// return new Led
	}
	/**********************This is the Let routine for Led on Board **********/
	public static int letWD =	16, letHT = 24;	// set standard WD & HT for Let
	/**
	 * Integer division fixes the let segment grid at x 4 and 12, y 6, 12 and 18 for the 16 by 24
	 * let; changing letWD or letHT rescales it.
	 */
	static final Point [][] letLines = new Point [][] {	// display lines for Let
		{new Point (letWD/4, letHT/4),
			new Point (3*letWD/4, letHT/4)},
		{new Point (letWD/4, letHT/4), new Point (letWD/4, letHT/2)},
		{new Point (3*letWD/4, letHT/4), new Point (3*letWD/4, letHT/2)},
		{new Point (letWD/4, letHT/2), new Point (3*letWD/4, letHT/2)},
		{new Point (letWD/4, letHT/2), new Point (letWD/4, 3*letHT/4)},
		{new Point (3*letWD/4, letHT/2), new Point (3*letWD/4, 3*letHT/4)},
		{new Point (letWD/4, 3*letHT/4),	new Point (3*letWD/4, 3*letHT/4)}};

	public static class DLLedLet extends JPanel implements Comparable<Object> {
		private static final long serialVersionUID = 1L;
		private DLObject parent = null;
		private DLLedDoc doc = null;
		/**
		 * True when the let belongs to a DLLed and reads that LED's document; false when it was
		 * built for a chip and holds its own document.
		 */
		private boolean	inCard;
		public DLLedLet (DLLed parent) {
			this.parent = parent;
			inCard = true;
			init();
		}
		public DLLedLet (DLChip parent, DLLedDoc doc) {
			this.parent = parent;
			this.doc = doc;
			inCard = false;
			init();
		}
		public void init() {
			setPreferredSize (new Dimension (letWD, letHT));
			setSize (new Dimension (letWD, letHT));
			setMinimumSize (new Dimension (letWD, letHT));
			setMaximumSize (new Dimension (letWD, letHT));
			setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
			
			addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					led_mouseClicked (e);
				}
			});
		}
		public void led_mouseClicked (MouseEvent e) {
		JMenuItem orderItem;
		JPopupMenu contextMenu = new JPopupMenu();
		
			contextMenu.add (new JMenuItem ("Actions:"));
			
			orderItem = new JMenuItem ("  Set LED Order ...");			// name descriptor
			orderItem.addActionListener (new PopupActionListener());
			orderItem.setActionCommand (ORDER);
			contextMenu.add (orderItem);
			contextMenu.show (this, e.getX(), e.getY());
		}
		private class PopupActionListener implements ActionListener {
			public void actionPerformed (ActionEvent e) {			// user has selected a pop-up
				// A let built for a chip has no DLLed parent, so choosing the menu item only
				// repaints it and leaves the order unchanged.
				if (parent instanceof DLLed)		// set order for DLLed with doc
					((DLLed) parent).newOrder();
				DLLedLet.this.repaint();
			}
		}
		public DLLedDoc ledDoc() {
			if (inCard)
				return ((DLLed) parent).ledDoc();
			else	return doc;
		}
		public void paintComponent (Graphics g) {
		Graphics2D g1 = (Graphics2D) g;
		Color holdColor = parent.selectLine();	// base color

			g1.setColor (parent.selected?BGCOL.darker(): BGCOL);
			g1.fillRect (0, 0, letWD, letHT);
			g1.setColor (holdColor);
		Stroke holdStroke = g1.getStroke();
			g1.setColor (Color.red);
			g1.setStroke(new BasicStroke(2.0F, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
			// A chip-built let may be given a null document, and then it draws only the
			// background.
			if (ledDoc() != null)
				for (int i = 0; i < 7; i++)
					if (ledDoc().getState (i) == 1)	// segment is ON
						g1.drawLine (letLines [i][0].x, letLines [i][0].y,
							letLines [i][1].x, letLines [i][1].y);
			g1.setColor (holdColor);	// reset for highlighting others
			g1.setStroke(holdStroke);
		}
		public int compareTo (Object o) {
		DLLed.DLLedLet other = (DLLed.DLLedLet) o;
		int getMyOrder;		// see if valid order number set
			getMyOrder = ledDoc().getOrder();
		int otherOrder = other.ledDoc().getOrder();
			// Order numbers decide only when both sides have one (0 or more); otherwise LEDs sort
			// left to right by x, so a mix of set and unset orders is ordered by position.
			if (getMyOrder > -1 && otherOrder > -1)	// have valid order nos
				return getMyOrder - otherOrder;			// so their difference
			else									// must use (x, y)
				return ledDoc().getX() - other.ledDoc().getX();	// use difference in x's
		}
	}
	/**
	 * Creates a general context popup menu to be used in the operation of the control panel.
	 */
	protected void createPopup () {
		super.createPopup();	// get superclass popup
		orderItem = new JMenuItem ("  Set LED Order ...");
		orderItem.addActionListener (new PopupActionListener());
		orderItem.setActionCommand (ORDER);
		contextMenu.add (orderItem);
	}
	/**
	 * Inner Class to handle context menu actions.
	 */
	protected class PopupActionListener extends DLObject.PopupActionListener {
		protected PopupActionListener() { ; }
		public void actionPerformed (ActionEvent e) {	// user has selected a pop-up
			if (e.getActionCommand().equals (ORDER)) {				// set order
				newOrder();
				DLLed.this.repaint();
				return;
			}
			// else pass unknown up to superclass
			super.actionPerformed (e);
		}
	}
	/**
	 * Prompt user for new order.
	 */
	private void newOrder() {
	String txt;
	int i;

		// The LED is deselected before the modal dialog opens.
		objDoc.setSelected (false);	// special handling for DLLed order dialog

		txt = JOptionPane.showInputDialog (this,	// dialog attached to main but near this
			"Enter LED order (currently " + ledDoc().getOrder() + "):",
			"LED Order", JOptionPane.INFORMATION_MESSAGE);
		// Cancel leaves the order as it was; text that is not an integer is ignored as well, while
		// negative numbers are stored and make compareTo fall back to x position.
		if (txt == null)	return;
		try {
			i = Integer.parseInt (txt);				// get number
			setOrder(i);
		}
		catch (NumberFormatException e) {  }	// on error, just drop order
	}
	/**
	 * Get LED Let if there is one.
	 * @return the led
	 */
	public DLLedLet getLedLet () {
		return ledLet;
	}
	/**
	 * Set the LED Let.
	 * @param ledLet the led to set
	 */
	public void setLedLet (DLLedLet ledLet) {
		this.ledLet = ledLet;
	}
	/**
	 * Same rule as DLLedLet.compareTo: use order numbers when both are 0 or more, otherwise x
	 * position.
	 */
	public int compareTo (DLLed other) {
	int getMyOrder;		// see if valid order number set
		getMyOrder = ledDoc().getOrder();
	int otherOrder = other.ledDoc().getOrder();
		if (getMyOrder > -1 && otherOrder > -1)	// have valid order nos
			return getMyOrder - otherOrder;			// so their difference
		else									// must use (x, y)
			return ledDoc().getX() - other.ledDoc().getX();	// use difference in x's
	}
	public void setOrder (int order) {
		ledDoc().setOrder(order);
	}
}
