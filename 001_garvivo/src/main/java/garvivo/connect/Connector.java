/*
 * Models a drawn wire bundle as a document object. It is a chain of ConnectorPanel terminals
 * placed at the leg points, and each terminal carries multiplicity channels, so pin n sits at
 * panel n / multiplicity on channel n % multiplicity. Incoming bits are kept per pin in stateVec,
 * where -1 means unknown, and each channel's value is the OR over every panel's pin on that
 * channel, following links into neighbouring Connectors. Channel results are held in states and
 * sent out through the connection manager, either one channel at a time or as one aggregate
 * change. Adding or deleting terminals, or changing multiplicity, rebuilds the panels, the pin
 * numbers and the state arrays together, so these must stay in step.
 */
package garvivo.connect;

import garvivo.CanvasPanel;
import garvivo.DLFrame;
import garvivo.DLModel;
import garvivo.document.DLObjDoc;
import garvivo.document.DLPlugIn;
import garvivo.state.Simulate;
import garvivo.state.StateChangeEvent;
import garvivo.view.DLObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;

/**
 * Bundles wire connections, implementation
 *
 */
public class Connector extends DLObjDoc implements Serializable, Cloneable  {
    private static final long serialVersionUID = 1L;
    /**
     * Stroke for a single-channel wire; stroke1 is the thicker stroke drawn when multiplicity is
     * above 1.
     */
    private final static Stroke stroke0 = new BasicStroke(2.0f);
    private final static Stroke stroke1 = new BasicStroke(4.0f);
    public final static Color HCOL = Color.red;
    public final static Color FCOL = Color.black;
    public final static Color COL = Color.blue;
    public final static Color SCOL =  DLObject.SELECT;
    public final static Color BCOL = new Color(200, 200, 200);
    public final static Font mfont = new Font("Helvetica", Font.PLAIN, 9);
    public final static int labelHt = 12;
    /**
     * Offset between a leg point and its panel position: buildPanels adds it and reLeg subtracts
     * it. It also sizes the slash drawn across bundled wires.
     */
    public final static int slashW = 5;
    public final static int slashH = 5;
    private static String ADD = "add";
    private static String DELETE = "delete";
    private static String MULT = "multiplicity";
    /**
     * Current value of each channel, indexed 0 to multiplicity - 1. getState folds any pin number
     * onto its channel.
     */
    protected AtomicInteger[] states;
    /**
     * Transient, so it is null after deserialization until panelsForDoc rebuilds it from legs; the
     * null checks in the drawing and selection code cover that gap.
     */
    private transient Vector<ConnectorPanel> panels = null;
    private int multiplicity = 1;
    private int panelCount = 0;
    /**
     * Last known input bit per pin, with length legs * multiplicity; -1 marks a pin with no known
     * value, which getInputState skips.
     */
    private Integer[] stateVec = null;
    private Vector<Point> legs = null;
    /**
     * Maps a pin to the link that joins it to another Connector. checkState follows these links
     * instead of reading stateVec.
     */
    private HashMap<Integer, ConnectDoc> neighbors = new HashMap<>();
    private transient JPanel canvas = null;
    private boolean selected;
    private boolean splashed;

    public Connector(Vector<Point> legs, int seqNo, String saveMult) {
        super(0, null, seqNo);
        // Builds the panels and a stateVec sized for multiplicity 1 first; a saved multiplicity
        // then resizes the state through setMultiplicity. A non-numeric saveMult throws
        // NumberFormatException.
        initPanels(legs);
        if (saveMult != null)
            setMultiplicity(Integer.parseInt(saveMult));
    }

    public Connector(Vector<Point> legs, CanvasPanel canvas) {
        initPanels(legs);
        // setCanvas first detaches from any previous canvas, which is a no-op here because canvas
        // is still null.
        setCanvas(canvas);
    }
    
    // Reset multiplicity and the per-channel states
    @Override
    public void initDoc() {
        super.initDoc();
        multiplicity = 1;
        states = new AtomicInteger[multiplicity];
        for (int i = 0; i < multiplicity; i++)
            states[i] = new AtomicInteger(0);
    }

    public void initPanels(Vector<Point> legs) {
        setLegs(legs);
        buildPanels(legs);
        // Every pin starts unknown (-1) until an input or a neighbour supplies a value.
        stateVec = new Integer[legs.size() * multiplicity];
        Arrays.fill(stateVec, -1);
        panelCount = legs.size();
        maxconnect = legs.size() * multiplicity;
    }

    private void buildPanels(Vector<Point> legs) {
        panels = new Vector<>();
        ConnectorPanel last = null;
        for (Point p : legs) {
            Point q = (Point) p.clone();
            q.translate(slashW, slashH);
            ConnectorPanel cnp = new ConnectorPanel(q, this);
            // Looks up any existing manager connection for the panel, using its id as the key.
            cnp.setConnectDoc(getConMgr().getIdx(cnp.id()));
            if (last != null) {
                last.setNextPanel(cnp);
                cnp.setPrevPanel(last);
            }
            last = cnp;
            panels.add(cnp);
            cnp.setConnectDoc(getConMgr().getIdx(cnp.id()));
        }
        // Marks the two ends of the chain. The document location then follows the first panel.
        panels.get(0).first = true;
        panels.get(panels.size()-1).last=true;
        x = panels.get(0).getX();
        y = panels.get(0).getY();
    }

    public Vector<ConnectorPanel> getPanels() {
        return panels;
    }

    public void addToCanvas(JPanel canvas) {
        this.canvas = canvas;
        if (canvas instanceof CanvasPanel)
            ((CanvasPanel)canvas).addConnector(this);
        // Each panel is added as its own Swing component so it can be hit and dragged
        // independently.
        for (ConnectorPanel p : panels)
            canvas.add(p);
    }

    public void setCanvas(JPanel canvas) {
        removeFromCanvas();
        addToCanvas(canvas);
    }

    public JPanel getCanvas() {
        return canvas;
    }

    public void removeFromCanvas() {
        if (canvas == null)
            return;
        if (canvas instanceof CanvasPanel)
            ((CanvasPanel)canvas).removeConnector(this);
        for (ConnectorPanel p : panels)
            canvas.remove(p);            
    }

    public boolean polyCapture(MouseEvent e) {
        if (panels == null)
            return false;
        boolean ans = false;
        for (ConnectorPanel cp : panels)
            ans = ans || cp.polyCapture(e);
        return ans;
    }

    public void drawConnections(Graphics g) {
        if (panels == null)
            return;
        Graphics2D g2 = (Graphics2D) g;
        for (ConnectorPanel cp : panels) {
            ConnectorPanel next = cp.nextPanel;
            // The last panel has no successor, so drawing ends after the final segment.
            if (next == null)
                return;
            Color col = computeColor();
            g.setColor(selected ? SCOL : col);
            Point fPanel = cp.p0;
            Point lPanel = next.p0;
            Stroke holdStroke = g2.getStroke();
            // The stroke is swapped only for the line and restored before the slash and label,
            // which draw with the caller's stroke.
            g2.setStroke(multiplicity == 1 ? stroke0 : stroke1);
            g.drawLine(fPanel.x, fPanel.y, lPanel.x, lPanel.y);
            g2.setStroke(holdStroke);
            // The bundle mark goes on segment panels.size() / 2 - 1. With 4 panels that is segment
            // 1, between panels 1 and 2; with 2 or 3 panels it is segment 0.
            if (multiplicity > 1 && panels.indexOf(cp) == panels.size() / 2 - 1) {
                Point midPt = new Point((fPanel.x + lPanel.x) / 2, (fPanel.y + lPanel.y) / 2);
                g.drawLine(midPt.x - slashW, midPt.y + slashW, midPt.x + slashW, midPt.y - slashW);

                Font hold = g.getFont();
                g.setFont(mfont);
                g.drawString(Integer.toString(multiplicity), midPt.x + slashW + 2, midPt.y - 3);
                g.setFont(hold);
            }
        }
    }

    public Color computeColor() {
        return Connection.computeColor(getState(0, multiplicity), multiplicity, COL, HCOL);
    }

    public void reLeg(int id, Point loc) {
        Point q = (Point) loc.clone();
        // Undoes the slashW/slashH offset applied in buildPanels, so legs stay in leg coordinates;
        // an id of -1 leaves the legs unchanged.
        q.translate(-slashW, -slashH);
        if (id != -1)
            getLegs().setElementAt(q, id);
    }

    // Do not create pins
    @Override
    public DLObjDoc.Sex getSex(int pinNo) {
        return Sex.NEUTER;
    }

    // Do not create views
    @Override
    public DLObject objForDoc() {
        return null;
    }
    
    @Override
    public DLModel.GateId getType() {
        return DLModel.GateId.CONNECTOR;
    }
    
    // Pin to view
    public DLObject getView(int pinNo) {
        // Pin 5 with multiplicity 2 maps to panel 2.
        return panels.get(pinToPos(pinNo));
    }

    @Override
    public boolean isOutput(int pinNo) {
        ConnectDoc cx = getConMgr().getIdx(pinNo);
        if (cx == null)
            return false;
        // A pin counts as an output when this Connector is the link's source, or when it is the
        // destination and the source is another Connector. So links between two Connectors count
        // in both directions.
        if (this != cx.getSource() && 
                (!(this == cx.getDest() && cx.getSource() instanceof Connector)))
            return false;
        return true;
    }

    @Override
    public boolean isInput(int pinNo) {
        ConnectDoc cx = getConMgr().getIdx(pinNo);
        if (cx == null)
            return false;
        // Mirror of isOutput: a destination pin, or a source pin whose far end is another
        // Connector, counts as input.
        if (this != cx.getDest() && 
                (!(this == cx.getSource() && cx.getDest() instanceof Connector)))
            return false;
        return true;
    }
  
    @Override
    public void stateChanged(ChangeEvent event) {
        StateChangeEvent stateEvent = (StateChangeEvent) event;
        if (conMgr == null)
            return;
        // Only events that ask for a check are evaluated, and their old and new values must be
        // Longs.
        if (stateEvent.triggerCheck()) {
            long oldVal = (Long) stateEvent.getOldVal();
            long newVal = (Long) stateEvent.getNewVal();
            evalState(stateEvent.getSource(), stateEvent.getSPin(), stateEvent.getDPin(), oldVal, newVal, stateEvent.getIdx(), stateEvent.getLen());
        }
    }

    @Override
    public synchronized void evalState(DLObjDoc source, int sPin, int dPin, long oldVal, long newVal, int idx, int len) {
        if (!isInput(dPin))
            return;
        for (int i = 0; i < len; i++) {
            // Unpacks len bits of newVal, lowest first, into consecutive pins. For example, len 2
            // and newVal 0b01 give stateVec[dPin] = 1 and stateVec[dPin + 1] = 0.
            stateVec[dPin + i] = (int) (newVal & 1);
            newVal = newVal >> 1;
            if (DLPlugIn.isNOAGGREGATE())
                resetState((dPin + i) % multiplicity);
        }
        if (!DLPlugIn.isNOAGGREGATE())
            setState(getMyState(), source, sPin);
    }
    
    private void resetState() {
        for (int i = 0; i < getMultiplicity(); i++)
            resetState(i);
    }
    
    private void resetState(int offset) {
        setState(getInputState(offset, false), offset);
    }

    // pin to state value
    @Override
    public int getState(int n) {
        return states[n % multiplicity].get();
    }

    public long getMyState() {
        long ans = 0;
        for (int i = 0; i < multiplicity; i++)
            ans |= ((long)getInputState(i, false)) << i;
        return ans;
    }
    
    public void setState(long stateVal, DLObjDoc source, int sPin) {
        long oldstate = 0;
        long mask = 1;
        for (int i = 0; i < multiplicity; i++) {
            // (stateVal & mask) >> i isolates bit i. The previous channel values are packed into
            // oldstate the same way, so it can be compared with stateVal.
            oldstate |= ((long)states[i].getAndSet((int)((stateVal & mask) >> i))) << i;
            mask <<= 1;
        }
        // The channel values are stored even when unpowered; only the notifications are skipped.
        if (!Simulate.isPowered())
            return;
        // An unchanged value is still sent while the model is priming, so listeners receive
        // initial values.
        if (oldstate == stateVal && ( getInModel() == null || !getInModel().priming))
            return;
        if (getConMgr() == null)
            return;
        for (int i = 0; i < panelCount; i++) {
            int pinNo = i * multiplicity;
            // Fires one aggregate change per panel, covering that panel's pin range; with
            // multiplicity 2 the panel at position 1 covers pins 2 to 3.
            getConMgr().fireAggregateChange(pinNo, pinNo + multiplicity - 1, oldstate, stateVal, source, sPin);
        }            
    }
    
    public void setState(int stateVal, int offset) {
        int oldstate = states[offset].getAndSet(stateVal);
        if (!Simulate.isPowered())
            return;
        if (oldstate == stateVal && ( getInModel() == null || !getInModel().priming))
            return;
        if (getConMgr() == null)
            return;
        for (int i = 0; i < panelCount; i++) {
            // Pins on the same channel are multiplicity apart. For example, channel 1 with
            // multiplicity 2 fires on pins 1, 3, 5 and so on.
            int pinNo = i * multiplicity + offset;
            // While priming with an unchanged value, pins for which checkPrime returns true are
            // skipped.
            if (oldstate != stateVal || !checkPrime(pinNo))
                getConMgr().fireStateChange(pinNo, oldstate, stateVal);
        }
    }
    
    private int getInputState(int pinNo) {
        return getInputState(pinNo, true);
    }

    private int getInputState(int pinNo, boolean ignore) {
        int ans = 0;
        // With ignore set, the panel at pinNo's position is left out, so a value that came in from
        // there is not reflected back to it.
        int ignorePos = pinToPos(pinNo);
        int offset = channel(pinNo);
        for (int i = 0; i < panelCount; i++)
            if (i != ignorePos || !ignore) {
                int v = checkState(posToPin(i,offset));
                if (v != -1)
                    ans |= v;
            }
        return ans;
    }

    private int checkState(int pin) {
        ConnectDoc nbr = getNeighbors().get(pin);
        if (nbr == null) {
            // Input pins without a neighbour link refresh their entry from the manager's current
            // state; other pins keep the value stored by evalState.
            if (isInput(pin))
                stateVec[pin] = getConMgr().stateOf(pin);
            return stateVec[pin];
        } else {
            Connector other = (Connector) getConMgr().other(nbr);
            int otherPin = getConMgr().otherPin(nbr);
            // Asks the neighbour to OR its own panels on that channel, excluding the shared pin,
            // which avoids echoing this Connector's value back.
            return other.getInputState(otherPin);
        }
    }
    
    // Change the way location interpreted!
    @Override
    public int getX() {
        return panels.get(0).getX();
    }

    @Override
    public int getY() {
        return panels.get(0).getY();
    }

    @Override
    public Point getLocation() {
        return panels.get(0).getLocation();
    }

    @Override
    public void setLocation(int x, int y) {
        Point pp = getLocation();
        // Converts the absolute target into a shift relative to the first panel, then resyncs the
        // stored x and y.
        moveTo(x - pp.x, y - pp.y);
        this.x = getX();
        this.y = getY();
    }

    public void moveTo(int dx, int dy) {
        // Rebuilds legs from the panels' moved points, inserting each one at the panel's id.
        legs = new Vector<Point>();
        for (ConnectorPanel panel : panels) {
            panel.moveTo(dx, dy);
            legs.add(panel.id(), panel.getP0());
        }
    }
    
    @Override
    public void setSplashed(boolean splashed) {
        this.splashed = splashed;
    }
    
    @Override
    public boolean isSplashed() {
        return splashed;
    }
    
    @Override
    public void setSelected(Rectangle r, boolean mode) { 
        // In add mode an already selected Connector stays selected; otherwise it is selected only
        // if every panel lies inside r.
        if( mode && isSelected())
            return;
        boolean ans = true;
        for( ConnectorPanel p: panels)
            ans = ans && r.contains( p.getBounds());
        setSelected( ans);
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;  
        if (panels != null)  {
            for (ConnectorPanel pnl : panels)
                pnl.setSelected(selected);    
        }
    }
    
    @Override
    public boolean isSelected() {
        return selected;
    }
    
    // Pin feed through not needed
    @Override
    public void addConnection(ConnectDoc cx) {
        super.addConnection(cx);
        // Attaches the link to the panel that owns the pin, then recomputes every channel, because
        // a new source can change the OR.
        addConnectDoc(cx, getConMgr().myPin(cx));
    }
    
    @Override
    public void addConnectionDirect(ConnectDoc cx) {
        addConnection(cx);
    }
   
    @Override
    public void addConnectDoc(ConnectDoc cx) {
        addConnection(cx);
    }
    
    private void addConnectDoc(ConnectDoc cn, int pin) {
        int pos = pinToPos(pin);
        if (panels != null)
            panels.get(pos).setConnectDoc(cn);
        resetState();
    }
    
    // Divert to the pin connection methods above
    @Override
    public ConnectDoc atSourcePin(ConnectDoc cx) {
        return getConMgr().atPin(cx);
    }

    @Override
    public ConnectDoc atDestPin(ConnectDoc cx) {
        return getConMgr().atPin(cx);
    }
    
    public void removeConnectDoc(int pin) {
        if (panels != null)
            panels.get(pinToPos(pin)).setConnectDoc(null);
    }
    
    @Override
    public void deleteConnectDoc(ConnectDoc cxn) {
        super.deleteConnectDoc(cxn);
        // Finds which end of the link belongs to this Connector, so the right pin is cleared.
        int pin = this.equals(cxn.source) ? cxn.getSPin() : cxn.getDPin();
        removeConnectDoc(pin);
        for (int i = 0; i < getMultiplicity(); i++)
            if (pin + i < stateVec.length)
                stateVec[pin + i] = -1;
        resetState();
    }
    
    private void removeAllConnections() {
        if (getInModel() != null)
            getInModel().removeAllConnectsTo(this);
    }

    public void panelsForDoc() {
        initPanels(getLegs());
    }

    @Override
    public Connector clone() {
        Connector other = (Connector)super.clone();
        // Gives the copy fresh channel and pin state arrays, so it does not share state with the
        // original.
        other.reInit();
        return other;
    }
    
    @Override
    public void detach() {
        super.detach();
        // Drops all neighbour links and panel links, so state is no longer gathered through them.
        setNeighbors(new HashMap<>());
        if (panels == null)
            return;
        for (ConnectorPanel p : panels)
            p.setConnectDoc(null);
    }

    public int getMultiplicity() {
        return multiplicity;
    }

    public void setMultiplicity(int multiplicity) {
        // Connections are removed first because every pin number depends on multiplicity and the
        // old numbering becomes invalid.
        removeAllConnections();
        this.multiplicity = multiplicity;
        maxconnect = getLegs().size() * multiplicity;
        reInit();
    }

    private void reInit() {
        stateVec = new Integer[stateVec.length * multiplicity];
        states = new AtomicInteger[multiplicity];
        for (int i = 0; i < multiplicity; i++)
            states[i] = new AtomicInteger(0);
        // All channels restart at 0 and all pins at unknown.
        Arrays.fill(stateVec, -1);
    }

    @Override
    public void reset(boolean b) {
        super.reset(b);
        resetState();
    }

    public int posToPin(int posNo) {
        return posToPin(posNo, 0);
    }

    public int pinToPos(int pinNo) {
        // Pin 5 with multiplicity 2 is at position 2, and channel(5) is 1; posToPin(2, 1) gives 5
        // again.
        return pinNo / getMultiplicity();
    }

    public int channel(int pinNo) {
        return pinNo % getMultiplicity();
    }

    public int posToPin(int posNo, int offset) {
        return posNo * getMultiplicity() + offset;
    }

    public void setLegs(Vector<Point> legs) {
        this.legs = legs;
    }

    public Vector<Point> getLegs() {
        return legs;
    }

    public void setNeighbors(HashMap<Integer, ConnectDoc> neighbors) {
        this.neighbors = neighbors;
    }

    public HashMap<Integer, ConnectDoc> getNeighbors() {
        return neighbors;
    }

    public enum Action {
        ADD, DELETE;
    }

    public void changePoints(int id, Point loc, Action op) {
        JPopupMenu contextMenu = new JPopupMenu();
        contextMenu.add(new JMenuItem("Actions:"));
        JMenuItem item1 = null;
        switch (op) {
        case ADD:
            item1 = new JMenuItem("Add Terminal");
            item1.setActionCommand(ADD);
            break;
        case DELETE:
            item1 = new JMenuItem("Delete Terminal");
            item1.setActionCommand(DELETE);
            // Delete is disabled when there are fewer than 3 panels, so a wire always keeps at
            // least two terminals.
            if (panels.size() < 3)
                item1.setEnabled(false);
            break;
        default:
        }
        item1.addActionListener(popupActionListener(id, loc));
        contextMenu.add(item1);
        item1 = new JMenuItem("Set Multiplicity");
        item1.setActionCommand(MULT);
        contextMenu.add(item1);
        item1.addActionListener(popupActionListener(id, loc));
        // An added terminal's menu is shown on the canvas, and a deleted one's on the panel
        // itself, at loc.
        contextMenu.show(op.equals(Action.ADD) ? canvas : panels.get(id), loc.x, loc.y);
        getInModel().setDirty(true);
    }

    ActionListener popupActionListener(final int id, final Point loc) {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (e.getActionCommand().equals(ADD)) {
                    // The new terminal is inserted after the panel that was clicked.
                    addTerminal(id + 1, loc);
                } else if (e.getActionCommand().equals(DELETE)) {
                    deleteTerminal(id, loc);
                } else if (e.getActionCommand().equals(MULT)) {
                    newMult();
                }
            }
        };
    }

    private void newMult() {
        setSelected(false);
        String txt = javax.swing.JOptionPane.showInputDialog(DLFrame.frame, "Enter Multiplicity:", "Multiplicity", JOptionPane.INFORMATION_MESSAGE);
        if (txt == null)
            return;
        try {
            int multiplicity = Integer.parseInt(txt);
            if (multiplicity < 1)
                return;
            setMultiplicity(multiplicity);
        } catch (NumberFormatException e) {
        }
        canvas.repaint();
    }

    private void addTerminal(int id, Point loc) {
        // The leg keeps the raw point while the panel is placed at the grid-snapped point. Linking
        // needs existing panels at both id - 1 and id.
        getLegs().add(id, loc);
        Point p = canvas instanceof CanvasPanel ? ((CanvasPanel) canvas).gridify(loc) : loc;
        ConnectorPanel cnp = new ConnectorPanel(p, this);
        ConnectorPanel last = panels.get(id - 1);
        ConnectorPanel next = panels.get(id);
        cnp.setPrevPanel(last);
        cnp.setNextPanel(next);
        last.setNextPanel(cnp);
        next.setPrevPanel(cnp);
        panels.add(id, cnp);
        canvas.add(cnp);
        // Pin numbers are renumbered before the counts change, because rePin derives them from
        // panel positions.
        rePin();
        panelCount = getLegs().size();
        maxconnect = getLegs().size() * multiplicity;
        Vector<Integer> tmp = new Vector<Integer>();
        tmp.addAll(Arrays.asList(stateVec));
        for (int i = 0; i < getMultiplicity(); i++)
            tmp.add((id * multiplicity), -1);
        stateVec = tmp.toArray(new Integer[0]);
        cnp.drawovals = true;
        canvas.repaint();
    }
        
    private void deleteTerminal(int id, final Point loc) {
        ConnectorPanel cnp = panels.get(id);
        ConnectorPanel last = id > 0 ? panels.get(id - 1) : null;
        ConnectorPanel next = id < panels.size() - 1 ? panels.get(id + 1) : null;
        // Joins the neighbours on either side to each other, so the chain skips the removed panel;
        // at an end the survivor's link becomes null.
        if (last != null) {
            last.setNextPanel(next);
            if (next != null)
                next.setPrevPanel(last);
        }
        if (next != null) {
            next.setPrevPanel(last);
            if (last != null)
                last.setNextPanel(next);
        }
        ConnectDoc cxn = cnp.getConnectDoc();
        if (cxn != null)
            getInModel().removeConnectDoc(cxn);
        canvas.remove(cnp);
        panels.remove(cnp);
        rePin();
        getLegs().remove(id);
        panelCount = getLegs().size();
        maxconnect = getLegs().size() * multiplicity;
        Vector<Integer> tmp = new Vector<Integer>();
        tmp.addAll(Arrays.asList(stateVec));
        for (int i = 0; i < getMultiplicity(); i++)
            tmp.remove(id * multiplicity);
        stateVec = tmp.toArray(new Integer[0]);
        canvas.repaint();
    }
    
    private void rePin() {
        // Neighbour links are cleared here, and the connection manager's rePin is relied on to
        // rebuild its pin mapping.
        setNeighbors(new HashMap<Integer, ConnectDoc>());
        for (ConnectorPanel panel : panels) {
            ConnectDoc cn = panel.getConnectDoc();
            if (cn == null) {
                continue;
            }
            // Each linked panel is renumbered to channel 0 of its position, on whichever end of
            // the link this Connector is.
            int newPin = posToPin(panel.id());
            if (this.equals(cn.source) ) {
                cn.setSPin(newPin);
            } else {
                cn.setDPin(newPin);
            }
        }
        getConMgr().rePin();
    }

}
