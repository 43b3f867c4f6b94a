/*
 * Shows a bundler component on the canvas and lets the user edit it. Its state lives in a
 * DLBundlerDoc, reached through bundlerDoc(). Painting reads that document's pin lists, mode,
 * bitwidth and name. The popup items for width, mode and pattern each open a dialog, write the
 * result back through setBitwidth, setBMode or setMaps, and then repaint. The nested
 * BundlerPattern panel edits a pin map, an int array of group lengths in bit order where 1 is a
 * single bit and n > 1 is a run of n consecutive bits, by moving bits between a list of singles
 * and a list of ranges.
 */
package garvivo.view;

import garvivo.CanvasPanel;
import garvivo.DLFrame;
import garvivo.connect.BadConnectionException;
import garvivo.connect.util.PinPair;
import garvivo.document.DLBundlerDoc;
import garvivo.document.DLBundlerDoc.BMode;
import garvivo.document.pin.PseudoPin;
import garvivo.util.DLTools;
import garvivo.util.IncompatableException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;

/**
 * Bundler -- bundles bits into a bus or unbundles a bus into bits,
 * 		or acts as a bit multiplier, bit collector,
 * 		named source or named sink
 */

public class DLBundler extends DLAbstract {
	private static final long serialVersionUID = 1L;
	private static final int MINWID=30;
	private static final int MINHT=30;
	/**
	 * Width of each pin column on the left and right, and also the vertical step between pin rows;
	 * init adds it once more to the height.
	 */
	private static final int PINWIDTH=10;

	/**
	 * Action commands that link the popup items made in createPopup to the branches of
	 * PopupActionListener.
	 */
	private static final String WIDTH = "width";
	private static final String PATTERN = "pattern";
	private static final String BMODE = "bmode";

	static class BundlerPattern extends JPanel {
		private static final long serialVersionUID = 1L;

		/**
		 * One list entry covering the inclusive bit range lo..hi.
		 */
		private static class BundleElt implements Comparable<BundleElt> {
			int lo=0, hi=0;	// if lo == hi, single, else range

			public BundleElt(int lo) {
				hi = lo;
				this.lo = lo;
			}
			public BundleElt(int lo, int hi) {
				this.lo = lo;
				this.hi = hi;
			}

			public boolean isRange() {
				if (lo != hi) return true;
				return false;
			}

			@Override
			public String toString() {
				if (isRange()) return String.format(" %3d - %3d ", lo, hi);
				else return String.format(" %3d ", lo);
			}

			/**
			 * Orders by lo alone, so sorting puts entries in bit order; two entries with the same
			 * lo compare equal.
			 */
			@Override
			public int compareTo(BundleElt o) {
				return lo - o.lo;
			}

			public boolean spans(int x) {
				if (lo <= x && x <= hi) return true;
				else return false;
			}

			/**
			 * Inclusive count, so lo 4, hi 7 gives 4, and a single gives 1.
			 */
			public int length() { return hi-lo+1; }
		}

		int bitwidth=0;
		String title;
		/**
		 * The left list holds single bits and the right list holds ranges; together they make up
		 * the map that pinMap returns.
		 */
		JList lList = null;
		DefaultListModel<BundleElt> lListModel = new DefaultListModel<BundleElt>();
		JList rList = null;
		DefaultListModel<BundleElt> rListModel = new DefaultListModel<BundleElt>();
		JButton toRight = new JButton(">>>");
		JButton toLeft = new JButton("<<<");
		public BundlerPattern(int bitwidth, String title, int[] map) {
			this.bitwidth = bitwidth;
			this.title = title;
			init(map);
		}
		private void init(int[] map) {
			setLayout(new BorderLayout());
			JPanel mPanel = new JPanel();
			add(new JLabel(title),BorderLayout.NORTH);

			lmSetup(map);
			lList = new JList<BundleElt>(lListModel);
			lList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
			lList.setFixedCellWidth(50);
			JScrollPane scrollPane = new JScrollPane(lList);
		    scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		    mPanel.add(scrollPane);

		    toRight.addActionListener(bundleListener);
		    toLeft.addActionListener(bundleListener);
		    JPanel bPanel = new JPanel();
		    bPanel.setLayout(new GridLayout(2, 1, 5, 5));
		    bPanel.add(toRight);
		    bPanel.add(toLeft);
		    mPanel.add(Box.createHorizontalStrut(20));
		    mPanel.add(bPanel);
		    mPanel.add(Box.createHorizontalStrut(20));

		    rList = new JList<BundleElt>(rListModel);
		    rList.setFixedCellWidth(80);
			rList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
			scrollPane = new JScrollPane(rList);
		    scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		    mPanel.add(scrollPane);

		    add(mPanel, BorderLayout.CENTER);
		}
		/**
		 * With no map, every bit from 0 to bitwidth-1 starts as a single. Otherwise ctr walks the
		 * bits: map {1,3,1} gives single 0, range 1-3 and single 4.
		 */
		private void lmSetup(int[] map) {
			if (map == null) {
				for (int i = 0; i < bitwidth; i++) lListModel.addElement(new BundleElt(i));
				return;
			}
			Vector<BundleElt> lb = new Vector<BundleElt>();	// Entry in bundle is one pin
			Vector<BundleElt> rb = new Vector<BundleElt>();	// Entry in unbundle is a list of pins
			int ctr = 0;
			for (int x : map) {
				if (x == 1) lb.add(new BundleElt(ctr++));
				else {
					rb.add(new BundleElt(ctr, (ctr+x-1)));
					ctr = ctr + x;	// ctr now equals next position in map
				}
			}
			setData(lListModel, lb.toArray());
			setData(rListModel, rb.toArray());
		}

		/**
		 * The left list allows only one interval to be selected, so the new range runs from the
		 * first selected lo to the last selected lo. The singles it covers are removed only after
		 * merge has trimmed it against the ranges already present.
		 */
		final void leftToRight() {	// 1 to range
			Object[] selElts = this.lList.getSelectedValues();
			if (selElts == null || selElts.length == 0) {
				return;
			}
			// Example: singles 2 and 5 are selected while range 3-4 is already on the right. The
			// new range 2-5 is trimmed by merge to 2-2, so 2 moves right, and 5 stays left because
			// no merged range spans it.
			BundleElt[] elt1 = { new BundleElt(((BundleElt)selElts[0]).lo, ((BundleElt)selElts[selElts.length-1]).lo) };	// merged range
			BundleElt[] merged = merge(rListModel, elt1);	// old list is updated
			setData(rListModel, merged);	// update display of lr list
			for (Object belt : selElts) {	// remove the singles now covered by a range
				if (rangecheck(merged, ((BundleElt)belt).lo)) this.lListModel.removeElement(belt);
			}

			validate();
			this.repaint();
		}

		/**
		 * Each selected range is removed and expanded into one single per bit. Merging singles
		 * into the sorted left list trims nothing, because each single ends before the next one
		 * starts.
		 */
		final void rightToLeft() {	// Range to 1s
			Object[] selElts = this.rList.getSelectedValues();
			if (selElts == null || selElts.length == 0) {
				return;
			}
			for (Object belt : selElts) {
				this.rListModel.removeElement(belt);	// remove from unbundler list
				int lo = ((BundleElt)belt).lo;
				int hi = ((BundleElt)belt).hi;
				BundleElt[] elt1 = new BundleElt[hi-lo+1];	// merged range
				for (int k = lo; k <= hi; k++) {
					elt1[(k-lo)] = new BundleElt(k);
				}
				BundleElt[] merged = merge(this.lListModel, elt1);	// old list is updated
				setData(lListModel, merged);	// update display of lr list
			}

			validate();
			repaint();
		}

		/**
		 * Joins both lists and sorts them by lo, then emits each entry's length in bit order. Left
		 * {0,4} with right {1-3} gives {1,3,1}, the form that lmSetup reads back.
		 */
		private int[] pinMap() {
			Object[] oldElts = this.lListModel.toArray();
			Object[] newElts = this.rListModel.toArray();
			Vector<BundleElt> tmp = new Vector<BundleElt>();
			for (Object belt: oldElts) {
				tmp.add((BundleElt)belt);
			}
			for (Object belt: newElts) {
				tmp.add((BundleElt)belt);
			}
			BundleElt[] merged = tmp.toArray(new BundleElt[0]);
			// Sort merged, then build output array from counts
			Arrays.sort(merged);	// sort on lo pin
			int[] ans = new int[merged.length];
			int ctr=0;
			for (BundleElt elt : merged) {
				ans[ctr++]=elt.length();
			}
			return ans;
		}

		/**
		 * The elements are sorted by lo, then each hi is cut to one below the next lo so no bit
		 * belongs to two entries. Example: 2-5 and 3-4 sort to 2-5, 3-4, and 2-5 becomes 2-2. The
		 * BundleElt objects from the model are changed in place.
		 */
		private BundleElt[] merge(DefaultListModel<BundleElt> listModel, BundleElt[] elt1) {
			Object[] oldElts = listModel.toArray();
			Vector<BundleElt> tmp = new Vector<BundleElt>();
			for (Object belt: oldElts)	tmp.add((BundleElt)belt);
			tmp.addAll(Arrays.asList(elt1));
			BundleElt[] merged = tmp.toArray(new BundleElt[0]);
			// Sort merged, then insure ranges are non-overlapping
			Arrays.sort(merged);
			for (int i = 0; i < merged.length-1; i++) {
				BundleElt eltx = merged[i];
				BundleElt elty = merged[i+1];
				eltx.hi = Math.min(eltx.hi, elty.lo-1);
			}
			return merged;
		}

		/**
		 * True when any entry's inclusive lo..hi contains x.
		 */
		private boolean rangecheck(BundleElt[] elts, int x) {
			for (BundleElt elt : elts) {
				if (elt.spans(x)) return true;
			}
			return false;
		}

		/**
		 * Replaces the whole model content, so the display follows the sorted order of data.
		 */
		private void setData(DefaultListModel<BundleElt> model, Object[] data) {
			model.removeAllElements();
			for (Object x:data) {
				model.addElement((BundleElt)x);
			}
		}

		/**
		 * Only toRight and toLeft register this listener in init, so any source other than toRight
		 * means toLeft.
		 */
		ActionListener bundleListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource().equals(toRight)) {
					leftToRight();
				} else {
					rightToLeft();
				}
			}
		};
	}

	// Background colors, indexed by bundler mode
	private static final	Color[] BGCOLS = {new Color(255, 200, 100),
		new Color(200, 100, 255), new Color(100, 255, 200),
		new Color(200, 100, 200), new Color(100, 200, 200)};

	transient Point translation;

	public DLBundler(DLBundlerDoc doc) {
		super(doc);
		init();
	}

	/**
	 * The DLBundlerDoc constructor may throw BadConnectionException, and it passes straight to the
	 * caller.
	 */
	public DLBundler(String base, Integer seqNo) throws BadConnectionException {
		super(0);
		setDoc(new DLBundlerDoc(base, this, seqNo));
		init();
		}

	public DLBundler(int bitwidth, String in, String out, int seqNo, String mode, String nameSS) {
		super(seqNo);
		setDoc(new DLBundlerDoc(this, bitwidth, in, out, seqNo, mode, nameSS));
		init();
	}

	/**
	 * Order matters: the size is read from the document's abSize after computeMinSize runs, then
	 * PINWIDTH is added to the height. The final size also becomes the preferred size.
	 */
	public void init() {
		setLayout(null);
		setFont(getFont().deriveFont(Font.BOLD));
		abSize(new Dimension(MINWID,MINHT));
		setSize(this.abSize());
		computeMinSize();
		// adjust size for twin columns of indicators
		Dimension newSize = new Dimension(bundlerDoc().getAbSize().width,bundlerDoc().getAbSize().height+PINWIDTH);
		setSize(newSize);
		aInit();
		pinSetup();
		setPreferredSize(this.getSize());
	}

	/**
	 * A single click on a fat (bus) pin connects all of its pins at once;
	 * other clicks are handled by the superclass.
	 */

	@Override
	public void obj_mouseClicked(MouseEvent e) {
		// A single right-click only opens the context menu and goes no further.
		if (e.getClickCount() == 1 && DLTools.isButton3(e)) {
			showContextMenu(e);
			return;
		}	// End of popup menu handling
		// Only on a CanvasPanel, because the bundle is handed to the parent's connectCallback.
		if (e.getClickCount() == 1 && this.getParent() instanceof CanvasPanel) {
			this.mousePin = choosePin(e);
			int pinNo = posToPin(this.mousePin);
			PseudoPin pin = (PseudoPin)bundlerDoc().getPin(pinNo);
			if (pin == null) return;
 			if (pin.isFat()) {
				Vector<PinPair> bundle = new Vector<PinPair>();
				// getHiPin is one past the last bit, as the labels in paintComponent show with
				// hi-1. Lo 4 and hi 8 connect pins 4 to 7, labelled "4-7".
				for (int i = pin.getLoPin(); i < pin.getHiPin(); i++) {
					bundle.add(new PinPair(this, i));
				}
				((CanvasPanel)this.getParent()).connectCallback(bundle);
				return;
			}
		}
		// Double clicks, clicks off a canvas and clicks on thin pins all go to the superclass.
		super.obj_mouseClicked(e);	// Call super if not a fat pin
	}

	/*
	 * Draw the body between the pin columns, with pins on the left and the right.
	 */
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g1 = (Graphics2D)g;
		Color holdColor = selectLine();
		Stroke holdStroke = g1.getStroke();
		// One background colour per mode, picked by the BMode ordinal; newMode offers five modes
		// and BGCOLS holds five colours.
		selectFill(g, BGCOLS[bundlerDoc().getBMode().ordinal()]);

		int z1 = PINWIDTH;
		int z2 = getWidth()-PINWIDTH;
		int w=PINWIDTH;
		// The body fills the space between the pin columns and leaves PINWIDTH+1 pixels at the
		// bottom for the name.
		g.fillRect(z1, 0, (z2-z1), getHeight()-(PINWIDTH+1));
		g.setColor(Color.black);

		g.drawRect(z1, 0, (z2-z1), getHeight()-(PINWIDTH+1));
		g.drawRect((z1+2), 2, (z2-z1)-4, getHeight()-(PINWIDTH+1)-4);

		g.setColor(holdColor);
		g.setColor(holdColor);

		int pinNo,outNo,strY;

		g.setFont(this.getFont().deriveFont(Font.ITALIC, 8.0f));
		FontMetrics fm = this.getFontMetrics(g.getFont());
		String tmp;

		// Input pin n sits at y = PINWIDTH*(n+1) on the left; for n = 0 the stub is at y 10 and
		// the label baseline at 19. A label is drawn only when n is at or beyond getMaxconnect or
		// the pin has no connection.
		for (int n=0;n<bundlerDoc().getInPinList().size();n++) {
			PseudoPin pin = (PseudoPin) bundlerDoc().getInPinList().get(n);
			if (pin == null) continue;
			pinNo = pin.getPinNo();
			hilitify(g1,n,Color.black);
			strY = w+PINWIDTH-1;
			g.drawLine(0,w,  z1,w);
			if (n >= bundlerDoc().getMaxconnect() || bundlerDoc().getConnect(pinNo) == null) {
				// A fat pin shows its inclusive range lo..hi-1; a thin pin shows its pin number.
				tmp = pin.isFat() ? (Integer.toString(pin.getLoPin()) + "-" + Integer.toString(pin.getHiPin()-1)) : Integer.toString(pinNo);
				g.drawString(tmp, 0, strY);
			}
			w+=PINWIDTH;
		}

		g1.setStroke(holdStroke);
		w=PINWIDTH;
		BMode bmode = bundlerDoc().getBMode();
		int bitwidth = bundlerDoc().getBitwidth();

		// n counts on from the number of input pins, and that same n goes to hilitify and the
		// getMaxconnect test, while w restarts at PINWIDTH so the outputs line up with the inputs.
		for (int n=bundlerDoc().getInPinList().size(); n<bundlerDoc().getInPinList().size()+bundlerDoc().getOutPinList().size(); n++) {
			PseudoPin pin = (PseudoPin) bundlerDoc().getOutPinList().get(n);
			if (pin == null) continue;
			pinNo = pin.getPinNo();
			hilitify(g1,n,Color.black);
			strY = w+PINWIDTH-1;
			g.drawLine(z2,w,  this.getWidth(),w);
			// Output pin numbers follow the input pins, so the offset depends on how many inputs
			// the mode has. In bundler and bit collector mode the offset is bitwidth. Named source
			// uses 0, and every other mode uses 1, so the labels start from 0.
			outNo = (bmode == BMode.BUNDLER || bmode == BMode.BIT_COLLECTOR) ? bitwidth
					: ((bmode == BMode.NAMED_SOURCE) ? 0 : 1);
			if (n >= bundlerDoc().getMaxconnect() || bundlerDoc().getConnect(pinNo) == null) {
				// Bundler with bitwidth 8: output pin 8 is labelled 0, and a fat pin with lo 8 and
				// hi 12 is labelled "0-3".
				tmp = pin.isFat() ? (Integer.toString(pin.getLoPin()-outNo) + "-" + Integer.toString(pin.getHiPin()-1-outNo)) : Integer.toString(pinNo-outNo);
				// Right-aligned with a one-pixel margin, using the 8-point metrics measured above.
				g.drawString(tmp, this.getWidth()-fm.stringWidth(tmp)-1, strY);
			}
			w+=PINWIDTH;
		}

		// The name is drawn in the bottom strip, on the left for a named source and on the right
		// for every other mode.
		String name = bundlerDoc().getNameSSReg();

		g.setFont(this.getFont().deriveFont(Font.ITALIC, 10.0f));
		// The metrics are measured again because stringWidth must use the 10-point font.
		fm = this.getFontMetrics(g.getFont());

		if (name.length() > 0) {
			if (bmode == BMode.NAMED_SOURCE) {
				g.drawString(name, 0, this.getHeight()-2);
			} else {
				g.drawString(name, this.getWidth()-fm.stringWidth(name)-1, this.getHeight()-2);
			}
		}
	}

	/**
	 * Each constructor gives the superclass or setDoc a DLBundlerDoc, so this cast holds for
	 * objects built here.
	 */
	public DLBundlerDoc bundlerDoc() { return (DLBundlerDoc)objDoc; }

	@Override
	public DLBundler clone() {
        return (DLBundler)super.clone();
    }

	/**
	 * An empty override, so mouse exits and moves do nothing for a bundler.
	 */
	@Override
	public void abs_mouseExited(MouseEvent e) {
		return;
	}
	@Override
	public void abs_mouseMoved(MouseEvent e) {
		return;
	}

	@Override
	protected void createPopup() {
		super.createPopup();
		JMenuItem item;
		item = new JMenuItem("  Set Bit Width ..."); //$NON-NLS-1$
		item.addActionListener(new PopupActionListener());
		item.setActionCommand(WIDTH);
		contextMenu.add(item);
		item = new JMenuItem("  Set Mode ..."); //$NON-NLS-1$
		item.addActionListener(new PopupActionListener());
		item.setActionCommand(BMODE);
		contextMenu.add(item);
		item = new JMenuItem("  Set Bundle/Unbundle Pattern ..."); //$NON-NLS-1$
		item.addActionListener(new PopupActionListener());
		item.setActionCommand(PATTERN);
		contextMenu.add(item);
	}

	/*
	 * Handle the actions for the popup menu.
	 */
	protected class PopupActionListener extends DLObject.PopupActionListener {
		protected PopupActionListener() {
			super();
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Each handled command repaints and returns; any other command goes to the superclass
			// listener.
			if (e.getActionCommand().equals(WIDTH)) {
				newWidth();
				DLBundler.this.repaint();
				return;
			}
			if (e.getActionCommand().equals(BMODE)) {
				newMode();
				DLBundler.this.repaint();
				return;
			}
			if (e.getActionCommand().equals(PATTERN)) {
				newPattern();
				DLBundler.this.repaint();
				return;
			}
			super.actionPerformed(e);
		}
	}

	/**
	 * The input box is prefilled with the current width; a null answer means the user cancelled.
	 */
	private void newWidth() {
		String ans;
		if ((ans = JOptionPane.showInputDialog(this, "Enter New Bitwidth",
				bundlerDoc().getBitwidth())) == null)	// default value
			return;

		try {
			int bitwidth = Integer.parseInt(ans);
			bundlerDoc().setBitwidth(bitwidth);
		}
		catch (NumberFormatException ex) {
			JOptionPane.showMessageDialog(DLFrame.frame,
					"Non-numerical Value", "Number Error",
					JOptionPane.ERROR_MESSAGE);
		}
		catch (IncompatableException e) {
			JOptionPane.showMessageDialog(DLFrame.frame,
					"Named Source/Sink: Incompatable Bitwidth",
					"Named Source/Sink Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	private void newMode() {
		// Button order must match the BMode ordinals, because the index both preselects the
		// current mode and maps back through BMode.values()[i].
		final JRadioButton[] buts = { new JRadioButton("Bundler"),
				new JRadioButton("Bit Multiplier"), new JRadioButton("Bit Collector"),
				new JRadioButton("Named Source"), new JRadioButton("Named Sink") };
		ButtonGroup bg = new ButtonGroup();
		buts[bundlerDoc().getBMode().ordinal()].setSelected(true);	// default
		JPanel modePanel = new JPanel();
		modePanel.setLayout(new BoxLayout(modePanel, BoxLayout.Y_AXIS));
		modePanel.add(buts[0]);
		modePanel.add(buts[1]);
		modePanel.add(buts[2]);
		modePanel.add(Box.createVerticalStrut(10));
		modePanel.add(buts[3]);
		modePanel.add(buts[4]);
		final JLabel nameLabel = new JLabel("Name:  ");
		final JTextField nameField = new JTextField(20);
		// Buttons 3 and 4 are the named modes, so the name field is enabled only when one of them
		// is selected.
		boolean isName = buts[3].isSelected() || buts[4].isSelected();
		nameLabel.setEnabled(isName);
		nameField.setEnabled(isName);

		if (isName) nameField.setText(bundlerDoc().getNameSSReg());
		JPanel namePanel = new JPanel();
		namePanel.add(nameLabel);
		namePanel.add(nameField);
		modePanel.add(Box.createVerticalStrut(3));
		modePanel.add(namePanel);
		ActionListener modeListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean isName = buts[3].isSelected() || buts[4].isSelected();
				nameLabel.setEnabled(isName);
				nameField.setEnabled(isName);
			}
		};
		for (JRadioButton but : buts) {
			but.addActionListener(modeListener);
			bg.add(but);
		}

		// After an error, continue moves on to the next button. Only one button is selected, so
		// the inner loop ends and the dialog shows again with the user's entries kept.
		for (;;) {
			BMode newBMode = null;
			String newName = null;
			// Only OK goes on. Cancel, and closing the dialog (CLOSED_OPTION), change nothing.
			if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(DLFrame.frame, modePanel, "Set Mode",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE))
			{
				return;	// cancelled
			}
			for (int i = 0; i < buts.length; i++) {
				JRadioButton but = buts[i];
				if (but.isSelected()) {	// valid for one mode
					newBMode = BMode.values()[i];
					newName = nameField.getText();
					if (DLBundlerDoc.isSS(newBMode) && newName.length() == 0) {
						JOptionPane.showMessageDialog(DLFrame.frame,
								"Named Source/Sink: Empty Name",
								"Named Source/Sink Error",
								JOptionPane.ERROR_MESSAGE);
						continue;
					}
					// With the same mode, and for a named mode the same name too, the method
					// returns without calling setBMode.
					if (newBMode == bundlerDoc().getBMode()) {	// if no change made, then just get out
						if (!DLBundlerDoc.isSS(newBMode)) { return; }
						if (newName.equals(bundlerDoc().getNameSSReg())) { return; }
					}
					try {
						// The field text is passed for every mode, including the modes without a
						// name.
						bundlerDoc().setBMode(newBMode, newName);
					} catch (IncompatableException e) {
						JOptionPane.showMessageDialog(DLFrame.frame,
								"Named Source/Sink: Source and Sink are Incompatable",
								"Named Source/Sink Error",
								JOptionPane.ERROR_MESSAGE);
						e.printStackTrace();
						continue;
					}
					return;
				}
			}
		}
	}

	/**
	 * Bundler needs two rows, one for input and one for output; every other mode has one side. The
	 * input panel exists for bundler, bit collector and named sink, and the output panel for
	 * bundler, bit multiplier and named source. Each panel starts from the document's current map.
	 */
	private void newPattern() {
		JPanel bp = new JPanel();
		bp.setLayout(new GridLayout(
				(bundlerDoc().getBMode() == BMode.BUNDLER) ? 2 : 1, 1, 5, 10));
		BundlerPattern bpi = null;
		BundlerPattern bpo = null;

		BMode bmode = bundlerDoc().getBMode();
		if (bmode == BMode.BUNDLER || bmode == BMode.BIT_COLLECTOR || bmode == BMode.NAMED_SINK) {
			bpi = new BundlerPattern(bundlerDoc().getBitwidth(), "Input",
					bundlerDoc().getInMap());
			bp.add(bpi);
		}

		if (bmode == BMode.BUNDLER || bmode == BMode.BIT_MULTIPLIER ||
				bmode == BMode.NAMED_SOURCE)
		{
			bpo = new BundlerPattern(bundlerDoc().getBitwidth(), "Output",
					bundlerDoc().getOutMap());
			bp.add(bpo);
		}

		if (JOptionPane.OK_OPTION != JOptionPane.showConfirmDialog(DLFrame.frame, bp,
				"Set Bundle/Unbundle Pattern",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE))
		{
			return;	// cancelled
		}

		// These conditions repeat those that built bpi and bpo, so neither is null when read; a
		// side without a panel passes null to setMaps.
		int[] iMap = (bmode == BMode.BUNDLER || bmode == BMode.BIT_COLLECTOR || bmode == BMode.NAMED_SINK)
				? bpi.pinMap() : null;
		int[] oMap = (bmode == BMode.BUNDLER || bmode == BMode.BIT_MULTIPLIER ||
				bmode == BMode.NAMED_SOURCE) ? bpo.pinMap()	: null;
		bundlerDoc().setMaps(iMap, oMap);
	}
}
