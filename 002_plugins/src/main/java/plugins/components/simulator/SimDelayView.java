/*
 * Panel for a SimDelay plug-in holding a labelled spinner for its delay, from 0 to 50 in steps of
 * 1. The spinner starts at the plug-in's current delay, and each change is pushed back through
 * setDelay.
 */
package plugins.components.simulator;

import garvivo.document.DLPlugIn;
import garvivo.view.util.UserPluginView;

import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SimDelayView extends UserPluginView implements ChangeListener {

	private static final long serialVersionUID = 1L;

	public SimDelayView() {
		super();
	}

	public SimDelayView(DLPlugIn plugin) {
		super(plugin);
	}

	@Override
	public void setup() {
		setBGCOL(new Color(200, 255, 150));
		setWD(160);
		setHT(35);
		setNoName(true);
	}

	@Override
	public void panelSetup() {
		removeAll();
		setLayout(new FlowLayout());
		
		// SpinnerNumberModel rejects a starting value outside 0 to 50 with an
		// IllegalArgumentException.
		SpinnerNumberModel snm = new SpinnerNumberModel(((SimDelay)getDoc()).getDelay(), 0, 50, 1);
		// Declared final so the listener below can read the spinner's value.
		final JSpinner spinner = new JSpinner(snm);
		
		spinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				((SimDelay)getDoc()).setDelay((Integer) spinner.getValue());
			}
		});
		
		add(new JLabel("Delay"));
		add(spinner);
	}
}
