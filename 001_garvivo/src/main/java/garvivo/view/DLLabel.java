/*
 * Displays a line of text that is stored in a DLLabelDoc, with font size, style and colour kept in
 * this view. The component is resized to fit its text whenever any of these change. A popup item
 * opens a dialog, built in initialize, that edits all four. Style and colour are held as indexes
 * into the styles and colors arrays, whose order matches the combo-box items. The dialog widgets
 * are transient, and readObject rebuilds them after deserialization.
 */
package garvivo.view;

import garvivo.CanvasPanel;
import garvivo.document.DLLabelDoc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.plaf.BorderUIResource;

/**
 * Note: use DLLabelDoc to get Label specific document features
 */
public class DLLabel extends DLObject implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	private static final String LABL = "labelParam";

	/**
	 * Indexes into colors and styles; they also preselect the combo boxes, so they must stay in
	 * range of both.
	 */
	int colorNo = 0, styleNo = 0;
	public Font labFont;
	/**
	 * Dialog widgets, not serialized and recreated by initialize.
	 */
	transient JPanel inputPanel;
	transient JTextField textInputs[];
	transient Component strut;
	transient Box p1, p2;
	transient JComboBox styleBox, colorBox;

	/**
	 * Order must match styleBox's "Plain", "Italic", "Bold" items, since the selected index is
	 * used directly.
	 */
	static final int[] styles = { Font.PLAIN, Font.ITALIC, Font.BOLD };
	static final Color[] colors = { Color.black, Color.blue, Color.cyan, Color.darkGray, Color.gray, Color.green,
			Color.lightGray, Color.magenta, Color.orange, Color.pink, Color.red, Color.yellow };

	public DLLabel() {
		this(-1, "");
	}

	public DLLabel(DLLabelDoc doc) {
		super(doc);
		init();
	}

	public DLLabel(int seqNo) {
		this(seqNo, "");
	}

	public DLLabel(int seqNo, String txt) {
		super(seqNo);
		setDoc(new DLLabelDoc(this, seqNo));
		// The text goes straight into the document rather than through setText, because labFont is
		// not yet set and fixsize would need it; init sizes the component afterwards.
		labelDoc().setText(txt);
		init();
	}

	public void init() {
		initView();

		myColor = Color.black;
		// The label font starts as the component's current font.
		labFont = getFont();
		triggerDisable();
		initialize();
	}

	public DLLabel(String txt) {
		this(-1, txt);
	}

	protected DLLabelDoc labelDoc() {
		return (DLLabelDoc) objDoc;
	}

	public void initialize() {
		setFont(labFont);
		fixsize();

		inputPanel = new JPanel();
		textInputs = new JTextField[2];
		colorBox = new JComboBox<String>(
				new String[] { "black", "blue", "cyan", "dark gray", "gray", "green", "light gray", "magenta", "orange",
						"pink", "red", "yellow" });
		styleBox = new JComboBox<String>(new String[] { "Plain", "Italic", "Bold" });

		styleBox.setEditable(false);

		// textInputs[0] holds the label text and textInputs[1] the font size.
		for (int i = 0; i < 2; i++) {
			textInputs[i] = new JTextField();
			textInputs[i].setBorder(BorderUIResource.getLoweredBevelBorderUIResource());
		}

		inputPanel.setLayout(new FlowLayout());

		p1 = Box.createVerticalBox();
		p2 = Box.createVerticalBox();

		p1.add(new JLabel("Enter Label Text:"));
		p1.add(Box.createVerticalStrut(6));
		p1.add(new JLabel("Enter Font Size:"));
		p1.add(Box.createVerticalStrut(6));
		p1.add(new JLabel("Enter Font Style:"));
		p1.add(Box.createVerticalStrut(6));
		p1.add(new JLabel("Enter Font Color:"));

		p2.add(textInputs[0]);
		p2.add(Box.createVerticalStrut(2));
		p2.add(textInputs[1]);
		p2.add(Box.createVerticalStrut(2));
		p2.add(styleBox);
		p2.add(Box.createVerticalStrut(2));
		p2.add(colorBox);

		inputPanel.add(p1);
		inputPanel.add(p2);
	}

	/**
	 * defaultReadObject restores the non-transient fields, then initialize rebuilds the dialog
	 * widgets and resizes to the restored text.
	 */
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		initialize();
	}

	public void paintComponent(Graphics g) {
		if (selected) {
			g.setColor(myColor);
			g.fillRect(0, 0, getWidth(), getHeight());
			// Inverts each channel so the text stays visible on the filled background; black
			// (0,0,0) gives white text.
			Color opp = new Color(255 - myColor.getRed(), 255 - myColor.getGreen(), 255 - myColor.getBlue());
			g.setColor(opp);
		} else {
			g.setColor(myColor);
		}
		// The baseline sits 5 px above the descent, which is the bottom half of the 10 px padding
		// that fixsize adds.
		g.drawString(labelDoc().getText(), 5, getHeight() - getFontMetrics(labFont).getDescent() - 5);
	}

	protected void createPopup() {
		super.createPopup();
		ActionListener al = new PopupActionListener();

		JMenuItem paramItem = new JMenuItem("  Set Label Parameters...");
		paramItem.addActionListener(al);
		paramItem.setActionCommand(LABL);
		contextMenu.add(paramItem);
	}

	protected class PopupActionListener extends DLObject.PopupActionListener {
		protected PopupActionListener() {
			super();
		}

		public void actionPerformed(ActionEvent e) {
			if (e.getActionCommand().equals(LABL))
				getLabelParams();
			else
				super.actionPerformed(e);
		}
	}

	protected void getLabelParams() {
		int newSize;

		// Changes are applied only for OK; Cancel or closing the dialog leaves everything as it
		// was.
		if (getLabelInput() == JOptionPane.OK_OPTION) { // ok
			setText(textInputs[0].getText());

			// The current size is kept when the size field is not an integer.
			newSize = labFont.getSize();
			try {
				newSize = Integer.parseInt(textInputs[1].getText());
			} catch (NumberFormatException e) {
			}

			styleNo = styleBox.getSelectedIndex();
			labFont = labFont.deriveFont(styles[styleNo], newSize);
			setFont(labFont);

			colorNo = colorBox.getSelectedIndex();
			/* change colors */
			myColor = colors[colorNo];

			fixsize();

			((CanvasPanel) getParent()).repaint();
		}

		// The strut added in getLabelInput is removed whatever the result, so repeated dialogs
		// don't stack struts.
		p2.remove(strut);
	}

	public String getType() {
		return "Label";
	}

	public int getFontSize() {
		return (labFont.getSize());
	}

	public void setFontSize(int n) {
		// The float cast selects the size overload of deriveFont; an int argument would set the
		// style instead.
		labFont = labFont.deriveFont((float) (n));
		setFont(labFont);
		fixsize();
	}

	public int getStyle() {
		return (styleNo);
	}

	public void setStyle(int n) {
		styleNo = n;
		labFont = labFont.deriveFont(styles[styleNo]);
		setFont(labFont);
		fixsize();
	}

	public int getColor() {
		return (colorNo);
	}

	public void setColor(int n) {
		colorNo = n;
		myColor = colors[colorNo];
		fixsize();
	}

	public void setText(String text) {
		labelDoc().setText(text);
		fixsize();
	}

	void fixsize() {
		// With null text the size is left unchanged.
		if (getText() == null)
			return;

		int nameWidth = getFontMetrics(labFont).stringWidth(getText());
		int nameHeight = getFontMetrics(labFont).getHeight();

		// Adds 10 px to each dimension; text 40 px wide with a font height of 15 gives a 50 by 25
		// component.
		setSize(new Dimension(nameWidth + 10, nameHeight + 10));
		invalidate();
	}

	public int getLabelInput() {
		int labWidth;

		textInputs[1].setText(Integer.toString(labFont.getSize()));
		textInputs[0].setText(getText());
		labWidth = getFontMetrics(textInputs[0].getFont()).stringWidth(getText());
		// Widens the dialog to fit the current text: 30 px of text gives max(80, 100) = 100, and
		// 80 px gives 130.
		strut = Box.createHorizontalStrut(Math.max(labWidth + 50, 100));
		p2.add(strut);
		inputPanel.revalidate();

		styleBox.setSelectedIndex(styleNo);
		colorBox.setSelectedIndex(colorNo);

		// The dialog is owned by the parent CanvasPanel's frame, and the returned option tells
		// getLabelParams whether to apply the inputs.
		return JOptionPane.showOptionDialog(((CanvasPanel) getParent()).myFrame, inputPanel, "Change Label Parameters",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, null, null);
	}

	public String getText() {
		return labelDoc().getText();
	}

	public DLLabel clone() {
		return (DLLabel) super.clone();
	}
	
    /**
     * Left empty, so a label offers no trigger choice.
     */
    public void triggerSetup() {}

}
