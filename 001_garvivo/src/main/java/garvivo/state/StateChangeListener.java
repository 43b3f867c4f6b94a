/*
 * A Swing change listener that also receives power events through powerChange.
 */
package garvivo.state;

import javax.swing.event.ChangeListener;

public interface StateChangeListener extends ChangeListener {

	public boolean powerChange(PowerEvent e);
}
