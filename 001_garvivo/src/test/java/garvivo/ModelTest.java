package garvivo;

import static org.junit.Assert.*;

import garvivo.document.DLChipDoc;
import garvivo.document.DLObjDoc;
import garvivo.document.pin.DLPinDoc;
import garvivo.view.DLCard;
import garvivo.view.DLChip;
import garvivo.view.DLObject;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;

import org.junit.Test;

/** Inserting, selecting, moving, deleting, undo, renumbering and the model rules: pin numbering, seqNos, clone and save/reload. */
public class ModelTest extends GuiTest {

	/** Each of the 19 element kinds is inserted with its own type and a unique name. */
	@Test
	public void insertEveryKind() throws Exception {
		Set<String> names = new HashSet<String>() ;
		// Only the first 19 GateId values are used. They are placed five to a row, 140 apart; for
		// example, i = 7 goes to 310, 170.
		for ( int i = 0 ; i < 19 ; i++ ) {
			DLModel.GateId id = DLModel.GateId.values()[i] ;
			DLObject v = place( "Add " + id.getDesc(), 30 + i % 5 * 140, 30 + i / 5 * 140 ) ;
			assertEquals( id, v.getDoc().getType() ) ;
			// Base plus seqNo must be unique across all the kinds.
			assertTrue( names.add( v.getDoc().getBase() + v.getDoc().getSeqNo() ) ) ;
		}
		assertEquals( model().nextSeqNo( DLModel.GateId.AND ), model().nextSeqNo( DLModel.GateId.AND ) ) ;	// peeking uses nothing up
	}

	/** Band select, delete, drag, and undo/redo of each, down to the inserts. */
	@Test
	public void editsUndoAndRedo() throws Exception {
		DLObject[] v = circuit() ;
		DLObject and = v[2] ;
		drag( frame.currentCanvas(), new Point( 220, 120 ), new Point( 460, 190 ), 0 ) ;		// band around the gate and the bulb
		assertTrue( and.getDoc().isSelected() && v[3].getDoc().isSelected() && ! v[0].getDoc().isSelected() ) ;
		command( "Delete Elements" ) ;
		// Every connection touches the gate or the bulb, so all three go with them.
		assertEquals( 2, model().getDlObjects().size() ) ;
		assertEquals( 0, model().connectDocs.size() ) ;
		undo( true ) ;
		assertEquals( 4, model().getDlObjects().size() ) ;
		assertEquals( 3, model().connectDocs.size() ) ;
		assertWorks( v[0].getDoc(), v[1].getDoc(), v[3].getDoc() ) ;
		model().clearSelect() ;
		// Drops the selection left by the undone delete, so the drag starts with nothing selected.
		Point at = and.getLocation() ;
		drag( and, new Point( 10, 10 ), new Point( 50, 30 ), 0 ) ;
		assertNotEquals( at, and.getLocation() ) ;
		// The first undo takes back the drag, the second takes back the last connection, and the
		// redo puts that connection back.
		undo( true ) ;
		assertEquals( at, and.getLocation() ) ;
		undo( true ) ;
		assertEquals( 2, model().connectDocs.size() ) ;
		undo( false ) ;
		assertEquals( 3, model().connectDocs.size() ) ;
		// These four undos remove the three connections and then the bulb's insert, which leaves
		// three elements.
		for ( int i = 0 ; i < 4 ; i++ ) undo( true ) ;
		assertEquals( 3, model().getDlObjects().size() ) ;
	}

	/** Two switches, through an AND gate, light a bulb. */
	@Test
	public void switchesLightBulbThroughAnd() throws Exception {
		DLObject[] v = circuit() ;
		assertEquals( 3, model().connectDocs.size() ) ;
		edt( () -> assertWorks( v[0].getDoc(), v[1].getDoc(), v[3].getDoc() ) ) ;
	}

	/** After a click on an element the arrow keys reach the frame and nudge it. */
	@Test
	public void arrowKeyNudges() throws Exception {
		DLObject and = place( "Add And", 300, 200 ) ;
		Point at = and.getLocation() ;
		click( and, new Point( 10, 10 ) ) ;
		// Robot sends real key events to the focused window, so a display is needed. They arrive
		// later, hence the poll of up to 40 × 50 ms.
		Robot robot = new Robot() ;
		robot.keyPress( KeyEvent.VK_RIGHT ) ;
		robot.keyRelease( KeyEvent.VK_RIGHT ) ;
		for ( int i = 0 ; i < 40 && at.equals( and.getLocation() ) ; i++ ) Thread.sleep( 50 ) ;
		assertTrue( and.getLocation().x > at.x ) ;
	}

	/** Renumber Pins and fixPins: pins are dense from 0, inputs take the first positions; renumbering keeps that. */
	@Test
	public void renumberPins() throws Exception {
		DLObject b = place( "Add Bulb", 300, 50 ) ;
		DLObject s0 = place( "Add Switch", 50, 50 ) ;
		DLObject s1 = place( "Add Switch", 50, 150 ) ;
		DLPinDoc bulb = (DLPinDoc) b.getDoc(), sw0 = (DLPinDoc) s0.getDoc(), sw1 = (DLPinDoc) s1.getDoc() ;
		// The bulb was placed first, so it has pin number 0, but it sits at position 2 because the
		// two inputs take positions 0 and 1.
		assertEquals( 3, model().getPinList().size() ) ;
		assertEquals( 0, bulb.getPinNo() ) ;
		assertEquals( 2, bulb.getPos() ) ;
		assertEquals( sw0, model().getInPinList().get( 0 ) ) ;
		assertEquals( sw1, model().getInPinList().get( 1 ) ) ;
		new Thread( () -> {				// the dialog: move the last pin to the top, OK
			try {
				// This runs off the Swing thread for the same reason as answer: the dialog is
				// modal.
				for ( int i = 0 ; i < 100 ; i++ , Thread.sleep( 50 ) )
					for ( Window w : Window.getWindows() )
						if ( w instanceof JDialog && w.isShowing() ) {
							edt( () -> {
								JList<?> list = (JList<?>) find( w, JList.class, null ) ;
								list.setSelectedIndex( 2 ) ;
								( (AbstractButton) find( w, AbstractButton.class, "Up" ) ).doClick( 0 ) ;
								( (AbstractButton) find( w, AbstractButton.class, "Up" ) ).doClick( 0 ) ;
								( (AbstractButton) find( w, AbstractButton.class, "OK" ) ).doClick( 0 ) ;
							} ) ;
							return ;
						}
			} catch ( Exception e ) { e.printStackTrace() ; }
		} ).start() ;
		command( "Renumber Pins ..." ) ;
		// The list is in pin number order: bulb, sw0, sw1. Two Up presses on index 2 give sw1,
		// bulb, sw0, so their pin numbers are 0, 1, 2.
		assertEquals( 0, sw1.getPinNo() ) ;
		assertEquals( 1, bulb.getPinNo() ) ;
		assertEquals( 2, sw0.getPinNo() ) ;
		// The inputs still take the first positions, in the new order, and the bulb, the only
		// output, stays at 2.
		assertEquals( sw1, model().getInPinList().get( 0 ) ) ;
		assertEquals( sw0, model().getInPinList().get( 1 ) ) ;
		assertEquals( bulb, model().getOutPinList().get( 2 ) ) ;
		assertTrue( model().isDirty() ) ;
	}

	/** A card instance (clone) and a saved and reloaded circuit work on their own; counters go on after a load. */
	@Test
	public void cloneAndReloadKeepCircuitWorking() throws Exception {
		DLObjDoc bulb = circuit()[3].getDoc() ;
		int was = bulb.getState() ;
		DLModel copy = model().clone() ;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream() ;
		try ( ObjectOutputStream out = new ObjectOutputStream( bytes ) ) { out.writeObject( new Project( model() ) ) ; }
		Project p = (Project) new ObjectInputStream( new ByteArrayInputStream( bytes.toByteArray() ) ).readObject() ;
		DLModel loaded = p.getCircuitManager( model().getName() ).getProto() ;
		for ( DLModel m : new DLModel[] { copy, loaded } ) {
			assertEquals( 4, m.getDlObjects().size() ) ;
			assertEquals( 3, m.connectDocs.size() ) ;
			for ( DLObjDoc d : m.getDlObjects() ) {
				assertSame( m, d.getInModel() ) ;
				assertNotNull( d.getView() ) ;
				// No doc may be shared with the original model.
				assertFalse( model().getDlObjects().contains( d ) ) ;
			}
			edt( () -> assertWorks( m.getDlObjects().get( 0 ), m.getDlObjects().get( 1 ), m.getDlObjects().get( 3 ) ) ) ;
			// With one And already present, the next And index is 1, not 0, after a clone or a
			// load.
			assertEquals( 1, m.nextObjectIdx( DLModel.GateId.AND ) ) ;
		}
		assertEquals( was, bulb.getState() ) ;		// the original is left alone
	}

	/** Copying a chip with an input pin it does not use leaves the chip whole and gives the copy that pin too. */
	@Test
	public void copyingAChipKeepsItsParts() throws Exception {
		// This switch is left unwired; it is the input pin that the chip does not use.
		place( "Add Switch", 100, 350 ) ;
		circuit() ;
		DLChipDoc[] chip = new DLChipDoc[2] ;
		edt( () -> chip[0] = new DLChip( model(), "c", 1 ).chipDoc() ) ;		// as Export as Chip makes it
		int n = chip[0].getDlObjects().size() ;
		edt( () -> chip[1] = chip[0].clone() ) ;		// as Copy does
		// Cloning must not take parts out of the original chip.
		assertEquals( n, chip[0].getDlObjects().size() ) ;
		assertEquals( chip[0].getPinList().keySet(), chip[1].getPinList().keySet() ) ;
	}

	/** Alt+double-click lists a card's connections, also of a card with no circuit installed. */
	@Test
	public void connectionListOfACardWithoutCircuit() throws Exception {
		DLCard[] card = new DLCard[1] ;
		// The card has no circuit installed; the test passes if the Alt+double-click throws
		// nothing.
		edt( () -> card[0] = new DLCard( "", 0 ) ) ;
		click( card[0], new Point( 5, 5 ), MouseEvent.BUTTON1, 2, InputEvent.ALT_DOWN_MASK ) ;
	}

	// two switches into an and gate into a bulb
	private DLObject[] circuit() throws Exception {
		DLObject s0 = place( "Add Switch", 100, 100 ) ;
		DLObject s1 = place( "Add Switch", 100, 200 ) ;
		DLObject and = place( "Add And", 250, 150 ) ;
		DLObject bulb = place( "Add Bulb", 400, 150 ) ;
		connect( s0, 0, and, 0 ) ;
		connect( s1, 0, and, 1 ) ;
		connect( and, 2, bulb, 0 ) ;
		return new DLObject[] { s0, s1, and, bulb } ;
	}

	private static void assertWorks( DLObjDoc s0, DLObjDoc s1, DLObjDoc bulb ) {
		// States are set straight on the docs and checked at once, so the bulb must follow without
		// any event being pumped: both on lights it, one off darkens it.
		s0.setState( 1 ) ;
		s1.setState( 1 ) ;
		assertEquals( 1, bulb.getState() ) ;
		s1.setState( 0 ) ;
		assertEquals( 0, bulb.getState() ) ;
	}

	private void undo( boolean undo ) throws Exception {
		edt( () -> { if ( undo ) frame.undoAction().actionPerformed( null ) ; else frame.redoAction().actionPerformed( null ) ; } ) ;
	}

	private static void drag( Component c, Point from, Point to, int mods ) throws Exception {
		edt( () -> {
			long t = System.currentTimeMillis() ;
			// Only one drag event is sent, with click count 0, so the element moves in a single
			// jump.
			c.dispatchEvent( new MouseEvent( c, MouseEvent.MOUSE_PRESSED, t, mods | InputEvent.BUTTON1_DOWN_MASK, from.x, from.y, 1, false, MouseEvent.BUTTON1 ) ) ;
			c.dispatchEvent( new MouseEvent( c, MouseEvent.MOUSE_DRAGGED, t, mods | InputEvent.BUTTON1_DOWN_MASK, to.x, to.y, 0, false, MouseEvent.BUTTON1 ) ) ;
			c.dispatchEvent( new MouseEvent( c, MouseEvent.MOUSE_RELEASED, t, mods, to.x, to.y, 1, false, MouseEvent.BUTTON1 ) ) ;
		} ) ;
	}

	private static Component find( Container c, Class<?> type, String text ) {
		for ( Component comp : c.getComponents() ) {
			// A text match casts to AbstractButton, so only give text together with a button type.
			if ( type.isInstance( comp ) && ( text == null || text.equals( ( (AbstractButton) comp ).getText() ) ) ) return comp ;
			Component in = comp instanceof Container ? find( (Container) comp, type, text ) : null ;
			if ( in != null ) return in ;
		}
		return null ;
	}
}
