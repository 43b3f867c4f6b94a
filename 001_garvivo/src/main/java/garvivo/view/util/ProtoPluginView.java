package garvivo.view.util;

import garvivo.CanvasPanel;
import garvivo.DLModel;
import garvivo.connect.util.PinPair;
import garvivo.document.DLPlugIn;
import garvivo.document.pin.PseudoPin;
import garvivo.util.DLProperties;
import garvivo.view.DLAbstract;
import garvivo.view.DLObject;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Constructor;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 *
 * The superclass of all plugin component views.
 */
public abstract class ProtoPluginView extends DLAbstract {

    private static final long serialVersionUID = 1L;
    protected static Font LEDFONT = new Font("Courier", Font.PLAIN, 14);
    // The size of a LED
    protected static final int MINWIDTH = 50;
    protected static final int LEDWT = 22;
    protected static final int LEDHT = 24;
    protected static final int MINMARGIN = 5;
    protected static final int LEDMARGIN = 70;
    protected static final int VMARGIN = 4;
    protected static final int MINHT = 55;
    protected static final int NNMINHT = LEDHT + 2*VMARGIN;
    protected static final Color LEDBGCOL = new Color(255,255,200);
    // The colours of the object
    private Color BGCOL = new Color(200,200,255);
    private int MARGIN = 30;
    
    // The number of leds on the object
    private int ledSize = 0;
    private boolean noName = false;
    private transient JPanel ledPanel = null;
    private transient JTextField[] leds = null;

    //---------------------------------Constructors--------------------------------------------------
    /**
     * Construct a ProtoPluginView without a document.
     */
    public ProtoPluginView() {
        // Views made this way have no document until initPlugin calls setDoc.
        super(0);
        triggerDisable();
    }

    /**
     * Construct a ProtoPluginView for the given document and initialise it.
     * @param doc the plugin document to read initial variables from.
     */
    public ProtoPluginView(DLPlugIn doc) {
        super(doc);
        triggerDisable();
        init();
    }

    /**
     * Initialise the view; implemented by each plugin view.
     */
    public abstract void init();

    //----------------------------------Model Methods---------------------------------------------------
    /**
     * Get the document object for this component.
     * @return the document object cast as a DLPlugIn
     */
    public DLPlugIn plugDoc() {
        return (DLPlugIn) objDoc;
    }

        public DLPlugIn getDoc()
        {
            return (DLPlugIn) objDoc;
        }

    public void initPlugin(String base, String dir, int seqNo, int mode, long data, String paramString,
                        DLProperties props, boolean fstTime) throws Exception {
        // seqNo must be set before the document is built, because getPlugInFor is passed this
        // view.
        this.seqNo = seqNo;
        DLPlugIn plugin = DLPlugIn.getPlugInFor(base, dir, this, seqNo, mode, data, paramString, props, fstTime);
        setDoc(plugin);
        // The base is copied onto the document before init runs, so init can read it.
        getDoc().setBase(base);
        init();
    }
    
    //------------------------------View Methods---------------------------------------------------
    /**
     * After reading the object, reset mousePin and reinitialise.
     *
     * @param s input stream.
     */
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        // mousePin is not kept by default deserialisation, so it is cleared to -1, meaning no pin
        // is under the mouse.
        mousePin = -1;
        aInit();
    }
    /**
     * Initialise the view and reset mousePin to -1.
     */
    protected void initView() {
        super.initView();
        mousePin = -1;
    }
    
    // If the mouse leaves the object, make mousePin appropriate
    public void abs_mouseExited(MouseEvent e) {
        mousePin = -1;
    }
    
    /**
     * When the canvas is in connect mode, track the pin nearest to the mouse and repaint the canvas.
     * @param e a mouse moved event.
     */
    public void abs_mouseMoved(MouseEvent e) {
        DLModel inModel = absDoc().getInModel();
        // The value is cleared first, so the early returns leave no stale pin highlighted.
        mousePin = -1;
        if (inModel == null) {
            return;
        }
        if (inModel.getCanvas() instanceof CanvasPanel) {
            CanvasPanel canvas = (CanvasPanel) inModel.getCanvas();
            // Pins are tracked only while the canvas is in connect mode.
            if (canvas.connectFlag == 0)
                return;
            mousePin = choosePin(e);
            canvas.repaint();
        }
    }
    
    /**
     * Describes a pin by its number, start and length.
     */
    public static class PinDesc {
    	/**
    	 * The third argument is stored as len, not as an end position.
    	 */
    	public PinDesc(int pinNo, int start, int len) {
			this.pinNo = pinNo;
			this.start = start;
			this.len = len;
		}
    	public int pinNo = 0;
    	public int start = 0;
    	public int len = 0;
    }
    
    /**
     * On a right click show the context menu; on a left click on the canvas, find the pin
     * closest to the mouse and connect it (a fat pin connects its whole bundle).
     * @param e the mouse event to check
     */
    public void obj_mouseClicked(MouseEvent e) {
        // Button 3 is the right mouse button.
        if (e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON3) 
            showContextMenu(e);
        else if (e.getClickCount() == 1 && (getParent() instanceof CanvasPanel)) {
            mousePin = choosePin(e);
            int pinNo = posToPin(mousePin);
            PseudoPin pin = (PseudoPin) plugDoc().getPin(pinNo);
            // A click that resolves to no pin does nothing.
            if (pin == null) {
                return;
            }
            if (pin.isFat()) {
                Vector<PinPair> bundle = new Vector<PinPair>();
                // A fat pin connects every pin from getLoPin up to, but not including, getHiPin as
                // one bundle.
                for (int i=pin.getLoPin(); i<pin.getHiPin(); i++)
                    bundle.add(new PinPair(this, i));
                ((CanvasPanel)getParent()).connectCallback(bundle);
            }
            else {
                super.obj_mouseClicked(e);
            }
        }
        else {
            super.obj_mouseClicked(e);
        }
    }
    
    /**
     * Clone this object by constructing a new instance of the same class
     * with its no-argument constructor.
     *
     * @return the new object, or null if it could not be constructed.
     */
    public ProtoPluginView clone() {

        ProtoPluginView other = null;
        Constructor<?> constr;

        try {
            // Subclasses need a public no-argument constructor. If there is none, the failure is
            // printed and null is returned.
            constr = getClass().getConstructor((Class[]) null);
            other = (ProtoPluginView) constr.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return other;
    }

    //-------------------------------Display Methods---------------------------------------------------

    public void panelSetup() {

        ledsetup(getDoc().getLedSize());
    }

    /**
     * This sets up the panel with a fresh new set of leds, using the current led count.
     *
     */
    public void ledsetup() {
        ledsetup(ledSize);
    }

    /**
     * Set up the leds on the panel. Each led starts showing "0".
     * Add all leds to a JPanel, so that they can be laid out in a row.
     *
     * @param ledSize the number of leds to create.
     */
    public void ledsetup(int ledSize) {
        this.ledSize = ledSize;
        // A count of zero keeps the existing components and only records the count.
        if (ledSize == 0) {
            return;
        }
        // Old leds are removed before new ones are added, so repeated calls do not stack panels.
        removeAll();
        // Now create the leds and add them to the new panel.
        setLeds(new JTextField[ledSize]);
        for (int i = 0; i < getLeds().length; i++) {
            getLeds()[i] = new JTextField("0", 1);
            getLeds()[i].setEditable(false);
            getLeds()[i].setFont(LEDFONT);
            getLeds()[i].setBackground(LEDBGCOL);
        }
        JTextField[] ledArray;

        // Add the new panel to this component

        setLedPanel(new JPanel());
        // One row with any number of columns, so the leds line up side by side.
        getLedPanel().setLayout(new GridLayout(1, 0, 0, 0));
        getLedPanel().setOpaque(false);

        int i = 0;
        for (ledArray = getLeds(); i < ledArray.length; i++) {
            getLedPanel().add(ledArray[i]);
        }

        // Put the LEDs at the bottom of the panel
        add(getLedPanel());
        // Set the default size of the led section
        int wid = LEDWT * ledSize;
        int ht = LEDHT;
        Dimension sz = new Dimension(wid, ht);

        getLedPanel().setMinimumSize(sz);
        getLedPanel().setPreferredSize(sz);
        getLedPanel().setSize(sz);


        // This is the bit that takes up the vertical and horizontal space on the object outline
        int nameWidth = noName ? 0 : getFontMetrics(getFont()).stringWidth(getPrintName());
        // Width is the larger of the led row and the name, plus LEDMARGIN. For example, 3 leds
        // give 66, and with a shorter name the width is 136. Neither size ever shrinks below the
        // current abSize.
        abSize(new Dimension(Math.max(Math.max(wid, nameWidth) + LEDMARGIN, abSize().width),
                Math.max(Math.max(getHeight(), noName ? NNMINHT : MINHT), abSize().height)));
        setSize(abSize());

        // The led row is pinned VMARGIN pixels above the bottom edge and indented by MARGIN +
        // MINMARGIN.
        getLedPanel().setLocation(MARGIN + MINMARGIN, abSize().height - ht - VMARGIN);
        validate();
    }

    /**
     * Set value of given led
     *
     * @param ledno    number of led to be updated
     * @param val as a string!
     */
    public void setLed(int ledno, String val) {
        // Calls before the leds exist, or with an index past the end, are ignored. A negative
        // index is not checked.
        if (getLeds() != null && ledno < getLeds().length) {
            getLeds()[ledno].setText(val);
        }
    }

    protected class PopupActionListener extends DLObject.PopupActionListener {
        /**
         * Check for action commands from the popup menu. This is redefined so that
         * the plugin's own actions can be performed from the menu.
         */
        public void actionPerformed(ActionEvent e) {
            String action[] = getDoc().getActions();
            if (action == null) {
                return;
            }
            for (int i = 0; i < action.length; i++) {
                // Commands are matched by text, so duplicate action names always run the first
                // match.
                if (e.getActionCommand().equals(action[i])) {
                    getDoc().performAction(i);
                    return;
                }
            }
            super.actionPerformed(e);
        }
    }

    
    protected void createPopup() {
        super.createPopup();
        String action[] = getDoc().getActions();
        if (action == null) {
            return;
        }
        PopupActionListener pal = new PopupActionListener();
        JMenuItem actionItem;
        for (int i = 0; i < action.length; i++) {
            // The leading spaces indent plugin actions in the menu. The action command stays the
            // bare name that actionPerformed matches.
            actionItem = new JMenuItem("  " + action[i]);
            // Each item's enabled state is read once, when the popup is built.
            actionItem.setEnabled(getDoc().actionIsEnabled(i));
            actionItem.addActionListener(pal);
            actionItem.setActionCommand(action[i]);
            contextMenu.add(actionItem);
        }
    }
    
    /**
     * Set the margin of the object outline
     *
     * @param m the new margin size.
     */
    public void setMARGIN(int m) {
        MARGIN = m;
    }

    public int getMARGIN() {
        return MARGIN;
    }

    /**
     * Should the plugin omit its name or not.
     *
     * @param b boolean indicating no name (true) or show the name (false)
     */
    public void setNoName(boolean b) {
        noName = b;
    }

    public boolean isNoName() {
        return noName;
    }

    /**
     * Set the background colour of the object
     */
    public void setBGCOL(Color c) {
        BGCOL = c;
    }

    public Color getBGCOL() {
        return BGCOL;
    }

    /**
     * Get/set the printName of this object.
     *
     * @return the printname of the object, or its base if none is set
     */
    public String getPrintName() {
        String printName = getDoc().getPrintName();
        return printName == null ? getBase() : printName;
    }

    public void setPrintName(String printName) {
        getDoc().setPrintName(printName);
    }

    /**
     * Get and set the number of leds on the object.
     */
    public int getLedSize() {
        return ledSize;
    }

    public void setLedSize(int n) {
        ledSize = n;
    }

    public void setLedPanel(JPanel ledPanel) {
        this.ledPanel = ledPanel;
    }

    public JPanel getLedPanel() {
        return ledPanel;
    }

    public void setLeds(JTextField[] a) {
        leds = a;
    }

    public JTextField[] getLeds() {
        return leds;
    }
    
    public void reset() {
        // Does nothing if the subclass does not override
    }
}
