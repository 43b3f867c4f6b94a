package plugins.mips;

import garvivo.DLFrame;
import garvivo.document.DLPlugIn;

import java.util.Hashtable;

import javax.swing.JOptionPane;

/*
 * MIPS Instruction Display
 */
public class MipsInstrDisplay extends DLPlugIn {
    private static final long serialVersionUID = 1L;
    /**
     * Bundle positions: inputs 0 to 2 follow the order given to setInMap in construct, and OUTPOS
     * 3 is the single output after them, matching the four labels.
     */
    private static final int INPOS = 0;
    private static final int CLOCKPOS = 1;
    private static final int RESETPOS = 2;
    private static final int OUTPOS = 3;

    /**
     * Field masks for the 32-bit word: opcode bits 31..26, rs 25..21, rt 20..16, rd 15..11, funct
     * 5..0, and the 16-bit immediate or offset 15..0; after masking, each field is shifted down by
     * its lowest bit position.
     */
    private static final int OMASK = 0xfc000000;
    private static final int RSMASK = 0x03e00000;
    private static final int RTMASK = 0x001f0000;
    private static final int RDMASK = 0x0000f800;
    private static final int FMASK = 0x0000003f;
    private static final int AMASK = 0x0000ffff;

    /**
     * MIPS funct codes of R-type instructions; they key funcTab and select an ALU control code in
     * doAluFn.
     */
    private static final int FN_ADD = 0x20;
    private static final int FN_SUB = 0x22;
    private static final int FN_AND = 0x24;
    private static final int FN_OR = 0x25;
    private static final int FN_NOR = 0x27;
    private static final int FN_SLT = 0x2a;

    /**
     * ALU control codes shown in the ALU Control field of the view.
     */
    private static final int AND = 0;
    private static final int OR = 1;
    private static final int ADD = 2;
    private static final int SUB = 6;
    private static final int SLT = 7;
    private static final int NOR = 12;

    /**
     * Opcode values; R is 0 because all R-type instructions share opcode 0 and are told apart by
     * funct.
     */
    private static final int R = 0;
    private static final int ADDI = 8;
    private static final int LW = 0x23;
    private static final int SW = 0x2b;
    private static final int BEQ = 4;

    public static final String[] regName = MipsRegisterFileView.regName;

    /* Instance variables */
    private int bitWidth = 32;
    /**
     * instr holds the last latched word; initVal is what init puts back, set from the constructor
     * data or from the Initial Value action.
     */
    private int instr = 0;
    private int initVal = 0;

    private static final Hashtable<Integer, String> funcTab = new Hashtable<Integer, String>();
    private static final Hashtable<Integer, String> opcodeTab = new Hashtable<Integer, String>();

    public static DLPlugIn.PluginInfo info = new DLPlugIn.PluginInfo(new String[]{"MIPS Instruction Display"});

    /* ********** STATIC INITIALIZER ********** */
    static {
        funcTab.put(FN_ADD, "add");
        funcTab.put(FN_SUB, "sub");
        funcTab.put(FN_AND, "and");
        funcTab.put(FN_OR, "or");
        funcTab.put(FN_NOR, "nor");
        funcTab.put(FN_SLT, "slt");

        opcodeTab.put(LW, "lw");
        opcodeTab.put(SW, "sw");
        opcodeTab.put(BEQ, "be");
        opcodeTab.put(ADDI, "addi");
    }

    public MipsInstrDisplay() {
        this(32, 0);
    }

    /**
     * mode is the bus width and data the initial instruction word; setActions registers the single
     * action that performAction case 0 handles.
     */
    public MipsInstrDisplay(int mode, long data) {
        super(mode, data);
        setActions(new String[]{"Initial Value ..."});
        initVal = (int) data;
        bitWidth = mode;
        construct();
    }

    public void construct() {
        // Input width is the bus plus one bit each for clock and reset, laid out by setInMap in
        // that order.
        setInputSize(bitWidth + 2);
        setOutputSize(bitWidth);
        setLabels(new String[]{"in(" + bitWidth + ")", "<>", "Reset", "out(" + bitWidth + ")"});
        setInMap(new int[]{bitWidth, 1, 1});
        setOutMap(new int[]{bitWidth});
    }

    @Override
    public void init() {
        // Restores the latched word to initVal and drives it straight to the output, so after
        // reset the output does not wait for a low clock.
        instr = initVal;
        show(instr);
        putBundle(OUTPOS, initVal);
        view.repaint();
    }

    @Override
    public void panelSetup() {
        ((MipsInstrDisplayView) view).panelSetup();
    }

    public void performAction(int action) {
        switch (action) {
            case 0:
                getInitialValue();
                break;
        }
    } //performAction

    public void evalState(int source, int val) { }

    /**
     * Reset calls init on any value, high or low; a change on the input bus alone does nothing
     * until the clock moves.
     */
    public void evalBundle(int pos, long val) {
        if (pos == RESETPOS) {
            init();
        } else if (pos == CLOCKPOS) {
            // Clock high captures the input and refreshes the view; clock low publishes the
            // captured word, so a new instruction reaches the output only at the next low level.
            if (val == 1) {
                instr = (int)getBundle(INPOS);
                show(instr);
            } else {
                putBundle(OUTPOS, instr);
            }
        }
    } //evalBundle

    private void show(int instr) {
        ((MipsInstrDisplayView)view).setIR(instr);
        ((MipsInstrDisplayView)view).setInst(decompile(instr));
        // Worked example: 0x00851020 has opcode 0 and funct 0x20, giving aluOp 2 and ALU control
        // ADD (2).
        int opcode = (instr & OMASK) >>> 26;
        int funct = instr & FMASK;
        // aluOp is 2 for R-type, 1 for BEQ and 0 for any other opcode, including loads, stores and
        // addi.
        int aluOp = (opcode == R) ? 2 : (opcode == BEQ) ? 1 : 0;
        // The control flags passed next depend on the opcode alone: PCSrc is a literal 0, ALUSrc
        // is 1 for lw, sw and addi, register write is 1 for R-type, lw and addi, and RegDst is 1
        // only for R-type.
        int alufn = doAluFn(funct, aluOp);

        ((MipsInstrDisplayView)view).setCtl(opcode,
                                            aluOp, //ALUOp
                                            (opcode == BEQ) ? 1 : 0, //branch
                                            (opcode == LW) ? 1 : 0, //MemToR
                                            (opcode == SW) ? 1 : 0, //MemWt
                                            (opcode == LW) ? 1 : 0, //MemRd
                                            0, //PCSrc
                                            ((opcode == LW) || (opcode == SW) || (opcode == ADDI)) ? 1 : 0, //AluSrc
                                            ((opcode == R) || (opcode == LW) | (opcode == ADDI)) ? 1 : 0, //WrEn
                                            (opcode == R) ? 1 : 0, //RegDst
                                            funct, //Function
                                            alufn); //ALUCtl
    } //show

    /**
     * Maps aluOp to an ALU control code: 0 gives ADD, 1 gives SUB, 2 decodes funct, and an R-type
     * funct not listed in the inner switch also falls back to ADD.
     */
    private int doAluFn(int funct, int aluOp) {
        int alufn = 0;
        switch (aluOp) {
        case 0: //LW or SW
            alufn = ADD;
            break;
        case 1: //BEQ
        case 3: //SUB
            alufn = SUB;
            break;
        case 2: //ALU
            switch (funct) {
            case FN_ADD:
                alufn = ADD;
                break;
            case FN_SUB:
                alufn = SUB;
                break;
            case FN_AND:
                alufn = AND;
                break;
            case FN_OR:
                alufn = OR;
                break;
            case FN_NOR:
                alufn = NOR;
                break;
            case FN_SLT:
                alufn = SLT;
                break;
            default:
                alufn = ADD;
                break;
            }
            break;
        }
        return alufn;
    } //doAluFn

    /**
     * Builds assembler text from the fields; the word 0x00851020 yields add with destination
     * register 2 and sources 4 and 5, each named through regName.
     */
    private String decompile(int instr) {
        String ans = "???";
        int opcode = (instr & OMASK) >>> 26;
        int rs = (instr & RSMASK) >>> 21;
        int rt = (instr & RTMASK) >>> 16;
        // R-type operands print rd first, then rs and rt, in assembler order rather than bit
        // order.
        if (opcode == R) { // R-type
            int func = instr & FMASK;
            int rd = (instr & RDMASK) >>> 11;
            String sOp = funcTab.get(func);
            if (sOp != null) ans = String.format("%s $%s, $%s, $%s", sOp, regName[rd], regName[rs], regName[rt]);
        } else if (opcode == BEQ) { //Branch equal
            int addr = instr & AMASK;
            String sOp = opcodeTab.get(opcode);
            if (sOp != null) ans = String.format("%s $%s, $%s, 0x%04x", sOp, regName[rs], regName[rt], addr);
        } else if (opcode == ADDI) {
            // The cast to short sign-extends the immediate, so 0xffff prints as -1, while branch
            // and load/store offsets print as unsigned four-digit hex.
            int imm = (short)(instr & AMASK);
            String sOp = opcodeTab.get(opcode);
            if (sOp != null) ans = String.format("%s $%s, $%s, %d", sOp, regName[rt], regName[rs], imm);
        } else { // LW and SW
            int addr = instr & AMASK;
            String sOp = opcodeTab.get(opcode);
            if (sOp != null) ans = String.format("%s $%s, 0x%04x($%s)", sOp, regName[rt], addr, regName[rs]);
        }
        return ans;
    } //decompile

    private void getInitialValue() {
        String ans;
        // Cancelling the dialog returns null and leaves initVal unchanged.
        if ((ans = JOptionPane.showInputDialog(DLFrame.frame, "Enter Initial Value", initVal)) == null) return;

        try {
            // Only a lowercase 0x prefix selects hex; Integer.parseInt rejects hex values above
            // 7fffffff, and those reach the error dialog like any non-number.
            if (ans.startsWith("0x")) {
                initVal = Integer.parseInt(ans.substring(2), 16);
            } else {
                initVal = Integer.parseInt(ans);
            }
            // The new value is stored with setData and applied at once through init, which also
            // drives it to the output.
            setData(initVal);
            init();
        } catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(DLFrame.frame, "Non-numerical Value",
                "Number Error", JOptionPane.ERROR_MESSAGE);
        }
    } //getInitialValue
} //MipsInstrDisplay.java
