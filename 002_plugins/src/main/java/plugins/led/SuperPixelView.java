/*
 * Displays one RGB colour in a panel inside a 30/29-pixel side border. SuperPixel computes the
 * components and calls setColor. panelSetup creates the panel, so it must run before setColor or
 * resetColor.
 */
package plugins.led;

import garvivo.document.DLPlugIn;
import garvivo.view.util.UserPluginView;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class SuperPixelView extends UserPluginView {

	private static final long serialVersionUID = 1L;
	private static final int WD = 90;
	private static final int HT = 10;
	private static final Color START = Color.black;

	private JPanel cPanel;

	public SuperPixelView() {
	}

	public SuperPixelView(DLPlugIn theDoc) {
		super(theDoc);
	}

	 public void setup() {
		setPolygon(null);
		setWD(WD);
		setHT(HT);
		setNoName(true);
	}

	/**
	 * Returns the panel to black, the same colour panelSetup starts with.
	 */
	public void resetColor() {
		cPanel.setBackground(START);
		repaint();
	}

	/**
	 * Only the upper bound is clamped here. Color rejects components outside 0–255 with
	 * IllegalArgumentException, so callers must keep values non-negative, as SuperPixel does.
	 */
	public void setColor(int r, int g, int b) {
		r=Math.min(r,255);
		g=Math.min(g,255);
		b=Math.min(b,255);
		cPanel.setBackground(new Color(r,g,b));
		repaint();
	}

	public void panelSetup() {
		removeAll();
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(0, 30, 0, 29));
		cPanel = new JPanel();
		cPanel.setBackground(START);
		add(cPanel, BorderLayout.CENTER);
		validate();
		repaint();
	}
}
