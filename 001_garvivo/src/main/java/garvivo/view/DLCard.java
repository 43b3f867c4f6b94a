/*
 * Shows a card, a chip-like box that owns an inner model, in one of two forms. Collapsed, it
 * paints a pink body with one 10-pixel row per pin on each side. Expanded ("splash mode"), it
 * grows to the inner model's bounds, paints a background that alternates with nesting depth, and
 * draws the inner model's connections. A click that passes the checks in obj_mouseClicked toggles
 * the form through splashCanvas, deferred with invokeLater. The stored translation is negated
 * after every toggle, and size changes climb through fixSize() to every enclosing DLCard.
 */
package garvivo.view;

import garvivo.CanvasPanel;
import garvivo.DLModel;
import garvivo.connect.BadConnectionException;
import garvivo.connect.ConnectDoc;
import garvivo.connect.util.PinPair;
import garvivo.document.DLCardDoc;
import garvivo.document.pin.DLPinBankDoc;
import garvivo.document.pin.DLPinDoc;
import garvivo.util.DLTools;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The user view of a {@link DLCardDoc} object.
 */
public class DLCard // DLCard
    extends
        DLAbstract
    implements
        Cloneable,
        Serializable
{

        private static final long serialVersionUID = 1L;

        /**
         * The minimum width of a card, in pixels.
         */
        static final int MINWIDTH = 100;

        /**
         * The constant name "pin".
         */
        static final String PIN = "pin";

        /**
         * For "splash mode", when chips are expanded and on foreground, the
         * background color pattern for selected objects.
         */
        static final Color[] splashSelected = { Color.lightGray, Color.darkGray };

        /**
         * For "splash mode", when chips are expanded and on foreground, the
         * background color pattern.
         */
        static final Color[][] mainBg =
            {
                { new Color(255, 255, 200), new Color(255, 255, 200).darker() },
                { new Color(200, 255, 255), new Color(200, 255, 255).darker() } };

        /**
         * Whether this card is expanded or not.
         */
        public transient boolean splashMode = false;

        /**
         * The pin being moused-over.
         */
        transient int mousePin = -1;

        /**
         * Color alternation index.
         */
        transient int colorIdx = 0;

        /**
         * The expanded-card translation distance.
         */
        transient Point translation;

        /**
         * The JPanel embedded for LEDs
         */
        public transient JPanel ledPanel = null;

        /**
         * The width of the card label, in pixels.
         */
        private int nameWidth;

        /**
         * Instantiate a Card view together with a new Card document.
         * 
         * @param base
         *            The card label
         * @param seqNo
         *            The sequence number
         */
        public DLCard(
            String base,
            int seqNo)
            throws BadConnectionException
        {
            // Passes 0 to the base constructor; the card document is then built with this view, so
            // init can read the label from it.
            super(0);

            setDoc(new DLCardDoc(base, this, seqNo));
            init();
            aInit();
        }

        /**
         * Instantiate an ordinary Card view from a document.
         * 
         * @param doc
         *            The Card document.
         */
        public DLCard(DLCardDoc doc) // DLCard
        {
            // Only the base class is set up here; unlike the other constructor, this one calls
            // neither init nor aInit.
            super(doc);
        }

        /**
         * Initialize this view; called from a constructor.
         */
        public void init()
        {
            // Without a document there is no label to measure, so no size is set.
            if (cardDoc() == null) {
                return;
            }

            setFont(getFont().deriveFont(Font.BOLD));

            // The label is measured in the bold font just set, because that is the font
            // paintComponent uses for the label.
            nameWidth = (getFontMetrics(getFont()).stringWidth(cardDoc().getBase()));

            // Width is the label width plus 70, never below MINWIDTH; height is fixed at 30. For
            // example, a 20-pixel label gives 100 and a 60-pixel label gives 130.
            abSize(new Dimension(Math.max(nameWidth + 70, MINWIDTH), 30));
            // abSize holds the collapsed size that splashCanvas restores when contracting.
            setSize(abSize());
        } // init()

        /*
         * (non-Javadoc)
         * 
         * @see AbsPanel#initView()
         */
        @Override
        protected void initView()
        {
            super.initView();

            // A reinitialised view always starts collapsed with no pin highlighted.
            splashMode = false;
            mousePin = -1;
        }

        /**
         * Return the document as a Card document.
         * 
         * @return {@link DLCardDoc} document
         */
        public DLCardDoc cardDoc()
        {
            // Casts the shared objDoc field; a document that is not a DLCardDoc throws
            // ClassCastException here.
            return (DLCardDoc) objDoc;
        }

        /*
         * (non-Javadoc)
         * 
         * @see garvivo.view.DLAbstract#postDoc()
         */
        @Override
        public void postDoc()
        {
            cardDoc().propChangeInstall();
        }

        public JPanel ledsetup()
        {
            ledPanel = new JPanel();
            // GridLayout with 0 columns and 1 row places every added LED in one horizontal strip.
            ledPanel.setLayout(new GridLayout(1, 0, 0, 0));
            return ledPanel;
        } // ledsetup()

        /**
         * Resize the card to make room for the given number of LEDs.
         * 
         * @param ctr
         *            The number of LEDs
         */
        public void fixSize(
            int ctr)
        {
            // Drops every child component and then re-adds only the LED panel, so ledsetup must
            // already have created ledPanel.
            removeAll();
            add(ledPanel);
            ledPanel.setLocation(35, 20);
            // The strip is letWD pixels per LED and letHT high; minimum, preferred and actual
            // sizes are set alike.
            ledPanel.setMinimumSize(new Dimension(DLLed.letWD * ctr, DLLed.letHT));
            ledPanel.setPreferredSize(new Dimension(DLLed.letWD * ctr, DLLed.letHT));
            ledPanel.setSize(new Dimension(DLLed.letWD * ctr, DLLed.letHT));

            // The card only grows. Width becomes at least the strip plus 70, and height at least
            // 50 once any LED exists, otherwise at least 30. With ctr 0 the current size is kept.
            abSize(new Dimension(Math.max(DLLed.letWD * ctr + 70, abSize().width), Math.max(abSize().height,
                (ctr > 0) ? 50 : 30)));
            setSize(abSize());
        }

        /**
         * Remove the embedded LED panel.
         */
        public void removeLed() {
            // Accepts an absent panel; afterwards ledPanel is null, so fixSize(int) needs a new
            // ledsetup first.
            if (ledPanel != null)
                remove(ledPanel);
            
            ledPanel = null;
        }

        /*
         * (non-Javadoc)
         * 
         * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
         */
        @Override
        public void paintComponent(
            Graphics g)
        {
            super.paintComponent(g);

            Graphics2D g1 = (Graphics2D) g;

            // The selection colour is captured before any drawing changes the graphics colour, and
            // is reused for the label and pin text.
            Color holdColor = selectLine();
            DLModel model = cardDoc().getModel();

            String base = cardDoc().getBase();

            if (splashMode) {
                // lon indexes COLD, HOT and the background pair, so one index drives both the
                // connection and the fill colours.
                int lon = getLightIdx();
                Color[] col = mainBg[colorIdx];

                // The card's own connections are drawn before the background fill, so the fill
                // covers any part of them inside the card.
                for (ConnectDoc cx : cardDoc().connects()) {
                    if (cx == null || cx.getView() == null) {
                        continue;
                    }
                    cx.getView().drawConnection(g, COLD[lon], HOT[lon], getLocation(), this);
                }
                // A selected card uses splashSelected; otherwise colorIdx picks the yellow or cyan
                // row of mainBg.
                g.setColor(selected ? splashSelected[lon] : col[lon]);
                g.fillRect(0, 0, getWidth() - 1, getHeight() - 1);
                g.setColor(selectLine());
                g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
                // The label sits at y=12, inside the 18-pixel top margin that splashCanvas leaves
                // above the inner model.
                g.drawString(base, 3, 12);

                if (model == null) {
                    return;
                }
                // Inner connections are drawn last, so they lie on top of the background.
                model.drawConnections(g, COLD[lon], HOT[lon]);

            } else {

                int z1;
                int z2;
                int n;
                int w;
                FontMetrics fm;
                String label;
                int pinNo;
                String tmp;
                DLPinDoc pin;

                Stroke holdStroke = g1.getStroke();

                selectFill(g, Color.pink);

                // The body spans from x=30 to 30 pixels short of the right edge; the margins hold
                // the pin stubs and their text.
                z1 = 30;
                z2 = getWidth() - 30;

                // w is the y of the current pin row: it starts at 10 and steps 10 per drawn pin,
                // with the text baseline 9 below it.
                w = 10;

                g.fillRect(z1, 0, z2 - z1, getHeight() - 1);
                g.setColor(Color.black);
                g.drawRect(z1, 0, z2 - z1, getHeight() - 1);
                // The inner border turns red when the model is locked, the same state that stops
                // obj_mouseClicked from toggling.
                if (model != null && model.isLocked()) {
					g.setColor(Color.red);
				}
                g.drawRect(z1 + 2, 2, z2 - z1 - 4, getHeight() - 5);

                g.setColor(holdColor);
                g.drawString(base, 35, 15);

                if (model == null) {
                    return;
                }

                g.setColor(holdColor);
                // Pin text uses an 8-point italic font; fm measures it so output text can be
                // right-aligned.
                g.setFont(getFont().deriveFont(Font.ITALIC, 8f));
                fm = getFontMetrics(g.getFont());
                // n runs to the size of the model's full pin list while reading the input list.
                // Null entries are skipped without advancing w, so they take no row.
                for (n = 0; n < model.getPinList().size(); n++) {
                    pin = model.getInPinList().get(n);
                    if (pin == null) {
						continue;
					}

                    pinNo = pin.getPinNo();
                    label = pin.getView().getLabel();
                    hilitify(g1, n, Color.black);
                    int strY = w + 9;
                    g.drawLine(0, w, z1, w);
                    // A non-empty label wins. Otherwise the number is shown only when n is at or
                    // past getMaxconnect or the card has no connection for that pin, so connected
                    // pins show no text.
                    if (label != null && label.length() > 0) {
                        g.drawString(label, 0, strY);
                    } else if (n >= cardDoc().getMaxconnect() || cardDoc().getConnect(pinNo) == null) {
                        // A pin bank shows its inclusive range (low 4 and high 8 give "4-7"); a
                        // single pin shows its number.
                        tmp =
                            (pin instanceof DLPinBankDoc) ? Integer.toString(((DLPinBankDoc) pin).getLoPin()) + "-"
                                + Integer.toString(((DLPinBankDoc) pin).getHiPin() - 1) : Integer.toString(pinNo);

                        g.drawString(tmp, 0, strY);
                    }
                    w += 10;
                }

                // Restores the stroke saved before the input pins were highlighted.
                g1.setStroke(holdStroke);

                // Output rows restart at y=10, so they line up with the input rows on the opposite
                // side.
                w = 10;
                for (n = 0; n < model.getPinList().size(); n++) {
                    pin = model.getOutPinList().get(n);
                    if (pin == null) {
						continue;
					}
                    pinNo = pin.getPinNo();
                    label = pin.getView().getLabel();
                    hilitify(g1, n, Color.black);
                    int strY = w + 9;
                    g.drawLine(z2, w, getWidth(), w);
                    // Unlike the input side, any non-null label, even an empty one, is drawn and
                    // suppresses the number.
                    if (label != null) {
                        // Right-aligned 2 pixels from the edge: a 20-pixel label on a 120-pixel
                        // card starts at x=98.
                        g.drawString(label, getWidth() - fm.stringWidth(label) - 2, strY);
                    } else if (n >= cardDoc().getMaxconnect() || cardDoc().getConnect(pinNo) == null) {
                        tmp =
                            (pin instanceof DLPinBankDoc) ? Integer.toString(((DLPinBankDoc) pin).getLoPin()) + "-"
                                + Integer.toString(((DLPinBankDoc) pin).getHiPin() - 1) : Integer.toString(pinNo);

                        g.drawString(tmp, getWidth() - fm.stringWidth(tmp) - 1, strY);
                    }
                    w += 10;
                }
            }
        } // paintComponent()

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Object#clone()
         */
        @Override
        public DLCard clone()
        {
            JPanel tmp = null;

            // The LED panel is detached and the field nulled before copying, so the copy is made
            // while the panel is neither referenced nor a child; both are restored afterwards.
            if (ledPanel != null) {
                remove(ledPanel);
                tmp = ledPanel;
                ledPanel = null;
            }

            DLCard other = (DLCard) super.clone();

            if (tmp != null) {
                ledPanel = tmp;
                add(ledPanel);
            }

            return other;
        } // clone()

        /**
         * Expand or contract this card.
         * 
         * @param mode
         *            Whether to expand or contract the card
         */
        public void splashCanvas(
            boolean mode)
        {
            // Asking for the current mode does nothing.
            if (mode == splashMode) {
                return;
            }

            // The cast needs a JPanel parent; an unparented card is left unchanged.
            JPanel parent = (JPanel) getParent();
            if (parent == null) {
                return;
            }

            DLModel model = cardDoc().getModel();

            if (mode) {
                // bounds[0] and bounds[1] serve as the inner model's top-left and bottom-right
                // corners. Corners (50,60) and (250,160) give translation (-40,-42) and a size of
                // 220 by 128: 10 pixels left and right, 18 above, 10 below.
                Point[] bounds = model.computeBounds();
                translation = new Point(10 - bounds[0].x, 18 - bounds[0].y);

                setSize(new Dimension(bounds[1].x - bounds[0].x + 20, bounds[1].y - bounds[0].y + 28));

                setPreferredSize(getSize());
                model.splashify(translation, mode);
                // The LED panel is removed while expanded and re-added on contraction.
                if (ledPanel != null)
                    remove(ledPanel);
            } else {
                if (splashMode) {
                    model.splashify(translation, mode);
                }
                // Contracting returns to the collapsed size kept in abSize.
                setSize(abSize());
                setPreferredSize(getSize());
                if (ledPanel != null)
                    add(ledPanel);
            }
            // After negation, (-40,-42) is stored as (40,42), so the contracting call passes the
            // reverse of the expanding shift.
            translation = new Point(-translation.x, -translation.y);
            // setConnect runs in both directions.
            setConnect(model, mode);

            splashMode = mode;

            // An enclosing card must recompute its size because this card's size just changed.
            if (isParentDLCard(parent)) {
                ((DLCard) parent).fixSize();
            }

            // A top-level card uses row 0 of mainBg; a card inside another takes the opposite row
            // of its parent, so nesting alternates 0, 1, 0.
            colorIdx = ((getParent() == null) || (getParent() instanceof CanvasPanel)) ? 0 : 1 - ((DLCard) getParent()).colorIdx;

            if (parent != null) {
                if (mode) {
                    // Z-order index 0 is the topmost child, so an expanded card is drawn above its
                    // siblings.
                    parent.setComponentZOrder(this, 0);
                }
                parent.repaint();
            }
            // Lays out the parent again after the size change.
            parent.validate();

        } // splashCanvas()

        /**
         * Mark the connected pins as externally connected.
         * Called from {@link #splashCanvas(boolean)}.
         * 
         * @param model
         *            The parent model
         * @param mode
         *            Whether expanded or contracted
         */
        public void setConnect(
            DLModel model,
            boolean mode)
        {
            ConnectDoc cx;
            // For each index of the model's pin list with a card connection at the same index,
            // marks that pin as externally connected; the mode does not change this.
            for ( int i = 0; i < model.getPinList().size(); i++) {
                cx = cardDoc().getConnect(i);
                if (cx == null) {
					continue;
				}

                DLPinDoc pin = model.getPinList().get(i);
                Point pp = pin.getView().getLocation();
                pin.setExtConnect(true);
                pp.translate(pin.getView().getConnectOffset(0).x, pin.getView().getConnectOffset(0).y);
            }
        } // setConnect()

        /**
         * If this card is contained in another, ensure its size is correct.
         */
        void fixSize()
        {
            // Uses the same margins as splashCanvas (20 wide, 28 high), then recurses through each
            // enclosing DLCard and stops at the first non-card container.
            DLModel model = cardDoc().getModel();
            Point[] bounds = model.computeBounds();

            setSize(new Dimension(bounds[1].x - bounds[0].x + 20, bounds[1].y - bounds[0].y + 28));
            setPreferredSize(getSize());

            Container parent = getParent();
            if (isParentDLCard(parent)) {
                ((DLCard) parent).fixSize();
            }
        }

        /**
         * Whether parent is a nested DLCard.
         * 
         * @param parent
         *            The container
         * @return Whether a DLCard
         */

        boolean isParentDLCard(
            Container parent)
        {
            // instanceof is false for null, so an unparented card counts as top level.
            return parent instanceof DLCard;
        }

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
         * garvivo.view.AbsPanel#obj_mouseClicked(java.awt.event.MouseEvent)
         */
        @Override
        protected void obj_mouseClicked(
            MouseEvent e)
        {
            DLPinDoc pin;
            Vector<PinPair> bundle;
            DLPinBankDoc pbDoc;

            DLModel model = cardDoc().getModel();

            if (e.getClickCount() == 1) {

                // A single right-click only opens the context menu.
                if (DLTools.isButton3(e)) {
                    showContextMenu(e);
                    return;
                }

                // When multiple objects (including DLCard objects) are
                // overlapping, ensure that they show correctly from back to
                // front, from bottom to top.

                if ((getParent() != null) && !isParentDLCard(getParent())) {
                    // Re-adding at index 0 moves the card to the top of its non-card parent.
                    getParent().add(this, 0);
                }
                if (!splashMode) {
                    // Pins are hit-tested only when collapsed: choosePin's position is mapped by
                    // posToPin, and a miss ends handling.
                    mousePin = choosePin(e);
                    int pinNo = posToPin(mousePin);
                    pin = cardDoc().getPin(pinNo);
                    if (pin == null) {
                        return;
                    }
                    // A bank pin yields one PinPair per pin from getLoPin up to getHiPin exclusive
                    // (4 and 8 give pins 4-7), sent as one request; outside a CanvasPanel the
                    // click is dropped.
                    if (pin.isFat()) {
                        pbDoc = pin.getBank();
                        bundle = new Vector<PinPair>();
                        for (int i = pbDoc.getLoPin(); i < pbDoc.getHiPin(); i++) {
                            bundle.add(new PinPair(this, i));
                        }
                        if (!(getParent() instanceof CanvasPanel)) {
                            return;
                        }
                        ((CanvasPanel) getParent()).connectCallback(bundle);
                        return;
                    }
                    // An ordinary pin uses the base click handling and never toggles.
                    super.obj_mouseClicked(e);
                    return;
                }
            } // e.clickCount == 1
            
            // For double-clicks, shift runs protofy and continues below; ctrl with button 3 opens
            // trigger setup, and alt lists connections with 0; those two stop here.
            if(e.getClickCount()==2) {
                if(e.isShiftDown()) { // shift double click
                    model.protofy();
                } else if (e.isControlDown() && e.getButton() == MouseEvent.BUTTON3 ) {
                    triggerSetup();
                    return;
                } else if (e.isAltDown() ) {
                    cardDoc().listConnections(0);
                    return;
                }
            }

            // Every click reaching here deselects the card, even if it then does not toggle.
            objDoc.setSelected(false);

            // Only button 1 toggles; when collapsed and not splashed, a shift click, including the
            // shift double-click after protofy, stops here.
            if (e.getButton() != MouseEvent.BUTTON1 || (!splashMode && !splashed && e.isShiftDown())) {
                return;
            }
            // A card whose model is locked can be neither expanded nor contracted.
            if (model.isLocked()) {
                return;
            }

            // The toggle is queued on the event thread, so splashCanvas changes the component tree
            // after this mouse event finishes.
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    splashCanvas(!splashMode);
                }
            });

        } // obj_mouseClicked()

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
            // Highlight tracking needs the model the card sits in and a CanvasPanel as its canvas;
            // otherwise mousePin keeps its last value.
            DLModel inModel = absDoc().getInModel();

            if (inModel == null) {
                return;
            }

            JPanel container = inModel.getCanvas();
            if (container == null || !(container instanceof CanvasPanel)) {
                return;
            }

            CanvasPanel canvas = (CanvasPanel) container;

            if (canvas == null) {
                return;
            }

            // Cleared before the remaining checks, so expanded cards and a zero connectFlag leave
            // no pin highlighted.
            mousePin = -1;
            if (splashMode || splashed) {
                return;
            }

            if (canvas.connectFlag == 0) {
                return;
            }
            mousePin = choosePin(e);
            // Repaints the whole canvas, not only this card, after picking the hovered pin.
            canvas.repaint();

        } // abs_mouseMoved()

        /**
         * Return the model of this card.
         * 
         * @return The card's model
         */
        public DLModel getModel()
        {
            return cardDoc().getModel();
        }

} // DLCard
