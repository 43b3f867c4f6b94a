/*
 * Swing panel for MipsInstrDisplay. panelSetup builds a row holding the raw word and its
 * disassembly, then two labelled rows of control signals, and the plugin fills them through setIR,
 * setInst and setCtl after each latch. Those setters expect panelSetup to have created the fields
 * first. setup fixes the panel at WDD by HTT with a BorderLayout.
 */
package plugins.mips;

import garvivo.document.DLPlugIn;
import garvivo.view.util.UserPluginView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/*
 * MIPS Instruction Display View
 */
public class MipsInstrDisplayView extends UserPluginView {
    private static final long serialVersionUID = 1L;
    private static final int WDD = 400;
    private static final int HTT = 130;

    private static final Font font = new Font("Monospaced", Font.PLAIN, 14);
    private static final Font font1 = new Font("Monospaced", Font.PLAIN, 10);

    private JTextField ir;
    private JTextField inst;
    private JTextField ctl;
    private JTextField aluCtl;

    public MipsInstrDisplayView() { }

    public MipsInstrDisplayView(DLPlugIn plugin) {
        super(plugin);
    }

    public void setup() {
        setWD(WDD);
        setHT(HTT);
        setNoName(true);
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(10, getMARGIN() + 3, 10, getMARGIN() + 3));
    }

    public void panelSetup() {
        // removeAll lets panelSetup run again without stacking a second set of components.
        removeAll();
        ir = new JTextField(20);
        inst = new JTextField(50);
        ctl = new JTextField(80);
        aluCtl = new JTextField(80);
        // Only ir, inst and ctl receive the monospaced font, read-only state and white background;
        // aluCtl keeps the JTextField defaults.
        for (JTextField fld : new JTextField[]{ir, inst, ctl}) {
            fld.setFont(font);
            fld.setEditable(false);
            fld.setBackground(Color.white);
        }

        Box main = Box.createVerticalBox();
        Box tBox = Box.createHorizontalBox();
        tBox.add(new JLabel("IR"));
        tBox.add(Box.createHorizontalStrut(4)); tBox.add(ir);
        tBox.add(Box.createHorizontalStrut(3)); tBox.add(inst);

        JPanel cPanel = new JPanel();
        cPanel.setLayout(new BorderLayout());
        cPanel.setBackground(getBGCOL());
        // The header spacing lines up with the spacing in the setCtl format string, so each flag
        // sits under its name.
        JLabel cLabel = new JLabel("Opcd: ALU Br MemToR MemWt MemRd PCSrc ALUSrc  RWt  RDst");
        cLabel.setFont(font1);
        cPanel.add(cLabel, BorderLayout.NORTH);
        cPanel.add(ctl, BorderLayout.CENTER);

        JPanel dPanel = new JPanel();
        dPanel.setLayout(new BorderLayout());
        dPanel.setBackground(getBGCOL());
        cLabel = new JLabel("Function:  ALU Control");
        cLabel.setFont(font1);
        dPanel.add(cLabel, BorderLayout.NORTH);
        dPanel.add(aluCtl, BorderLayout.CENTER);

        main.add(tBox); main.add(Box.createVerticalStrut(5));
        main.add(cPanel); main.add(Box.createVerticalStrut(5));
        main.add(dPanel);
        add(main, BorderLayout.CENTER);
    }

    public void setIR(int val) {
        // Eight zero-padded hex digits, so 0x00851020 shows as 00851020.
        ir.setText(String.format("%08x", val));
    }

    public void setInst(String text) {
        inst.setText(text);
    }

    public void setCtl(int opcode, int alu, int br, int memtor, int memwt, int memrd,
                       int pcsrc, int alusrc, int rwt, int rdst, int func, int aluctl) {
        // The opcode prints as two hex digits and the nine flags as single decimals; func and
        // aluctl go to the second field instead.
        ctl.setText(String.format("%02x:  %d %d   %d    %d    %d   %d    %d    %d   %d",
                    opcode, alu, br, memtor, memwt, memrd, pcsrc, alusrc, rwt, rdst));
        // A funct of 0 leaves the ALU row blank, whatever the opcode.
        aluCtl.setText((func == 0) ? "" :
            String.format("%02x:            %d", func, aluctl));
    } //setCtl
} //MipsInstrDisplayView.java
