/*
 * Builds the drawn shape of a multiplexer from its MipsMux document and supplies two static input
 * dialogs. setup reads the mode and select size from the document, then sizes the body, picks a
 * colour and places the pins in the document's bundle order: data inputs first, then the select
 * bundle, then the output. getSelectSize and getBitWidth each return the user's choice, or the
 * current value on cancel or bad input.
 */
package plugins.mips;

import garvivo.DLFrame;
import garvivo.document.DLPlugIn;
import garvivo.view.util.ProtoPluginView;
import garvivo.view.util.UserPluginView;

import java.awt.Color;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class MipsMuxView extends UserPluginView {

  private static final long serialVersionUID = 1L;
  private static final int SELECTSIZE = 5;
	
	private static final int HTT = 40;   // the image height
	private static final int WDD = 80;   // the image width
	private static final int MARGIN = 20;   // margin top to drawn
    private static final int HMARGIN = 10; // margin to side of input
    private static final int BMARGIN = 10; // margin from bottom
	private static final int TMARGIN = 5;  // top of text margin
	private static final int NXMARGIN = 5; // x position of name from margin
    private static final int NYMARGIN = 20; // y position of name
	private static final int GAP = 10;   // multiplexer input gap

	private static final Color[] BGC = {new Color(100,255,100), // 2
		                                new Color(100,100,255), // 4
										new Color(255,100,100), // 8
		                                new Color(100,255,255)};// 16

    public MipsMuxView() {super();}

	public MipsMuxView(DLPlugIn plugin) {super(plugin);}

		// initialization of view settings
	public void setup() {
        int selectSize = this.mDoc().getCurrentSelectSize();  // 2, 4, 8, 16, ...
        // Modes 0 to 3 each get their own colour; mode 4 (32-way) is past the table and reuses the
        // last colour.
        this.setBGCOL(this.mDoc().getMode() < BGC.length ? BGC[this.mDoc().getMode()] : BGC[BGC.length-1]);
	    this.setMARGIN(MARGIN);
	    // Height grows with the number of inputs, e.g. a 4-way mux is 20 + 4*10 = 60 high.
	    this.setHT(MARGIN+selectSize*GAP);
	    this.setWD(WDD);
	    this.setNameX(this.getMARGIN()+TMARGIN);
	    this.setNameY(NYMARGIN);

	    int x1 = getMARGIN();
	    int x2 = getWD()-getMARGIN();
	    // The left edge runs from 0 to HT-10 and the right edge from 5 to HT-15, so the body
	    // narrows toward the output; for HT 60 that is 0..50 on the left and 5..45 on the right.
	    this.setPolygon(new int[][]{{x1,x2,x2,x1}, {0,TMARGIN,getHT()-BMARGIN-5,getHT()-BMARGIN}});
	    this.setPolySize(4);

	    ProtoPluginView.PinDesc[] leftPins = new ProtoPluginView.PinDesc[selectSize];
	    for (int i=0; i<leftPins.length; i++) {
	        // Pin i maps to input bundle i (IN is 0) and sits at offset 10 + 10*i, matching the
	        // GAP used for the height.
	        leftPins[i] = new ProtoPluginView.PinDesc(i,HMARGIN+GAP*i,getMARGIN() );
	    }
        // The output pin index comes from the document (selectSize + 1), because the select bundle
        // sits between the inputs and the output.
        int outPos = this.mDoc().getOutPos();
	    ProtoPluginView.PinDesc[] rightPins = {new ProtoPluginView.PinDesc(outPos,MipsMuxView.HMARGIN,this.getMARGIN())};
	    // Bundle index selectSize is the select bundle, drawn centred on the bottom edge.
	    ProtoPluginView.PinDesc[] botPins = {new ProtoPluginView.PinDesc(selectSize, getWD()/2, HMARGIN)};
	    this.setLeftPins(leftPins);
	    this.setRightPins(rightPins);
	    this.setBotPins(botPins);
	}

	//---------------- implementation methods ---------------------//

    private MipsMux mDoc() { return (MipsMux) this.getDoc(); }

	/** 
	  * getSelectSize pops up a dialog box prompting for a size
	  */
	public static int getSelectSize(int current) {
            // construct panel with radio buttons
        JPanel butPanel = new JPanel();
        butPanel.setLayout(new BoxLayout(butPanel, BoxLayout.Y_AXIS));

        JRadioButton[] buttons = new JRadioButton[SELECTSIZE];
        ButtonGroup group = new ButtonGroup();
        for (int i=0; i<buttons.length; i++) {
            // Button i is labelled 2^(i+1), so its index is the mode value the document uses, e.g.
            // i = 2 gives "8 bits".
            buttons[i] = new JRadioButton(((int)Math.pow(2,i+1)) + " bits");
	        group.add(buttons[i]);
	        butPanel.add(buttons[i]);
	        if (current == i) buttons[i].setSelected(true);
        }

	        // ok/cancel option
        if ( JOptionPane.CANCEL_OPTION == JOptionPane.showConfirmDialog(DLFrame.frame, butPanel, "Set Select Size", JOptionPane.OK_CANCEL_OPTION) ) return current;
		// Any dialog result other than cancel, closing the window included, reads the buttons; the
		// selected index is returned as the new mode.
		for (int i=0; i<buttons.length; i++) if (buttons[i].isSelected()) return i;
	    return current;
	}


  public static int getBitWidth(int current) {
     String ans;
     // A null answer means the dialog was cancelled, so the current width stands.
     if ( (ans = JOptionPane.showInputDialog(DLFrame.frame, "Enter Bit Width", current)) == null) return current;
     try {
    	int val = Integer.parseInt(ans);  // throws a NumberFormatException
        // Any number of 1 or more is returned as entered; zero or negative keeps the current
        // width.
        if (val >= 1) return val;
        else return current;
     } catch (NumberFormatException ex) {
    	// Text that does not parse shows an error and keeps the current width.
    	JOptionPane.showMessageDialog(DLFrame.frame, "Non-numerical Value", "Number Error", JOptionPane.ERROR_MESSAGE);
    	return current;
     }
  }
}
