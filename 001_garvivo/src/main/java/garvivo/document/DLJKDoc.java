package garvivo.document;

import garvivo.DLModel;
import garvivo.view.DLJK;
import garvivo.view.DLObject;

import java.io.Serializable;

/**
 * Document for a JK flip flop: pins 0 to 3 are J, K, clock and reset, pins 4 and 5 are the outputs
 * Q and its complement.
 */
public class DLJKDoc extends DLObjDoc implements Serializable, Cloneable
{
    /**
     * serial version uid
     */
    private static final long serialVersionUID = 1L;

    /**
     * maximum number of connections for a DLFlipFlop
     */
    public static final int MAXCONNECT = 6;

    /**
     * connector position of the J input
     */
    public static final int JPOS = 0;

    /**
     * connector position of the K input
     */
    public static final int KPOS = 1;

    /**
     * connector position of the clock input
     */
    public static final int CLOCKPOS = 2;

    /**
     * connector position of the reset input
     */
    public static final int RESETPOS = 3;

    /**
     * connector positions of the outputs.
     */
    public final int[] OUTPINS = { 4, 5 };

    /**
     * Input levels sampled on the clock edge before the triggering one. They are transient, so
     * they return to 0 after deserialization.
     */
    private transient int jHold = 0, kHold = 0, resetHold = 0;

    /**
     * the trigger for this JK flip flop. Defaults to DOWN, issuing events on
     * the clock pin falling edge.
     */
    private Trigger trigger = Trigger.DOWN;

    /**
     * constructor
     *
     * @param dljk the symbol in the simulation view
     * @param seqNo number of this instance in the model
     */
    public DLJKDoc( DLObject dljk, int seqNo )
    {
        super( MAXCONNECT, dljk, seqNo );
    }

    /**
     * alter documents states according to max connectivity and set the initial
     * state.
     *
     */
    @Override
    public void initDoc()
    {
        super.initDoc();
        // A fresh flip flop starts with Q low rather than unconnected.
        setItemState( 0 );
    }

    public DLModel.GateId getType()
    {
        return DLModel.GateId.JK;
    }

    public boolean isInput( int n )
    {
        if ( n < 4 ) return true;
        else return false;
    }

    public boolean isOutput( int n )
    {
        if ( n > 3 ) return true;
        else return false;
    }

    /**
     * Pin 4 reports the stored state and pin 5 its complement. A state of 1 gives 1 on pin 4 and 0
     * on pin 5; an unconnected state (-1) gives -1 on both.
     */
    public int getState( int n )
    {
        int s = state.get();
        if ( s <= -1 ) return -1;
        return (n == 4) ? s : 1 - s;
    }

    @Override
    public DLJKDoc clone() {
        return (DLJKDoc) super.clone();
    }

    /**
     * Check if a trigger has been observed and recalculate the state of this
     * flip flop if necessary.
     *
     * @param sDoc
     *            the unused source document
     * @param soutPin
     *            the unused source pin
     * @param inputPin
     *            the first input pin that changed
     * @param oldMask
     *            bit mask for the old value of the pin
     * @param newMask
     *            bit mask for the new value of the pin
     * @param outputWidth
     *            unused
     * @param inputWidth
     *            number of bits in the mask
     */
    @Override
    public synchronized void evalState( DLObjDoc sDoc, int soutPin,
                                        int inputPin, long oldMask,
                                        long newMask, int outputWidth,
                                        int inputWidth )
    {
        // Bits are handed out LSB first: bit i of newMask goes to pin inputPin + i. With inputPin
        // 0, width 2 and mask 0b10, J gets 0 and K gets 1.
        for ( int i = 0; i < inputWidth; ++i )
        {
            evalState( inputPin + i, (int) ( newMask & 1 ) );
            newMask = newMask >> 1l;
        }
    }

    /**
     * Check if a trigger has been observed and recalculate the state of this
     * flip flop if necessary.
     *
     * @param pin the source of the change.
     * @param val the new signal value.
     */
    public void evalState( int pin, int val )
    {
        // Without a connection manager no inputs can be read, so the change is dropped.
        if ( getConMgr() == null ) return;

        synchronized ( this )
        {
            // Reset acts at once, with no clock edge needed, and forces Q low.
            if ( pin == RESETPOS && val == 1 )
            {
                int newState = 0;
                int s = state.get();
                if ( newState != s )
                {
                    setState( newState );
                }
            }
            else if ( pin == CLOCKPOS )
            {
                // On the edge opposite the trigger edge, latch J, K and reset so the triggering
                // edge uses the values present just before it. With BOTH, both checks pass on
                // every clock change, so the inputs are latched and evaluated in the same call.
                if ( checkNotTrigger( val ) )
                {
                    // Catch some slack. Get the signals at the non
                    // clock pins even if they asynchronously happen before the
                    // clock input changes.
                    resetHold = getConMgr().stateOf( RESETPOS );
                    jHold = getConMgr().stateOf( JPOS );
                    kHold = getConMgr().stateOf( KPOS );
                }
                if ( checkTrigger( val ) )
                {
                    int newState, s = state.get();
                    // A latched reset wins over J and K. J=K=1 toggles, J alone sets, K alone
                    // clears, and neither keeps the state.
                    if ( resetHold == 1 )
                    {
                        newState = 0;
                    }
                    else if ( jHold == 1 && kHold == 1 )
                    {
                        newState = 1 - s;
                    }
                    else if ( jHold == 1 )
                    {
                        newState = 1;
                    }
                    else if ( kHold == 1 )
                    {
                        newState = 0;
                    }
                    else
                        newState = s; // no change
                    if ( newState != s )
                    {
                        setState( newState );
                    }
                    // J and K are cleared after use, so the next trigger needs a new sample.
                    // resetHold is not cleared here.
                    kHold = 0;
                    jHold = 0;
                }
            }
        }
    }

    /**
     * @param val state of the trigger input
     * @return true if the trigger input has a matching edge.
     */
    private boolean checkTrigger( int val )
    {
        // A null trigger means no edge ever matches, so the clock has no effect.
        if ( trigger != null
             && ( trigger.equals( Trigger.BOTH )
                  || ( trigger.equals( Trigger.UP ) && val == 1 )
                  || ( trigger.equals( Trigger.DOWN ) && val == 0 ) ) )
        {
            return true;
        }
        return false;
    }

    /**
     * @param val state of the trigger input
     * @return true if the trigger input has the edge before a matching edge.
     */
    private boolean checkNotTrigger( int val )
    {
        if ( trigger != null
             && ( trigger.equals( Trigger.BOTH )
                  || ( trigger.equals( Trigger.UP ) && val == 0 )
                  || ( trigger.equals( Trigger.DOWN ) && val == 1 ) ) )
        {
            return true;
        }
        return false;
    }

    /**
     * The two outputs are complementary, so pin 4 gets the change as given and pin 5 gets it with
     * old and new swapped.
     */
    public void fireStateChange( int oldstate, int newstate )
    {
        getConMgr().fireStateChange( getOutPins()[0], oldstate, newstate );
        getConMgr().fireStateChange( getOutPins()[1], newstate, oldstate );
    }

    @Override       
    public DLObject objForDoc() {
        return new DLJK( this );
    }

    @Override       
    public int[] getOutPins() {
        return OUTPINS;
    }

    public Trigger getTrigger()
    {
        return this.trigger;
    }

    public void setTrigger( Trigger trigger )
    {
        // The model is marked dirty only on a real change.
        if ( this.trigger == trigger ) return;
        this.trigger = trigger;
        setDirty( true );
    }
}
