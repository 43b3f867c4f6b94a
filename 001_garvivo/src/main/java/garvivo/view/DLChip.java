package garvivo.view;

import garvivo.CanvasPanel;
import garvivo.DLModel;
import garvivo.connect.BadConnectionException;
import garvivo.connect.util.PinPair;
import garvivo.document.DLChipDoc;
import garvivo.document.pin.DLPinBankDoc;
import garvivo.document.pin.DLPinDoc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * The user view of a chip.
 */
public class DLChip 
    extends
        DLAbstract
    implements
        Cloneable,
        Serializable
{
    
    private static final long serialVersionUID = 1L;

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.Component#setSize(java.awt.Dimension)
     */
    @Override
    public void setSize(
        Dimension d)
    {
        super.setSize(d);
    }

    /**
     * The background color of a chip
     */
    static final Color BGCOL = new Color(200, 255, 200);

    /**
     * The minimum width of a chip, in pixels
     */
    static final int MINWIDTH = 100;

    /**
     * Translation offset of the chip.
     */
    transient Point translation;

    /**
     * The JPanel embedded for LEDs
     */
    public transient JPanel ledPanel;

    /**
     * Instantiate an unnamed chip view without pins.
     */
    public DLChip()
        throws BadConnectionException
    {
        // An empty name, no pins and sequence number -1.
        this("", 0, -1);
    } // DLChip()

    /**
     * Instantiate a chip view for a given model, name, and sequence number.
     * 
     * @param model
     *            The parent model
     * @param name
     *            The chip label
     * @param seqNo
     *            The chip sequence number
     */
    public DLChip(
        DLModel model,
        String name,
        int seqNo)
        throws BadConnectionException
    {
        // The delegated constructor already ran init; it runs again after the document is created
        // in and added to the model, so the layout reflects the model's pins.
        this(name, 0, seqNo);
        chipDoc().create(model);
        model.addChipDoc(chipDoc());
        init();
    } // DLChip()

    /**
     * Instantiate a chip view from a document.
     * 
     * @param doc
     *            The Chip document.
     */
    public DLChip(
        DLChipDoc doc)
        throws BadConnectionException
    {
        super(doc);
        init();
    }

    /**
     * Instantiate a chip view together with a new Chip document.
     * 
     * @param base
     * @param pinCount
     * @param seqNo
     * @throws BadConnectionException
     */
    public DLChip(
        String base,
        int pinCount,
        int seqNo)
        throws BadConnectionException
    {
        super(seqNo);
        setDoc(new DLChipDoc(pinCount, base, this, seqNo));
        chipDoc().setBase(base);

        init();
    }

    /**
     * Initialize this view; called from a constructor.
     */
    public void init()
    {
        if (chipDoc() == null) {
            return;
        }

        // A null layout keeps the fixed setLocation of the LED panel from being overridden.
        setLayout(null);
        setFont(getFont().deriveFont(Font.BOLD));

        int nameWidth = (getFontMetrics(getFont()).stringWidth(chipDoc().getBase()));

        abSize(new Dimension(Math.max(nameWidth + 70, MINWIDTH), 30));

        // pinSetup runs before and after setSize because pin placement depends on the chip's
        // current size.
        pinSetup();
        setSize(abSize());
        pinSetup();
        chipDoc().ledsetup();
        aInit();
    } // init()

    /**
     * Creates a Chip component.
     * 
     * @param inCount
     *            The number of input pins
     * @param outCount
     *            The number of output pins
     * @param base
     *            The label
     * @param seqNo
     *            The sequence number
     * @throws BadConnectionException 
     */
    public DLChip(
        int inCount,
        int outCount,
        String base,
        int seqNo) 
        throws BadConnectionException
    {
        // The document takes only the total pin count, inputs plus outputs.
        this(base, inCount + outCount, seqNo);
    }

    /**
     * Reset the transient view state after deserialization.
     * 
     * @param s
     * @throws IOException
     * @throws ClassNotFoundException
     */
    private void readObject(ObjectInputStream s)
        throws IOException, ClassNotFoundException
    {
        s.defaultReadObject();
        // mousePin and the other transient fields are not restored by defaultReadObject, so they
        // are reset here.
        mousePin = -1;
        aInit();
    }

    /*
     * (non-Javadoc)
     * 
     * @see AbsPanel#initView()
     */
    @Override
    protected void initView()
    {
        super.initView();

        mousePin = -1;
        ledsetup();
    }

    /**
     * Return the document as a Chip document.
     * 
     * @return {@link DLChipDoc} document
     */
    public DLChipDoc chipDoc()
    {
        return (DLChipDoc) objDoc;
    }

    public JPanel ledsetup()
    {

        ledPanel = new JPanel();

        ledPanel.setLayout(new GridLayout(1, 0, 0, 0));

        return ledPanel;
    } // ledsetup()

    /**
     * Resize the chip to make room for its label and the given number of LEDs.
     * 
     * @param ctr
     *            The number of LEDs
     */
    public void fixSize(
        int ctr)
    {
        removeAll();
        add(ledPanel);
        ledPanel.setLocation(35, 20);
        ledPanel.setMinimumSize(new Dimension(DLLed.letWD * ctr, DLLed.letHT));
        ledPanel.setPreferredSize(new Dimension(DLLed.letWD * ctr, DLLed.letHT));
        ledPanel.setSize(new Dimension(DLLed.letWD * ctr, DLLed.letHT));
        // The label width is rechecked so adding LEDs never narrows the chip below its name.
        int nameWidth = (getFontMetrics(getFont()).stringWidth(chipDoc().getBase()));
        abSize(new Dimension(Math.max(nameWidth + 70, abSize().width), abSize().height));
        // 4 LEDs need 4*letWD+70 pixels; any LEDs raise the height from 30 to 50.
        abSize(new Dimension(Math.max(DLLed.letWD * ctr + 70, abSize().width), Math.max(abSize().height,
                (ctr > 0) ? 50 : 30)));
        setSize(abSize());
    }

    /**
     * Remove the embedded LED panel.
     */
    public void removeLed() {
        if (ledPanel != null)
            remove(ledPanel);
        
        ledPanel = null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * garvivo.view.AbsPanel#obj_mouseClicked(java.awt.event.MouseEvent)
     */
    @Override
    public void obj_mouseClicked(
        MouseEvent e)
    {
        DLPinDoc pin;
        Vector<PinPair> bundle;
        DLPinBankDoc pbDoc;

        if (e.getClickCount() == 1) {
            mousePin = choosePin(e);
            int pinNo = posToPin(mousePin);
            pin = chipDoc().getPin(pinNo);
            if (pin == null) {
                return;
            }

            // A fat pin stands for a whole bank and is handed to the canvas as a bundle of single
            // pins.
            if (pin.isFat()) {
                pbDoc = pin.getBank();
                bundle = new Vector<>();

                for (int i = pbDoc.getLoPin(); i < pbDoc.getHiPin(); i++) {
                    bundle.add(new PinPair(this, i));
                }
                ((CanvasPanel) getParent()).connectCallback(bundle);

                return;
            }
        }

        super.obj_mouseClicked(e);
    } // obj_mouseClicked()

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
     */
    @Override
    public void paintComponent(
        Graphics g)
    {
        super
            .paintComponent(g);

        Graphics2D g1 = (Graphics2D) g;

        int z1;
        int z2;
        int n;
        int w;
        FontMetrics fm;
        String label;
        int pinNo;
        String tmp;
        DLPinDoc pin;
        Color holdColor = selectLine();
        String base = chipDoc().getBase();

        Stroke holdStroke = g1.getStroke();

        selectFill(g, BGCOL);

        z1 = 30;
        z2 = getWidth() - 30;

        w = 10;

        g.fillRect(z1, 0, z2 - z1, getHeight() - 1);
        g.setColor(Color.black);
        g.drawRect(z1, 0, z2 - z1, getHeight() - 1);
        g.drawRect(z1 + 2, 2, z2 - z1 - 4, getHeight() - 5);

        g.setColor(holdColor);
        g.drawString(base, 35, 15);

        g.setColor(holdColor);
        g.setFont(getFont()
            .deriveFont(Font.ITALIC, 8f));
        fm = getFontMetrics(g
            .getFont());

        for (n = 0; n < chipDoc()
            .getInPinList().size(); n++) {
            pin = chipDoc()
                .getInPinList().get(n);
            if (pin == null) {
                continue;
            }

            pinNo = pin
                .getPinNo();
            label = pin.getLabel();
            hilitify(g1, n, Color.black);
            int strY = w + 9;
            g.drawLine(0, w, z1, w);
            // An empty label still counts as a label here, so nothing is drawn for that pin.
            if (label != null) {
                g.drawString(label, 0, strY);
            } else if (n >= chipDoc()
                .getMaxconnect() || chipDoc()
                .getConnect(pinNo) == null) {
                tmp =
                    (pin instanceof DLPinBankDoc) ? Integer.toString(((DLPinBankDoc) pin).getLoPin()) + "-"
                        + Integer.toString(((DLPinBankDoc) pin).getHiPin() - 1) : Integer.toString(pinNo);
                g.drawString(tmp, 0, strY);
            }
            w += 10;
        }

        g1.setStroke(holdStroke);
        w = 10;

        // n runs over overall pin positions, from the input count up to inputs plus outputs, so
        // hilitify gets each pin's position across both sides.
        for (n = chipDoc()
            .getInPinList().size(); n < chipDoc()
            .getInPinList().size()
            + chipDoc()
                .getOutPinList().size(); n++) {
            pin = chipDoc()
                .getOutPinList().get(n);
            if (pin == null) {
                continue;
            }

            pinNo = pin
                .getPinNo();

            label = pin.getLabel();
            hilitify(g1, n, Color.black);
            int strY = w + 9;
            g.drawLine(z2, w, getWidth(), w);
            if (label != null && label
                .length() > 0) {
                g.drawString(label, getWidth() - fm.stringWidth(label) - 2, strY);
            } else if (n >= chipDoc()
                .getMaxconnect() || chipDoc()
                .getConnect(pinNo) == null) {
                tmp =
                    (pin instanceof DLPinBankDoc) ? Integer.toString(((DLPinBankDoc) pin).getLoPin()) + "-"
                        + Integer.toString(((DLPinBankDoc) pin).getHiPin() - 1) : Integer.toString(pinNo);
                g.drawString(tmp, getWidth() - fm.stringWidth(tmp) - 1, strY);
            }
            w += 10;
        }
    } // paintComponent()

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#clone()
     */
    @Override
    public DLChip clone()
    {
        // The LED panel is detached before cloning so the copy does not share it; it is restored
        // afterwards.
        if (ledPanel != null) {
            remove(ledPanel);
        }

        JPanel tmp = ledPanel;
        ledPanel = null;

        DLChip other = (DLChip) super.clone();

        ledPanel = tmp;
        if (ledPanel != null) {
            add(ledPanel);
        }

        return other;
    } // clone()

    /*
     * (non-Javadoc)
     * 
     * @see
     * garvivo.view.AbsPanel#abs_mouseExited(java.awt.event.MouseEvent)
     */
    @Override
    public void abs_mouseExited(
        MouseEvent e)
    {
        mousePin = -1;
    } // abs_mouseExited()

    /*
     * (non-Javadoc)
     * 
     * @see
     * garvivo.view.AbsPanel#abs_mouseMoved(java.awt.event.MouseEvent)
     */
    @Override
    public void abs_mouseMoved(
        MouseEvent e)
    {
        CanvasPanel canvas;

        DLModel inModel = absDoc().getInModel();

        // Cleared before any early return so a stale highlight never survives a move.
        mousePin = -1;
        if (inModel == null) {
            return;
        }

        if (!(inModel
            .getCanvas() instanceof CanvasPanel)) {
            return;
        }

        canvas = (CanvasPanel) inModel
            .getCanvas();

        if (canvas.connectFlag == 0) {
            return;
        }
        mousePin = choosePin(e);
        canvas.repaint();

    } // abs_mouseMoved()

} // DLChip
