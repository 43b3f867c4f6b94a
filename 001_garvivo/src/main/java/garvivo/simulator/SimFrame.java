/*
 * Builds the simulator window for the model shown in the given editor frame. Pins with sex INNIE
 * become inputs and every other pin becomes an output, and each pin gets a SimPanel trace stacked
 * in the input or output half of a vertical split, beside a ControlPanel. Each build creates a
 * SimEngine whose "ctr" and "reset" property changes go to every trace, the control panel, this
 * window and the editor frame. The constructor runs setTopModel, which creates the engine and
 * panel arrays the other methods rely on.
 */
package garvivo.simulator;

import garvivo.DLFrame;
import garvivo.DLModel;
import garvivo.document.DLObjDoc;
import garvivo.document.DLSwitchDoc;
import garvivo.document.pin.DLPinDoc;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

public class SimFrame extends JFrame implements PropertyChangeListener {
	private static final long serialVersionUID = 1L;
	/**
	 * The window is the trace width plus 230 pixels: 400 + 230 = 630.
	 */
	private static final int WID = SimPanel.WID + 230;
	private static final int HT = 560;

	private DLFrame frame = null;
	private DLModel topModel = null;
	private Vector<DLPinDoc> inPins;
	private Vector<DLPinDoc> outPins;
	private SimPanel[] inPanels;
	private SimPanel[] outPanels;
	private SimEngine simEngine;
	private ControlPanel controlPanel;

	public SimFrame(DLFrame frame) {
		this.frame = frame;
		enableEvents(WindowEvent.WINDOW_EVENT_MASK);
		setSize(new Dimension(WID, HT));
		setTitle(frame.getTitle());
		// use current window to find what we simulate
		setTopModel(frame.currentModel());
	}

	@Override
	protected void processWindowEvent(WindowEvent e) {
		if (e.getID() != WindowEvent.WINDOW_CLOSING) {
			super.processWindowEvent(e);
			return;
		}
		// On closing, the engine is stopped and unhooked from the editor frame before the frame is
		// told the simulator is closing. simEngine is non-null here because the constructor always
		// reaches init.
		stop();
		// remove the link to frame
		simEngine.removePropertyChangeListener(frame);
		frame.closeSimulator();
		super.processWindowEvent(e);
	}

	private void init() {
		// Removing the previous content lets a later setTopModel call rebuild the window from
		// empty.
		getContentPane().removeAll();
		final JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		getContentPane().add(mainPanel, BorderLayout.CENTER);
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 10));
		// The control panel must exist before the pin loop, because clocked switches call
		// setClockPanel, which forwards to it.
		controlPanel = new ControlPanel(this);
		mainPanel.add(controlPanel, BorderLayout.WEST);
		simEngine = new SimEngine(this);
		controlPanel.setSimEngine(simEngine);
		simEngine.addPropertyChangeListener(frame);

		final JPanel inPanel = new JPanel();
		inPanel.setPreferredSize(new Dimension(500, 200));
		final JPanel outPanel = new JPanel();
		outPanel.setPreferredSize(new Dimension(500, 200));
		inPanel.setLayout(new BorderLayout());
		outPanel.setLayout(new BorderLayout());
		inPanel.add(new JLabel("Input"), BorderLayout.NORTH);
		outPanel.add(new JLabel("Output"), BorderLayout.NORTH);
		final JPanel inPanel1 = new JPanel();
		final JPanel outPanel1 = new JPanel();
		inPanel1.setLayout(new BoxLayout(inPanel1, BoxLayout.Y_AXIS));
		outPanel1.setLayout(new BoxLayout(outPanel1, BoxLayout.Y_AXIS));

		inPanels = new SimPanel[inPins.size()];
		int ctr = 0;
		for (final DLPinDoc pin : inPins) {
			final SimPanel sPanel = new SimPanel(pin, this);
			// A switch with a positive stored clock period restores that clock on the control
			// panel, under the same index as its trace.
			if (pin instanceof DLSwitchDoc) {
				final int period = ((DLSwitchDoc) pin).getClockPeriod();
				if (period > 0) {
					setClockPanel(ctr, period);
				}
			}
			simEngine.addPropertyChangeListener(sPanel);
			inPanel1.add(sPanel);
			inPanels[ctr++] = sPanel;
		}
		ctr = 0;
		outPanels = new SimPanel[outPins.size()];
		for (final DLPinDoc pin : outPins) {
			final SimPanel sPanel = new SimPanel(pin, this);
			simEngine.addPropertyChangeListener(sPanel);
			outPanel1.add(sPanel);
			outPanels[ctr++] = sPanel;
		}
		// Putting each column in the NORTH of a BorderLayout keeps the traces at their preferred
		// height instead of stretching them to fill the scroll pane.
		final JPanel ip1 = new JPanel();
		ip1.setLayout(new BorderLayout());
		ip1.add(inPanel1, BorderLayout.NORTH);
		final JPanel op1 = new JPanel();
		op1.setLayout(new BorderLayout());
		op1.add(outPanel1, BorderLayout.NORTH);
		inPanel.add(new JScrollPane(ip1), BorderLayout.CENTER);
		outPanel.add(new JScrollPane(op1), BorderLayout.CENTER);
		final JSplitPane cPanel = new JSplitPane(JSplitPane.VERTICAL_SPLIT, inPanel, outPanel);
		mainPanel.add(cPanel, BorderLayout.CENTER);
		simEngine.addPropertyChangeListener(controlPanel);
		// This window listens so it can repaint itself and the editor frame on each tick or reset.
		simEngine.addPropertyChangeListener(this);
		validate();
	}

	public DLModel getTopModel() {
		return topModel;
	}

	/**
	 * Any running engine is stopped before the pin lists are replaced. NEUTER pins land in the
	 * output list together with OUTIE pins.
	 */
	public void setTopModel(DLModel topModel) {
		if (simEngine != null)
			simEngine.stop();
		this.topModel = topModel;
		inPins = new Vector<DLPinDoc>();
		outPins = new Vector<DLPinDoc>();
		for (final DLPinDoc pin : topModel.getPinList().values()) {
			if (pin.getSex().equals(DLObjDoc.Sex.INNIE))
				inPins.add(pin);
			else
				outPins.add(pin);
		}
		init();
	}

	public void setClockPanel(final int id, final int period) {
		controlPanel.setClockPanel(id, period);
	}

	public SimPanel[] getInPanels() {
		return inPanels;
	}

	public SimPanel[] getOutPanels() {
		return outPanels;
	}

	public Vector<DLPinDoc> getInPins() {
		return inPins;
	}

	public Vector<DLPinDoc> getOutPins() {
		return outPins;
	}

	public void stop() {
		if (simEngine != null)
			simEngine.stop();
	}

	public JRadioButton[] getOnOff() {
		return controlPanel.getOnOff();
	}

	public void refresh() {
		repaint();
		frame.repaint();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Tick and reset events trigger the same repaint.
		if (evt.getPropertyName().equals("ctr"))
			refresh();
		else if (evt.getPropertyName().equals("reset"))
			refresh();
	}

	/**
	 * The cursor state is pushed to every trace, so the crosshair appears at the same x on all of
	 * them.
	 */
	public void setDoCursor(final boolean doCursor) {
		for (final SimPanel sPanel : inPanels) {
			sPanel.setDoCursor(doCursor);
		}
		for (final SimPanel sPanel : outPanels) {
			sPanel.setDoCursor(doCursor);
		}
		repaint();
	}

	public void setCursorLoc(int cursorLoc) {
		for (final SimPanel sPanel : inPanels) {
			sPanel.setCursorLoc(cursorLoc);
		}
		for (final SimPanel sPanel : outPanels) {
			sPanel.setCursorLoc(cursorLoc);
		}
		repaint();
	}

	/**
	 * Each trace's change points go back to [0, TICKING] and its clock is switched off, and then
	 * the control panel's clock settings are cleared.
	 */
	public void clear() {
		for (final SimPanel sPanel : inPanels) {
			sPanel.clear();
		}
		for (final SimPanel sPanel : outPanels) {
			sPanel.clear();
		}
		controlPanel.clearClockPanel();
		repaint();
	}

}
