package garvivo.view;

import garvivo.CanvasPanel;
import garvivo.DLFrame;
import garvivo.connect.ConnectDoc;
import garvivo.document.DLWireDoc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.io.Serializable;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

// DLWire --- Wire view
//
//   orientation is horizontal or vertical, with a flip direction
//
//   hilite shows the third of the wire closest to the mouse
//
public class DLWire extends DLMult implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	
//
//								- - - C L A S S    D A T A - - -
//
	protected static final float SZ = 1.8f;
	static final String ORIENTATION = "direction";
	/**
	 * Indexed by mouseHor, so NEUTRAL (0) paints black and FIRST..THIRD get red, green and blue;
	 * mouseHor must stay in 0..3.
	 */
	static final Color[] hiliteColor = { Color.black , Color.red , Color.green , Color.blue };
	static final Color findColor = Color.magenta;
	static final int LONG	=	40;
	static final int SHORT	=	20;
	static final int NEUTRAL=	0;
	static final int FIRST	=	1;
	static final int SECOND	=	2;
	static final int THIRD	=	3;
	/**
	 * Row is the flip direction (0 or 1), column is the position along the wire from top or left;
	 * entry is the connect index there. The middle always maps to FIRST, and flipping swaps 0 and
	 * SECOND between the ends.
	 */
	static final int dIdx[][] =			//	connect index translation from dir variable
	{	{0,FIRST,SECOND}	,
		{SECOND,FIRST,0} }	;
//
//								- - - I N S T A N C E    D A T A - - - 
//
	protected transient JMenuItem	orientItem;
//
	private int mouseHor = NEUTRAL;					// which third of the wire is hilited (NEUTRAL when none)
//
//								- - - C O N S T R U C T   method - - -
//
	public DLWire( DLWireDoc doc ) {
		super(doc);
	}
//
	public DLWire() {
		this(-1);
	}
//
	public DLWire( int seqNo ) {
		super(seqNo);
		setDoc(new DLWireDoc(this,seqNo));
		postDoc();
	}
//
	public void fixSize() {
		// A multiplied wire is drawn SZ times larger, so a horizontal 40x20 wire becomes 72x36.
		float x = multDoc().getMultiplicity() == 1 ? 1.0f : SZ;
		WDD = Math.round(x*stdwd());
		HTT = Math.round(x*stdht());
		setSize(WDD,HTT);
		// Sizing must come before the offsets, since fixConnectOffsets reads getWidth and
		// getHeight.
		init();							// recompute connect offsets for the new size
	}
//
//								- - - I N I T   method - - -
//
	public void init() {					// called when document is completely attached
		fixConnectOffsets();
	}
//
	public void wInit() {				// DLWire specific initialization
		MouseListener exitListener = new MouseAdapter() {
			public void mouseExited(MouseEvent e) {
				wire_mouseExited(e);
			}
		};
		addMouseListener(exitListener);
		MouseMotionListener moveListener = new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				wire_mouseMoved(e);
			}
		};
		addMouseMotionListener(moveListener);
	}
//
	private DLWireDoc wireDoc() {
		return (DLWireDoc) objDoc;
	}
//
	public void setOrientation() {
		fixSize();
	}
//
	public void fixConnectOffsets() {		// follow the document
		boolean hOrient = isHOrient();		// is view horizontal
		int fDir = getFDir();				// is flip direction normal
//
		if (hOrient) {
			// Ends sit at x 0 and width-1 so both connect points stay inside the component bounds.
			connectOffset[dIdx[fDir][0]] = new Point(0,getHeight()/2);
			connectOffset[dIdx[fDir][1]] = new Point(getWidth()/2,getHeight()/2);
			connectOffset[dIdx[fDir][2]] = new Point(getWidth()-1,getHeight()/2);
		}
		else {
			connectOffset[dIdx[fDir][0]] = new Point(getWidth()/2,0);
			connectOffset[dIdx[fDir][1]] = new Point(getWidth()/2,getHeight()/2);
			connectOffset[dIdx[fDir][2]] = new Point(getWidth()/2,getHeight()-1);		
		}
		// Each attached connect view is told its new offset, so after an orientation change or
		// flip the connected lines follow the ends that moved.
		for (int i=0; i<3; i++) {				// override connectViews because change in row or col makes for wholesale relocations of connect offsets
			ConnectDoc cx = wireDoc().getConnect(i);
			if (cx != null && cx.getView() != null)		cx.getView().reOffset(this,i,connectOffset[i]);
		}
	}
//
	public void initView() {
		super.initView();
		wInit();
	}
//
	public void postDoc() {
		// The document is attached by now, so orientation and size can be read from it.
		setOrientation();
	}
//
//								- - - S I Z I N G    A N D   O R I E N T     methods - - -
//
	public int stdwd() {				// standard width of basic element
		// Long along the wire's axis and short across it, so a horizontal wire is 40 wide by 20
		// high and a vertical one 20 wide by 40 high.
		return isHOrient() ? LONG : SHORT;
	}
//
	public int stdht() {				// standard height of basic element
		return isHOrient() ? SHORT : LONG;
	}
//
	public int connectIndex(boolean mode,MouseEvent e) {
		int fDir = getFDir();
//
		if (isHOrient()) {
			// Splits the wire into thirds along its axis; with width 40, x below 13 picks the
			// first third, x below 26 the middle, and the rest the far end. The result goes
			// through dIdx so the flip direction picks which connect index each end carries.
			if (e.getX() < getWidth() / 3)				return dIdx[fDir][0];
			else if	(e.getX() < 2*getWidth() / 3)		return dIdx[fDir][1];
			else										return dIdx[fDir][2];
		}
		else {
			if (e.getY() < getHeight()/3)				return dIdx[fDir][0];
			else if	(e.getY() < 2*getHeight()/3)		return dIdx[fDir][1];
			else										return dIdx[fDir][2];
		}
	}
//
	public int choosePin(MouseEvent e) {				// similar in function to connectIndex
		return connectIndex(true,e);
	}
//
//								- - - E V E N T    methods - - -
//
	public void wire_mouseMoved(MouseEvent e) {
		if (splashed)	return;						// no hilite while splashed
		// Reset before choosing, so a move that lands on no branch never keeps a stale third.
		mouseHor = NEUTRAL;
		chooseSpot(e);
		getParent().repaint();						// the parent canvas paints under the moved hilite
	}
//
	public void chooseSpot(MouseEvent e) {
		if (isHOrient()) {
			// Unlike connectIndex this ignores the flip, because the hilite is drawn by position
			// and not by connect index.
			if (e.getX() < getWidth()/3)			mouseHor = FIRST;
			else if	(e.getX() < 2*getWidth()/3)		mouseHor = SECOND;
			else									mouseHor = THIRD;
		}
		else {
			if (e.getY() < getHeight()/3)			mouseHor = FIRST;
			else if	(e.getY() < 2*getHeight()/3)	mouseHor = SECOND;
			else									mouseHor = THIRD;
		}
	}
//
	public void wire_mouseEntered(MouseEvent e) {
		mouseHor = NEUTRAL;
		// Any other parent can't be cast to CanvasPanel, so the hilite is skipped.
		if (!(getParent() instanceof CanvasPanel))	return;		// probably when dragging happens and target not yet reclaimed
//						Hilite
		CanvasPanel canvas = (CanvasPanel) getParent();	// parent JPanel with overriding paintComponent
//
		chooseSpot(e);
		canvas.repaint();
	}
//
	public void wire_mouseExited(MouseEvent e) {
		// Repaint only when something was hilited, which avoids a canvas repaint on every exit.
		if ( mouseHor != NEUTRAL ) {		// need to de-hilite
			CanvasPanel canvas = (CanvasPanel) getParent();	// parent JPanel with overriding paintComponent
			mouseHor = NEUTRAL;
			if (canvas != null) 	canvas.repaint();
		}
	}
//
	private void selectHilite(CanvasPanel canvas,Graphics g) {		// mouse* is determined by tracking the mouse motion
		if (canvas == null)   return;									// without canvas then control panel is being show!
//									choose Hilite or not
		if (canvas.connectFlag > 0)		g.setColor(hiliteColor[mouseHor]);
		else							g.setColor(Color.cyan);		
	}
//
	private boolean isUnconnected() {						// is not connected to anything
		if ( wireDoc().getConnect(0) == null &&
				wireDoc().getConnect(1) == null &&
					wireDoc().getConnect(2) == null ) return true;
		else	return false;
	}
//
//								- - - R E N D E R    methods - - -    by view
//
	public void paintComponent(Graphics g) {

		super.paintComponent(g);							// for background
		Color holdColor = g.getColor();
		
		// Magenta marks a wire with at least one connection while the frame is idle.
		Color lineColor = (DLFrame.idle && !isUnconnected()) ?	findColor : holdColor;
//	
		int z2,z3,w;
//
		if (isHOrient()) {
			// z2 centers a 10-pixel marker at the middle and z3 puts it flush with the far end; on
			// a 40-pixel wire they are 15 and 30.
			z2 = getWidth()/2 - 5;
			z3 = getWidth() - 10;
			w = getHeight()/2;
		}
		else {
			z2 = getHeight()/2 - 5;
			z3 = getHeight() - 10;
			w = getWidth()/2;			
		}
//
//								We are only to draw a line for the wire unless 'splashed'
		if (splashed) {
			// A splashed wire gets only a bare line, with no hilite, arrow or multiplicity.
			if (isHOrient())	g.drawLine(0,w,getWidth(),w);
			else				g.drawLine(w,0,w,getHeight());
			return;
		}
//
		CanvasPanel canvas = (CanvasPanel) getParent();	// parent JPanel with overriding paintComponent
//
		if (isHOrient()) {
	//
			g.setColor(lineColor);
			g.drawLine(0,w,getWidth(),w);			// should get width height from connect points but not yet set if still at constructor time
			selectHilite(canvas,g);
//								 Hilite region closest to mouse
			if (mouseHor == FIRST) 	{
				g.fillRect(0,w-1,10,3);
			}
			else if (mouseHor == SECOND) {
				g.fillRect(z2,w-1,10,3);
			}
			else if (mouseHor == THIRD) {
				g.fillRect(z3,w-1,10,3);
			}
//								 draw pointer if unconnected end of pin
			g.setColor(lineColor);
			// The arrowhead is drawn only while connect SECOND is empty, at the end that the flip
			// direction selects.
			if ( wireDoc().getConnect(SECOND) == null )
			{
			if ( getFDir() == 0 )		{
				g.drawLine(getWidth()-5,w-5 ,getWidth(), w);
				g.drawLine(getWidth()-5,w+5 ,getWidth(), w);
			}
			else	{
				g.drawLine(0,w,5,w-5);
				g.drawLine(0,w,5,w+5);
			}
			}
//
			g.setColor(holdColor);
			drawMultValue(g,WDD/2-4,HTT/2-2);		// might only be shown if multiplicity > 1
		}
		else {											// - - - V E R T I C A L    V E R S I O N
//
			g.setColor(lineColor);
			g.drawLine(w,0,w,getHeight());			// should get width height from connect points but not yet set if still at constructor time
			selectHilite(canvas,g);
//								 Hilite region closest to mouse
			if (mouseHor == FIRST) 	{
				g.fillRect(w-1,0,3,10);
			}
			else if (mouseHor == SECOND) {
				g.fillRect(w-1,z2,3,10);
			}
			else if (mouseHor == THIRD) {
				g.fillRect(w-1,z3,3,10);
			}
//								 draw pointer if unconnected end of pin
			g.setColor(lineColor);
			if ( wireDoc().getConnect(SECOND) == null )
			{
			if ( getFDir() == 0 )		{
				g.drawLine(w-5,getHeight()-5 , w,getHeight());
				g.drawLine(w+5,getHeight()-5 , w,getHeight());
			}
			else	{
				g.drawLine(w,0,w-5,5);
				g.drawLine(w,0,w+5,5);
			}
			}
//
			g.setColor(holdColor);
			drawMultValue(g,0,HTT/2+3);		// might only be shown if multiplicity > 1
		}				// horizontal or vertical (else)
	}
//
//								- - - A T T R I B U T E     methods - - -
//
//								- - - given by document methods - - -
//
 	public String getDirection() {
		return ((DLWireDoc) objDoc).getDirection();
	}

	public void setDirection(String direction) {
		((DLWireDoc) objDoc).setDirection(direction);
	}

 	public int getFDir() {
		return ((DLWireDoc) objDoc).getFDir();
	}

	public void setFDir(int dir) {
		((DLWireDoc) objDoc).setFDir(dir);
	}

	public boolean isHOrient() {				// orientation is external knowledge about whether drawn horizontally
		return ((DLWireDoc) objDoc).isHOrient();
	}

	public void setHOrient(boolean orient) {
		((DLWireDoc) objDoc).setHOrient(orient);
	}

	public int getWireNo() {
		return ((DLWireDoc) objDoc).getWireNo();
	}

	public void setWireNo(int wireNo) {
		((DLWireDoc) objDoc).setWireNo(wireNo);
	}

	//								- - - M I S C    methods - - -
//
	public void triggerSetup() {				// post Initialization
 	}
//
	public DLWire clone() {
		return (DLWire) super.clone();
	}
//
//								- - - P O P U P     methods - - -
//
	protected void createPopup() {
		super.createPopup();

		orientItem = new JMenuItem("  Set Orientation ...");
		orientItem.addActionListener(new PopupActionListener());
		orientItem.setActionCommand(ORIENTATION);
		
		contextMenu.add(orientItem);
	}
//
	protected class PopupActionListener extends DLObject.PopupActionListener {
		public void actionPerformed(ActionEvent e) {
			if (e.getActionCommand().equals(ORIENTATION)) {
				newOrientation();
				DLWire.this.repaint();
			}
			else 	super.actionPerformed(e);
		}
	}
//
//								- - - D I A L O G    methods
//
	private void newOrientation() {
		// Deselected first so the wire isn't left selected behind the modal dialog.
		objDoc.setSelected(false);
//								create New orientation dialog panel
		JPanel p = new JPanel();
		p.setLayout(new GridLayout(2, 3, 3, 3));		
		JRadioButton[] obtns = { new JRadioButton("Left"), new JRadioButton("Right") ,
								 new JRadioButton("Up") , new JRadioButton("Down") };

		ButtonGroup ogrp = new ButtonGroup();
		p.add(new JLabel("Orientation:   "));
		for (int i=0; i<4; i++) {
			ogrp.add(obtns[i]);
			// A blank cell drops Up and Down to the second row of the 2x3 grid under Left and
			// Right.
			if (i==2) p.add(new JLabel(""));
			p.add(obtns[i]);
		}
		// Preselects the current setting: Right or Down means flip 0, Left or Up means flip 1.
		int fDir = getFDir();			// set preset values
		if (isHOrient()) {
			if (fDir == 0)		obtns[1].setSelected(true);
			else				obtns[0].setSelected(true);
		}
		else {
			if (fDir == 0)		obtns[3].setSelected(true);
			else				obtns[2].setSelected(true);			
		}
		if (JOptionPane.showOptionDialog(this, p, "Set Orientation",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, null,	null) == JOptionPane.OK_OPTION) {

			// Left or Right means horizontal, and Right or Down means flip 0; the order mirrors
			// the preset above.
			setHOrient (		obtns[0].isSelected() || obtns[1].isSelected() );
			setFDir(   ( obtns[1].isSelected() || obtns[3].isSelected() ) ? 0 : 1);
			setDirection(		obtns[0].isSelected() ? "left" :
								obtns[1].isSelected() ? "right" :
								obtns[2].isSelected() ? "up" : "down");

			// Recomputes size and connect offsets from the new document settings before the
			// repaint.
			setOrientation();
			getParent().repaint();
		}
	}

}
