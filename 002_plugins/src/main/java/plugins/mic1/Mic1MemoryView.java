/*
 * Hosts the memory display and the MMIO panel that Mic1Memory owns. panelSetup fetches both from
 * the document, so it must run after Mic1Memory.panelSetup has created them, which that method
 * arranges by calling this one last.
 */
package plugins.mic1;

import garvivo.document.DLPlugIn;
import garvivo.view.util.UserPluginView;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class Mic1MemoryView extends UserPluginView {
	private static final long serialVersionUID = 1L;
	private static final Color BG = Color.cyan;
	public static final int WID = 440;
	public static final int HTT = 410;
	

	public Mic1MemoryView() {
		super();
	}
	
	public Mic1MemoryView(DLPlugIn p) {
		super(p);
	}
	
	public void setup() {
		setWD(WID);
		setHT(HTT);
		setBGCOL(BG);
		setNoName(true);
	}

	public void panelSetup() {
		removeAll();
		JPanel display = ((Mic1Memory) this.getDoc()).getDisplay();
		// MMIO is assigned to a JPanel, so it is a panel subtype.
		JPanel mmio    = ((Mic1Memory) this.getDoc()).getMmio();
		setBorder(BorderFactory.createEmptyBorder(5, 30, 5, 30));
		// The display fills y 10-300 and MMIO y 300-400, which stacks both inside the 410-pixel
		// height.
		display.setBounds(40, 10, 360, 290);
		mmio.setBounds(40, 300, 360, 100);
		add(display);
		add(mmio);
	}
}
