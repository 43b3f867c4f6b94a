package garvivo.view;

import garvivo.DLFrame;
import garvivo.document.DLBulbBankDoc;

import java.awt.BorderLayout;
import java.awt.Graphics;

import javax.swing.SwingConstants;

public class DLBulbBank extends DLPinBank implements Cloneable {

    /**
     * for persistence
     */
    private static final long serialVersionUID = 1L;

    public DLBulbBank() {
        this(-1);
    }

    public DLBulbBank(final int seqNo) {
        super(seqNo, new DLBulbBankDoc(seqNo));
    }

    public DLBulbBank(final DLBulbBankDoc doc) {
        super(doc);
    }

    public DLBulbBank(final int size, final int seqNo) {
        super(size, seqNo, new DLBulbBankDoc(seqNo));
    }

    /**
     * Initializes settings within the bank.
     */
    @Override
    public void init() {
        super.init();
        labelDisplay.setHorizontalAlignment(SwingConstants.RIGHT);
        // Placing the panel on the east side puts the bulbs to the right of the right-aligned
        // label.
        add(mainPanel, BorderLayout.EAST);
    }

    /**
     * Returns a new DLBulb instance, which is part of the bank.
     */
    @Override
    protected DLPin getNewPin() {
        // Each new pin takes the next object index from the current model of the frame, so a model
        // must be open when the bank grows.
        return new DLBulb(DLFrame.frame.currentModel()
                .nextObjectIdx(pinBankDoc()));
    }

    /**
     * Fixes all offsets of the connectOffset array, based on the new size.
     */

    @Override
    protected void fixConnectOffset() {
        // Bulbs connect at offset 0 only, matching DLBulb.connectIndex.
        fixConnectOffset(0);
    }

    /**
     * paints the object.
     */
    @Override
    public void paintComponent(final Graphics g) {
        paintComponent(g, 25, 25);
    }

    @Override
    public DLBulbBank clone() {
        // A clone is a fresh bank with the same sequence number and location; its bulbs are not
        // copied from this one.
        final DLBulbBank other = new DLBulbBank(pinBankDoc().getSeqNo());
        other.setLocation(getLocation());
        return other;
    }
}
