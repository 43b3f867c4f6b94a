package garvivo.view;

import garvivo.CanvasPanel;
import garvivo.DLModel;
import garvivo.connect.ConnectDoc;
import garvivo.document.DLBusDoc;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.io.ObjectInputStream;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The bus does not actually represent a single component. Instead it represents
 * some number of connections from one source to some number of destinations.
 * Depending on the "mode" some functions are performed on the lines. By default
 * the mode is 1:1.
 */
public class DLBus extends DLObject implements Cloneable {
	private static final long serialVersionUID = 1L;

	private static String SIZE = "size";

	private static final int WIDTH = 30, MINHEIGHT = 50;

	private int upArrow[][], downArrow[][];
	
	private transient int mousePin;

	private transient JMenuItem modeItem;

	public static final Color[] BGCOL = { Color.yellow.brighter(),
			Color.green.brighter(), Color.cyan.brighter() };

	public static final BasicStroke SLASHSTROKE = new BasicStroke(2);

	public  int objHt[];

	private Arrow arrowMode;
	
	public static enum Arrow {
		TOP, BOTTOM, BOTH
	};

	/**
	 * Default constructor with a bus width of 6.
	 */
	public DLBus() {
		// A sequence number of -1 is passed on to DLObject.
		this(6, -1);
	}

	/**
	 * Constructor with a bus width.
	 */
	public DLBus(int size) {
		this(size, -1);
	}

	/**
	 * Constructor taking a name, which is ignored, and a bus width.
	 */
	public DLBus(String name, int nn) {
		this(nn, -1);
	}
	
	public DLBus(DLBusDoc busDoc) {
		super(busDoc);
		upArrow = new int[][] { { 5, 15, 25 }, { 10, 0, 10 } };
		downArrow = new int[][] { { 5, 15, 25 }, { 0, 10, 0 } };
		mousePin = -1;
		arrowMode = Arrow.BOTH;
		init();
	}
	
	/**
	 * Full constructor
	 * 
	 * @param nn
	 *            the number of elements in the bus (based on the bwo)
	 * @param n1
	 *            sequence number
	 */
	public DLBus(int nn, int n1) {
		super(n1);
		upArrow = new int[][] { { 5, 15, 25 }, { 10, 0, 10 } };
		downArrow = new int[][] { { 5, 15, 25 }, { 0, 10, 0 } };
		mousePin = -1;
		arrowMode = Arrow.BOTH;
		// A new bus starts in 1:1 mode with equal input and output widths.
		setDoc(new DLBusDoc(DLBusDoc.Mode.ONE_TO_ONE, nn, nn, this, n1));
		init();
		postDoc();
	}

	/**
	 * Config that stuff
	 */
	public void init() {
		setFont(getFont().deriveFont(Font.BOLD));
		abSize(new Dimension(WIDTH, MINHEIGHT));
		setSize(abSize());
		busDoc().create();
		cleanPin();
		aInit();
	}
	
	public DLBusDoc busDoc() {
		return (DLBusDoc) objDoc;
	}

	public void aInit() {
		addMouseListener(new MouseAdapter() {
			public void mouseExited(MouseEvent e) {
				abs_mouseExited(e);
			}
		});
		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				abs_mouseMoved(e);
			}
		});
	}

	/**
	 * Creates the popup menu. Simple just calls super and adds a configure item.
	 */
	protected void createPopup() {
		super.createPopup();
		ActionListener al = new PopupActionListener();
		modeItem = new JMenuItem("  Configure Bus");
		modeItem.addActionListener(al);
		modeItem.setActionCommand(SIZE);
		contextMenu.add(modeItem);
	}

	/**
	 * Restores the transients after reading.
	 */
	private void readObject(ObjectInputStream s) throws IOException,
			ClassNotFoundException {
		s.defaultReadObject();
		// -1 means no pin is under the mouse. Listeners are attached again after reading.
		mousePin = -1;
		initView();
		aInit();
	}
	
	public void postDoc() {
		cleanPin();
	}

	/**
	 * The mode flag is ignored. The pin is chosen from the mouse position only.
	 */
	public int connectIndex(boolean mode, MouseEvent e) {
		return choosePin(e);
	}

	/**
	 * Checks for overlap and sizes the object
	 */
	public void cleanPin() {
		int s, max, len = 12;
		int y, ht, last, inrange[], outrange[];
		
		// Pins 0..bwIn-1 are inputs on the left edge and pins bwIn..maxconnect-1 are outputs on
		// the right edge. objHt holds, for each pin, the absolute y of the connected pin on the
		// other object, or 0 when none was found.
		s = busDoc().getMaxconnect();
		max = busDoc().getBwIn();
		int maxSide = Math.max(busDoc().getBwIn(), busDoc().getBwOut());
		objHt = new int[s];
		inrange = hRange(0, max);
		outrange = hRange(max, s);
		// The top is placed 20 above the lower of the first input and first output targets, but
		// never above the top of the highest connected object.
		y = Math.max(Math.min(objHt[0], objHt[max]) - 20, Math.min(inrange[0],
				outrange[0]));
		// The height is at least 12 per pin on the busier side plus one, so an unconnected bus of
		// width 6 is 84 tall. It grows to span all connected objects plus 30.
		ht = Math.max(len * (maxSide + 1),
				Math.max(inrange[1], outrange[1]) - y + 30);
		abSize(new Dimension(abSize().width, ht));
		setBounds(new Rectangle(getX(), y, getWidth(), ht));
		connectOffset = new Point[s];
		// Each pin sits at its target's height relative to this bus, but at least 10 below the
		// previous pin. The first pin is never above y = 20. Targets at relative y 15, 18, 40 give
		// pins at 20, 30, 40.
		last = 10;
		for (int n = 0; n < max; n++) {
			ht = Math.max(last + 10, (objHt[n] - getY()));
			connectOffset[n] = new Point(0, ht);
			try {
				// The connection's view may be missing or a ground, so failures are ignored and
				// the offset is still kept.
				busDoc().getIdx(n).getView().reOffset(this, n, connectOffset[n]);
			} catch (Exception e) {
			}
			last = ht;
		}
		last = 10;
		for (int m = max; m < busDoc().getMaxconnect(); m++) {
			ht = Math.max(last + 10, (objHt[m] - getY()));
			connectOffset[m] = new Point(WIDTH, ht);
			try {
				busDoc().getIdx(m).getView().reOffset(this, m, connectOffset[m]);
			} catch (Exception e) {
			}
			last = ht;
		}
		try {
			// The arrow is drawn at the end the signals flow toward. TOP when the first input pin
			// lies below the last pin of the wider side, BOTTOM when the last input lies above it,
			// otherwise BOTH.
			arrowMode = connectOffset[0].y > connectOffset[maxSide - 1].y ? Arrow.TOP
				: connectOffset[max - 1].y < connectOffset[maxSide - 1].y ? Arrow.BOTTOM
						: Arrow.BOTH;
		} catch (NullPointerException ex) {
			arrowMode = Arrow.BOTH;
		}
		setPreferredSize(new Dimension(abSize().width, abSize().height + 10));
	}

	/**
	 * On init stage, this grabs the auto-offsets from the stuff connected to
	 * the bus's in and out pins
	 * 
	 * @param lo
	 *            low index
	 * @param hi
	 *            high index
	 * @return the min y and max bottom y of the connected objects
	 */
	private int[] hRange(int lo, int hi) {
		int val, npin, ans[], max;
		ConnectDoc cx;
		DLObject obj;

		ans = new int[2];
		max = busDoc().getBwIn();
		// The range starts at the bus's current top, so the returned minimum is never below
		// getY(). The maximum starts at 0.
		ans[0] = getY();
		ans[1] = 0;
		for (int i = lo; i < hi; i++) {
			try {
				cx = busDoc().getIdx(i);
				// Input pins look at the connection's source object and output pins at its
				// destination.
				obj = (i < max) ? cx.getSource().getView() : cx.getDest().getView();
				// Another bus is skipped, so its pin keeps objHt 0 and it does not widen the
				// range.
				if (!(obj instanceof DLBus)) {
					npin = (i < max) ? cx.getSPin() : cx.getDPin();
					objHt[i] = obj.getY();
					val = objHt[i];
					ans[0] = Math.min(ans[0], val);
					ans[1] = Math.max(ans[1], val + obj.getHeight());
					// objHt becomes the absolute y of the connected pin, while the range uses the
					// object's own top and bottom.
					objHt[i] += obj.getConnectOffset()[npin].y;
				}
			} catch (Exception e) {
				// target DLObject is a ground or attached to another bus
				objHt[i] = 0;
			}
		}
		return ans;
	}

	public void abs_mouseExited(MouseEvent e) {
		mousePin = -1;
	}

	public void abs_mouseMoved(MouseEvent e) {
		DLModel model = busDoc().getInModel();
		mousePin = -1;
		if (model == null)
			return;
		if (model.getCanvas() instanceof CanvasPanel) {
			CanvasPanel canvas = (CanvasPanel) model.getCanvas();
			// Pins are only highlighted while the canvas is in connect mode.
			if (canvas.connectFlag == 0)
				return;
			mousePin = choosePin(e);
			canvas.repaint();
		}
	}

	/**
	 * Pulls up a dialog asking about the bus mode and size.
	 */
	private void askAboutMode() {
		int ans;
		ModePanel mPanel;

		mPanel = new ModePanel(busDoc().getBwIn(), busDoc().getBwOut(), busDoc().getMode());
		ans = JOptionPane
				.showConfirmDialog(this, mPanel, "Configure Bus",
						JOptionPane.OK_CANCEL_OPTION);
		if (ans != JOptionPane.OK_OPTION)
			return;
		busDoc().reInit(mPanel.getMode(), mPanel.getIn(), mPanel.getOut());
	}

	/**
	 * Magic math. Offsets the arrows to match the size of the object
	 * 
	 * @return an translated bottom arrow
	 */
	int[][] darrow() {
		// The arrow is shifted down to the bottom edge. For a height of 60, trans is 50 and the y
		// values {0, 10, 0} become {50, 60, 50}.
		int trans = getHeight() - 10;
		return new int[][] {
				downArrow[0],
				{ downArrow[1][0] + trans, downArrow[1][1] + trans,
						downArrow[1][2] + trans } };
	}
	
	/**
	 * Mega draw function.
	 * 
	 * @param g
	 *            the graphics context
	 */
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Layout is recomputed on every paint so pins follow objects that were moved.
		cleanPin();
		// BGCOL is indexed by mode ordinal and needs one colour per mode.
		Color lineCol, fillCol = BGCOL[busDoc().getMode().ordinal()];
		Graphics2D g1 = (Graphics2D) g;
		lineCol = selectLine();
		String base = busDoc().getBase();
		int w, yx, m, n, z1 = 10, z2 = 20;
		Stroke holdStroke = g1.getStroke();
		Font holdFont = g1.getFont();
		selectFill(g, fillCol);
		g.fillRect(z1, 10, 10, getHeight() - 20);
		int downArr[][] = darrow();
		// TOP and BOTH share the up arrow, and BOTH falls through to also draw the down arrow.
		switch (arrowMode) {
			case TOP:
			case BOTH:
				g.fillPolygon(upArrow[0], upArrow[1], 3);
				if (arrowMode == Arrow.TOP)
					break;
			case BOTTOM:
				g.fillPolygon(downArr[0], downArr[1], 3);
				break;
		}
		g.setColor(Color.black);
		g.drawRect(z1, 10, 10, getHeight() - 20);
		switch (arrowMode) {
			case TOP:
			case BOTH:
				g.drawPolygon(upArrow[0], upArrow[1], 3);
				selectFill(g, fillCol);
				// Redrawing the rectangle's end in the fill colour removes the border line so the
				// arrow and the bar read as one shape.
				g.drawLine(z1, 10, z2, 10);
				g.setColor(Color.black);
				if (arrowMode == Arrow.TOP)
					break;
			case BOTTOM:
				g.drawPolygon(downArr[0], downArr[1], 3);
				selectFill(g, fillCol);
				g.drawLine(z1, getHeight() - 10, z2, getHeight() - 10);
				g.setColor(Color.black);
		}
		g.setColor(lineCol);
		// Draw text
		g.drawString(base, 35, 15);
		g.setColor(lineCol);
		FontMetrics fm = getFontMetrics(g.getFont());
		// Draw the width box with its slash
		if (busDoc().getMode() == DLBusDoc.Mode.ONE_TO_ONE
				&& busDoc().connects().size() == busDoc().getMaxconnect()) {
			yx = getHeight() / 2 + 10;
			selectFill(g, fillCol);
			g1.fillRect(5, yx - 20, 20, 30);
			g1.setColor(Color.black);
			g1.drawRect(5, yx - 20, 20, 30);
			g1.setStroke(SLASHSTROKE);
			g.drawLine(9, yx + 6, getWidth() - 9, yx - 3);
			g1.setStroke(holdStroke);
			String tmp = Integer.toString(busDoc().getBwIn());
			g.drawString(tmp, (getWidth() - fm.stringWidth(tmp)) / 2, yx - 7);
			g1.setStroke(holdStroke);
			g1.setFont(holdFont);
		}
		// Paint pins
		g.setFont(g.getFont().deriveFont(Font.ITALIC, 8f));
		fm = getFontMetrics(g.getFont());
		for (n = 0; n < busDoc().getBwIn(); n++) {
			w = connectOffset[n].y;
			hilitify(g1, n, lineCol);
			g.drawLine(0, w, z1, w);
			g.setColor(lineCol);
			g1.setStroke(holdStroke);
			g.drawString(Integer.toString(n), 0, w + 9);
		}
		for (m = busDoc().getBwIn(); m < busDoc().getMaxconnect(); m++) {
			w = connectOffset[m].y;
			g.setColor(m == mousePin ? Color.red : lineCol);
			g1.setStroke(m == mousePin ? DLObject.MULTISTROKE : holdStroke);
			hilitify(g1, m, lineCol);
			g.drawLine(z2, w, z2 + 10, w);
			g.setColor(lineCol);
			g1.setStroke(holdStroke);
			// In 1:1 mode output labels restart at 0 so they match their input. Other modes show
			// the raw pin index.
			String tmp = Integer.toString(busDoc().getMode() == DLBusDoc.Mode.ONE_TO_ONE ? m
					- busDoc().getBwIn()
					: m);
			g.drawString(tmp, getWidth() - fm.stringWidth(tmp), w + 9);
		}
	}

	public Dimension abSize() {
		return busDoc().getAbSize();
	}

	public Dimension abSize(Dimension newAbSize) {
		busDoc().setAbSize(newAbSize);
		return newAbSize;
	}

	/**
	 * Return a deep copy of this object. Like the super but adds fixes up any
	 * listeners..
	 * @return the new object
	 */
	public DLBus clone() {
		DLBus other = (DLBus) super.clone();
		//take care of mouse stuff
		for (MouseListener ml : other.getMouseListeners())
			other.removeMouseListener(ml);
		for (MouseMotionListener mml: other.getMouseMotionListeners())
			other.removeMouseMotionListener(mml);
		other.addNewMouseListeners();
		other.aInit();
		return other;
	}

	/**
	 * Handles the configure item and passes other commands to the super
	 * listener.
	 */
	protected class PopupActionListener extends DLObject.PopupActionListener {
		protected PopupActionListener() {
			super();
		}

		public void actionPerformed(ActionEvent e) {
			if (e.getActionCommand().equals(SIZE)) {
				askAboutMode();
				repaint();
			} else {
				super.actionPerformed(e);
			}
		}
	}

	/**
	 * Self contained config panel for the bus.
	 * 
	 */
	static class ModePanel extends JPanel implements ChangeListener,
			ActionListener {
		/**
		 * Generated serialized UID
		 */
		private static final long serialVersionUID = 1L;

		/**
		 * Sizes are limited to 1..99.
		 */
		private JSpinner inSpin = new JSpinner(new SpinnerNumberModel(1, 1, 99, 1)),
				outSpin = new JSpinner(new SpinnerNumberModel(1, 1, 99, 1));

		private JRadioButton OObut = new JRadioButton("=="), ANbut = new JRadioButton(
				"&&"), ORbut = new JRadioButton("||"), buts[] = { OObut, ANbut,
				ORbut };

		private DLBusDoc.Mode mode;

		private int in, out;

		/**
		 * Constructor. Stores the given sizes and mode and builds the panel.
		 */
		public ModePanel(int nin, int nout, DLBusDoc.Mode nmode) {
			in = nin;
			out = nout;
			mode = nmode;
			init();
		}

		/**
		 * Builds panel.
		 */
		public void init() {
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			ButtonGroup bg = new ButtonGroup();
			JPanel butPanel = new JPanel();
			butPanel.add(new JLabel("Function:"));
			butPanel.add(Box.createHorizontalStrut(10));
			for (int i = 0; i < buts.length; i++) {
				buts[i].addActionListener(this);
				bg.add(buts[i]);
				butPanel.add(buts[i]);
				butPanel.add(Box.createHorizontalStrut(10));
			}
			// buts is in the same order as DLBusDoc.Mode, so the ordinal selects the matching
			// button.
			buts[mode.ordinal()].setSelected(true);
			add(butPanel);
			JPanel spinPanel = new JPanel();
			inSpin.setValue(in);
			outSpin.setValue(out);
			inSpin.addChangeListener(this);
			outSpin.addChangeListener(this);
			spinPanel.add(new JLabel("Input Size"));
			spinPanel.add(inSpin);
			spinPanel.add(Box.createHorizontalStrut(20));
			spinPanel.add(new JLabel("Output Size"));
			spinPanel.add(outSpin);
			add(spinPanel);
		}

		/**
		 * Adjusts for symmetry if bus is symmetric.
		 * 
		 * @param arg0
		 *            the event
		 */
		public void stateChanged(ChangeEvent arg0) {
			in = (Integer) inSpin.getValue();
			out = (Integer) outSpin.getValue();
			if (mode.equals(DLBusDoc.Mode.ONE_TO_ONE)) {
				if (arg0.getSource() == inSpin) {
					// In 1:1 mode input and output sizes are kept equal. The setValue calls fire
					// stateChanged again, but the values already match, so it settles.
					out = in;
				} else {
					in = out;
				}
				inSpin.setValue(in);
				outSpin.setValue(out);
			}
		}

		/**
		 * Event for mode buttons changes the mode. Sets the min to the max to
		 * enforce symmetry.
		 * 
		 * @param arg0
		 */
		public void actionPerformed(ActionEvent arg0) {
			mode = (OObut.isSelected()) ? DLBusDoc.Mode.ONE_TO_ONE
					: ((ANbut.isSelected()) ? DLBusDoc.Mode.AND_IN : DLBusDoc.Mode.OR_IN);
			if (mode.equals(DLBusDoc.Mode.ONE_TO_ONE)) {
				in = (Integer) inSpin.getValue();
				out = (Integer) outSpin.getValue();
				// Switching to 1:1 makes both sizes the larger of the two, so no existing line is
				// dropped.
				out = in = Math.max(in, out);
				inSpin.setValue(in);
				outSpin.setValue(out);
			}
		}

		/**
		 * Return the set input size
		 */
		public int getIn() {
			return in;
		}

		/**
		 * Return the set mode
		 */
		public DLBusDoc.Mode getMode() {
			return mode;
		}

		/**
		 * Return the set output size
		 */
		public int getOut() {
			return out;
		}
	}

	public void setConnectOffset(Point[] connectOffset) {
		this.connectOffset = connectOffset;
	}
}
