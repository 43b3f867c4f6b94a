/*
 * A Swing change event that carries a hot flag alongside its source.
 */
package garvivo.state;

import javax.swing.event.ChangeEvent;

public class PowerEvent extends ChangeEvent {

	private static final long serialVersionUID = 5019337787770569378L;
	
	private boolean hot;
	
	public PowerEvent(Object source, boolean hot) {
		super(source);
		this.hot = hot;
	}
	
	public boolean isHot() {
		return hot;
	}

}
