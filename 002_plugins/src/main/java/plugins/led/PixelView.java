/*
 * Shows a single colour panel inside a 30/29-pixel side border. Pixel calls setColor with a
 * three-bit index into an eight-colour table. panelSetup creates the panel and must run before
 * setColor or resetColor.
 */
package plugins.led;

import garvivo.document.DLPlugIn;
import garvivo.view.util.UserPluginView;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class PixelView extends UserPluginView {

	private static final long serialVersionUID = 1L;
	private static final int WD = 90;
	private static final int HT = 10;
	private static final int START = 0;

	/**
	 * Index order matches the input value, so 4 shows blue and 7 shows white.
	 */
	private static Color colors[] = {Color.black, Color.red, Color.green, 
									 Color.yellow, Color.blue, Color.magenta,
									 Color.cyan, Color.white};
	private JPanel cPanel;

	public PixelView() {
	}

	public PixelView(DLPlugIn theDoc) {
		super(theDoc);
	}

	 public void setup() {
		setPolygon(null);
		setWD(WD);
		setHT(HT);
		setNoName(true);
	}

	public void resetColor() {
		setColor(START);
	}

	/**
	 * Indices outside 0–7 fall back to black rather than overrunning the array.
	 */
	public void setColor(int idx) {
		if ((idx < 0) || (idx > 7))
			idx = START;
		cPanel.setBackground(colors[idx]);
		repaint();
	}
	public void panelSetup() {
		removeAll();
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(0, 30, 0, 29));
		cPanel = new JPanel();
		cPanel.setBackground(colors[START]);
		add(cPanel, BorderLayout.CENTER);
		validate();
		repaint();
	}
}
