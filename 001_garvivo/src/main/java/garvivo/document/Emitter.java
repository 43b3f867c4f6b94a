package garvivo.document;

/**
 * Definition for constant state sources, such as ONE and ZERO.
 *
 */
public interface Emitter {
	/**
	 * Force the Emitter to send out its state.
	 */
	public void prime();
	
	/**
	 * Set the enabled status of the emitter and set the output value appropriately.
	 * @param enabled the enabled state
	 */
	public void setEnabled(boolean enabled);
}
