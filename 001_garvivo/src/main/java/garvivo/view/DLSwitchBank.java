/*
 * Implements the switch flavour of a pin bank. It creates a `DLSwitchBankDoc`, and each new pin is
 * a `DLSwitch` numbered with the current model's next object index. The bank docks the base
 * class's main panel on its west side and places connect offsets at its full width.
 */
package garvivo.view;

import garvivo.DLFrame;
import garvivo.document.DLSwitchBankDoc;

import java.awt.BorderLayout;
import java.awt.Graphics;

public class DLSwitchBank extends DLPinBank implements Cloneable {
   private static final long serialVersionUID = 1L;

   public DLSwitchBank() {
      this(-1);
   }
   
   public DLSwitchBank(int seqNo) {
      super(seqNo, new DLSwitchBankDoc(seqNo));
      }
   
   public DLSwitchBank(DLSwitchBankDoc doc) { super(doc); }
   
   public DLSwitchBank(int size, int seqNo) {
      super(size, seqNo, new DLSwitchBankDoc(seqNo));
   }
   
   
   public void init() {
      // The base `init` builds `mainPanel` but does not add it to this component; it becomes
      // visible only once it is added here.
      super.init();
      // Overrides DLPinBank!
      add(mainPanel, BorderLayout.WEST);
   }
   
   protected DLPin getNewPin() {
      return new DLSwitch(DLFrame.frame.currentModel().
            nextObjectIdx(pinBankDoc()));
   }
   
   protected void fixConnectOffset() {
      // Passing the full width puts every pin mark and incoming connection at the right edge.
      fixConnectOffset(getWidth());
   }
   
   public void paintComponent(Graphics g) {
      // The outline starts at x 0, and the pins are drawn with 25 as their right end offset.
      paintComponent(g, 0, getWidth() - 25);
   }
   
   public void clear() {
      pinPanel.removeAll();
   }

   public void setSelected(boolean selected) {
      super.setSelected(selected);
      pinPanel.setBackground( selected ? bgCol.darker() : bgCol);
      sPanel.setBackground( selected ? bgCol.darker() : bgCol);
   }
   
   public DLSwitchBank clone() {
      // The copy is a new, empty bank with the same sequence number and location; its pins are not
      // carried over.
      DLSwitchBank other = new DLSwitchBank(pinBankDoc().getSeqNo());
      other.setLocation(this.getLocation());
      return other;
   }

}
