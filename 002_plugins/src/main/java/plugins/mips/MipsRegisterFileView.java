/*
 * Draws the register file as a titled, scrollable column of 32 rows, each a label of number and
 * register name beside a read-only hex field. The plugin constructor calls the document's
 * panelSetup, which calls back into this view's panelSetup, so the fields exist before the
 * document calls setReg. setup only sets size, colour and margin and turns off the drawn name.
 */
package plugins.mips;

import garvivo.document.DLPlugIn;
import garvivo.view.util.UserPluginView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class MipsRegisterFileView extends UserPluginView {

   private static final int  HT = 210; // the image height
   private static final int  WD = 200; // the image width
   private static final int  HGAP = 2; // vertical gap between register rows
   private static final int REGISTERS = 32; // number of registers
   private JTextField [] leds;
   private static Color BGCOL = new Color(255,255,200);
	
   public static final String regName[] = {
      "0", "at", "v0", "v1", "a0", "a1", "a2", "a3", 
      "t0", "t1", "t2", "t3", "t4", "t5", "t6", "t7", 
      "s0", "s1", "s2", "s3", "s4", "s5", "s6", "s7", 
      "t8", "t9", "k0", "k1", "gp", "sp", "fp", "ra" };
   
   private static final Font font = new Font("Monospaced", Font.PLAIN, 11);
   private static final Font font1 = new Font("Monospaced", Font.PLAIN, 9);
   private static final long serialVersionUID = 1L;
   
	
   public MipsRegisterFileView() {}

   public MipsRegisterFileView(DLPlugIn plugin) {
      super(plugin);
      // Goes through the document, which calls panelSetup on this view to build the fields.
      getDoc().panelSetup();
   }

   public void setup() {
      this.setBGCOL(BGCOL);
      this.setMARGIN(30);
      this.setHT(HT);
      this.setWD(WD);
      // The drawn name is off because panelSetup adds its own title label.
      this.setNoName(true);
   }
	
   public void panelSetup() {
      
      // Clears earlier components so a repeated call rebuilds instead of adding a second copy.
      this.removeAll();
		//Create an array of text fields
      leds = new JTextField[REGISTERS];
      for (int i=0; i<REGISTERS; i++) {
	      leds[i] = new JTextField("00000000");
	      leds[i].setEditable(false);
          leds[i].setFont(font);
      }
		//Create a JPanel for the display
	  JPanel ledPanel = new JPanel();
	  ledPanel.setBackground(this.getBGCOL());
	  // One column of 32 rows with a gap of 2 between them.
	  ledPanel.setLayout(new GridLayout(REGISTERS,1,0,HGAP));
		
      for (int i=0; i<REGISTERS; i++) {
         Box rBox = Box.createHorizontalBox();
         // regName is indexed by register number, e.g. i = 29 gives "29 ($sp)".
         JLabel temp = new JLabel(String.format("%2d ($%s)",i,regName[i]));
         temp.setFont(font1);
         // A fixed 40-pixel label width keeps the hex fields lined up in every row.
         temp.setMinimumSize(new Dimension(40,0));
         temp.setPreferredSize(new Dimension(40,0));
         temp.setHorizontalAlignment(JLabel.LEFT);
         rBox.add(temp);
         rBox.add(Box.createHorizontalStrut(3));
	     rBox.add(leds[i]);
         ledPanel.add(rBox);
      }
		/*
		* JTextField[] and JPanel ledPanel are now created
		* adds all the fields to the panel
		*/
	  this.setLayout(new BorderLayout());
      this.setBorder(BorderFactory.createEmptyBorder(2,35,5,35));
      // The rows sit in a scroll pane so they can be scrolled within the fixed 210-pixel height.
      JScrollPane scroller = new JScrollPane(ledPanel);
      JLabel name = new JLabel("32-bit Register");
      name.setHorizontalAlignment(JLabel.CENTER);
      name.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
      name.setFont(name.getFont().deriveFont(12.0f));
      this.add(name,BorderLayout.NORTH);
      this.add(scroller,BorderLayout.CENTER);
   }

   public void resetLeds() {
        for (int i=0; i<REGISTERS; i++) {
	      leds[i].setText("00000000");
	      leds[i].setEditable(false);
	      // Each call derives an 8-point font from the current one.
	      leds[i].setFont(leds[i].getFont().deriveFont(8.0f));
        } 
   }
    
   public void setReg(int reg, int data) {
       // Always eight hex digits; a negative value shows its two's complement, e.g. -1 becomes
       // "ffffffff".
       leds[reg].setText(String.format("%08x",data));
   }
   
}
