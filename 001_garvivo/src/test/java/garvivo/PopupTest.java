package garvivo;

import static org.junit.Assert.*;

import garvivo.connect.Connector;
import garvivo.document.*;
import garvivo.document.pin.*;
import garvivo.view.*;

import java.awt.*;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;

import javax.swing.*;

import org.junit.Test;

/** Snap to Grid and the element popups, reached by a right click on the element. */
public class PopupTest extends GuiTest {

	@Test
	public void snapToGrid() throws Exception {
		DLObject and = place( "Add And", 100, 100 ) ;
		// Each coordinate goes to the nearest multiple of 10 here: 113 becomes 110, 127 becomes
		// 130.
		edt( () -> and.setLocation( 113, 127 ) ) ;
		command( "Snap to Grid" ) ;
		assertEquals( new Point( 110, 130 ), and.getLocation() ) ;
	}

	/** Pin labels (empty text clears), per-pin bank labels; a Bank Pin takes one pin position and is fat on a card. */
	@Test
	public void labelsAndBankPin() throws Exception {
		DLObject sw = place( "Add Switch", 50, 50 ) ;
		popup( sw, "Add/Delete Label", ok( "A" ) ) ;
		assertEquals( "A", ( (DLPinDoc) sw.getDoc() ).getLabel() ) ;
		popup( sw, "Add/Delete Label", ok( "" ) ) ;
		// Either an empty label or no label counts as cleared.
		assertTrue( ( "" + ( (DLPinDoc) sw.getDoc() ).getLabel() ).matches( "|null" ) ) ;
		DLPinBankDoc bank = bank( "Add Switch Bank", 200, 50, 3 ) ;
		popup( bank.getView(), "Add/Delete Label(s)", ok( "x0" ) ) ;
		assertEquals( "x0", bank.getPin( 0 ).getLabel() ) ;
		// One switch plus three bank pins makes four inputs.
		assertEquals( 4, model().getInPinList().size() ) ;
		popup( bank.getView(), "Use \"Bank Pin\"" ) ;
		// The Bank Pin stands for all three bank pins, so the count is 1 + 1.
		assertEquals( 2, model().getInPinList().size() ) ;
		DLCard card = new DLCard( "c", 0 ) ;
		card.cardDoc().installModel( model().clone() ) ;
		// The card is built from a clone of the model, so this checks the bank's pin as a card
		// sees it.
		assertTrue( card.cardDoc().getPin( bank.getPin( 1 ).getPinNo() ).isFat() ) ;
	}

	/** XML import, then a bank's spinner and the bus popup: an imported 3-pin bank grows to 4; closing Configure Bus keeps the bus as it was. */
	@Test
	public void importedBankAndBus() throws Exception {
		File xml = new File( Files.createTempDirectory( "popup" ).toFile(), "t.xml" ) ;
		// The import resolves its file under BASEDIR, so that is set to the file's folder.
		DLFrame.BASEDIR = xml.getParent() ;
		Files.write( xml.toPath(), ( new String( garvivo.xml.DLtoXML.class.getResourceAsStream( "resources/circuit.dtd" ).readAllBytes() )
				+ "<circuit name=\"t\"><switch_bank id=\"t:switch_bank0\" size=\"3\"><coords x=\"50\" y=\"50\"/></switch_bank>"
				+ "<bus id=\"t:bus0\" width=\"2\"><coords x=\"300\" y=\"50\"/></bus></circuit>" ).getBytes() ) ;
		// This starts before the command, because the file chooser is modal and blocks.
		dialogs( w -> { JFileChooser f = (JFileChooser) all( w ).stream().filter( c -> c instanceof JFileChooser ).findFirst().get() ; f.setSelectedFile( xml ) ; f.approveSelection() ; } ) ;
		command( "Import XML Project" ) ;
		DLPinBankDoc bank = (DLPinBankDoc) model().getDlObjects().stream().filter( d -> d instanceof DLPinBankDoc ).findFirst().get() ;
		// The spinner grows the imported bank from 3 pins to 4.
		edt( () -> { for ( Component c : all( bank.getView() ) ) if ( c instanceof JSpinner ) ( (JSpinner) c ).setValue( 4 ) ; } ) ;
		assertEquals( 4, bank.size() ) ;
		DLBusDoc bus = (DLBusDoc) model().getDlObjects().stream().filter( d -> d instanceof DLBusDoc ).findFirst().get() ;
		// "&&" is pressed but the window is closed rather than confirmed, so the mode must stay
		// ONE_TO_ONE.
		popup( bus.getView(), "Configure Bus", w -> { press( w, "&&" ) ; w.dispatchEvent( new WindowEvent( w, WindowEvent.WINDOW_CLOSING ) ) ; } ) ;
		assertEquals( DLBusDoc.Mode.ONE_TO_ONE, bus.getMode() ) ;
	}

	/** LED order and label parameters; text that is no number keeps the old value. */
	@Test
	public void ledOrderAndLabel() throws Exception {
		DLObject led = place( "Add LED", 100, 100 ) ;
		popup( led, "Set LED Order ...", ok( "2" ) ) ;
		// "x" is no number, so the order stays 2.
		popup( led, "Set LED Order ...", ok( "x" ) ) ;
		assertEquals( 2, ( (DLLedDoc) led.getDoc() ).getOrder() ) ;
		// Add Label asks for its text first; this answers it with "Hi".
		dialogs( ok( "Hi" ) ) ;
		DLLabel lab = (DLLabel) place( "Add Label", 300, 100 ) ;
		int size = lab.getFontSize() ;
		popup( lab, "Set Label Parameters...", w -> {
			// Every combo is set to index 2, and every text field after the first gets "x", which
			// is no number.
			for ( Component c : all( w ) ) if ( c instanceof JComboBox ) ( (JComboBox<?>) c ).setSelectedIndex( 2 ) ;
			all( w ).stream().filter( c -> c instanceof JTextField ).skip( 1 ).forEach( c -> ( (JTextField) c ).setText( "x" ) ) ;
			ok( "Ho" ).accept( w ) ;
		} ) ;
		// One compare covers text, font size, style and color. For example, a size of 12 gives
		// "Ho1222", because the "x" left the size alone.
		assertEquals( "Ho" + size + 2 + 2, lab.getText() + lab.getFontSize() + lab.getStyle() + lab.getColor() ) ;
	}

	/** A 2-wide And fed by bundles from two switch banks computes two bits; its popup still opens. */
	@Test
	public void multiplicityComputesBundles() throws Exception {
		DLObject and = place( "Add And", 300, 200 ) ;
		popup( and, "Set Multiplicity ...", ok( "2" ) ) ;
		// The banks are two pins wide, to match the multiplicity of 2.
		DLPinBankDoc a = bank( "Add Switch Bank", 50, 50, 2 ), b = bank( "Add Switch Bank", 50, 250, 2 ) ;
		DLPinBankDoc q = bank( "Add Bulb Bank", 550, 200, 2 ) ;
		connect( and, 0, a.getView(), 0 ) ;
		connect( and, 1, b.getView(), 0 ) ;
		connect( and, 2, q.getView(), 0 ) ;
		a.getPin( 0 ).setState( 1 ) ;
		b.getPin( 0 ).setState( 1 ) ;
		a.getPin( 1 ).setState( 1 ) ;
		// Bit 0 is 1 AND 1 = 1, and bit 1 is 1 AND 0 = 0, so the result reads "10".
		assertEquals( "10", "" + q.getPin( 0 ).getState() + q.getPin( 1 ).getState() ) ;
		b.getPin( 1 ).setState( 1 ) ;
		assertEquals( 1, q.getPin( 1 ).getState() ) ;
		popup( and, "Set Multiplicity ...", ok( "1" ) ) ;
		assertEquals( 1, ( (DLMultDoc) and.getDoc() ).getMultiplicity() ) ;
	}

	/** A JK's trigger dialog asks again while no edge is chosen; closing it changes nothing. */
	@Test
	public void jkTriggerAsksAgain() throws Exception {
		DLObject jk = place( "Add JK Flipflop", 100, 100 ) ;
		// With every edge unchecked, OK makes the dialog come again. The second job checks the
		// first box, which gives UP.
		Consumer<Window> none = w -> { for ( Component c : all( w ) ) if ( c instanceof JCheckBox ) ( (JCheckBox) c ).setSelected( false ) ; ok( null ).accept( w ) ; } ;
		popup( jk, "Configure Trigger...", none, w -> { ( (JCheckBox) all( w ).stream().filter( c -> c instanceof JCheckBox ).findFirst().get() ).setSelected( true ) ; ok( null ).accept( w ) ; } ) ;
		assertEquals( DLObjDoc.Trigger.UP, ( (DLJKDoc) jk.getDoc() ).getTrigger() ) ;
		popup( jk, "Configure Trigger...", w -> { for ( Component c : all( w ) ) if ( c instanceof JCheckBox ) ( (JCheckBox) c ).setSelected( true ) ; w.dispatchEvent( new WindowEvent( w, WindowEvent.WINDOW_CLOSING ) ) ; } ) ;
		assertEquals( DLObjDoc.Trigger.UP, ( (DLJKDoc) jk.getDoc() ).getTrigger() ) ;		// closed, not OK: unchanged
	}

	/** A named sink and source of one name join two bundlers without a wire; errors for a bad width, an empty name, a mismatch. */
	@Test
	public void namedBundlers() throws Exception {
		DLObject sink = place( "Add Bundler", 200, 50 ), src = place( "Add Bundler", 400, 50 ) ;
		// seen is static and shared by every test, so it is cleared here to leave only this test's
		// errors.
		seen.clear() ;
		// Width "x" brings an error, which is answered with OK; the width keeps its 4.
		popup( sink, "Set Bit Width ...", ok( "x" ), ok( null ) ) ;
		assertEquals( 4, ( (DLBundlerDoc) sink.getDoc() ).getBitwidth() ) ;
		// An empty name brings an error, then a further prompt is cancelled, so the mode stays
		// BUNDLER.
		popup( sink, "Set Mode ...", mode( "Named Sink", "" ), ok( null ), w -> press( w, "Cancel" ) ) ;
		assertEquals( DLBundlerDoc.BMode.BUNDLER, ( (DLBundlerDoc) sink.getDoc() ).getBMode() ) ;
		popup( sink, "Set Mode ...", mode( "Named Sink", "bus" ) ) ;
		popup( src, "Set Bit Width ...", ok( "3" ) ) ;
		// A 3-wide source does not match the 4-wide sink, so there is an error and a cancel; the
		// width is set to 4 next.
		popup( src, "Set Mode ...", mode( "Named Source", "bus" ), ok( null ), w -> press( w, "Cancel" ) ) ;
		popup( src, "Set Bit Width ...", ok( "4" ) ) ;
		// The three errors appear in the order they were raised.
		assertEquals( "[Non-numerical Value, Named Source/Sink: Empty Name, Named Source/Sink: Source and Sink are Incompatable]", seen.toString() ) ;
		DLObject sw = place( "Add Switch", 50, 50 ), bulb = place( "Add Bulb", 600, 50 ) ;
		// Nothing wires sink to source; only their shared name "bus" carries the state.
		connect( sw, 0, sink, 1 ) ;
		connect( src, 1, bulb, 0 ) ;
		sw.getDoc().setState( 1 ) ;
		assertEquals( 1, bulb.getDoc().getState() ) ;
		sw.getDoc().setState( 0 ) ;
		assertEquals( 0, bulb.getDoc().getState() ) ;
	}

	/** A right click on a connector leg adds a terminal, on a dot deletes one (not below two); Set Multiplicity. */
	@Test
	public void connectorTerminals() throws Exception {
		Component canvas = frame.currentCanvas() ;
		command( "Add Connector" ) ;
		click( canvas, new Point( 100, 100 ) ) ;
		// The double click ends the connector at its second point.
		click( canvas, new Point( 200, 100 ), MouseEvent.BUTTON1, 2, 0 ) ;
		Connector c = (Connector) model().getDlObjects().lastElement() ;
		// The right click lands on the leg halfway between the two dots.
		click( canvas, new Point( 150, 100 ), MouseEvent.BUTTON3, 1, 0 ) ;
		menu( "Add Terminal" ) ;
		assertEquals( 3, c.getPanels().size() ) ;
		click( c.getPanels().get( 1 ), new Point( 3, 3 ), MouseEvent.BUTTON3, 1, 0 ) ;
		menu( "Delete Terminal" ) ;
		assertEquals( 2, c.getPanels().size() ) ;
		click( c.getPanels().get( 0 ), new Point( 3, 3 ), MouseEvent.BUTTON3, 1, 0 ) ;
		// With two terminals left, the item is disabled, so menu returns false.
		assertFalse( menu( "Delete Terminal" ) ) ;
		// This starts before the popup click, because the multiplicity prompt is modal.
		dialogs( ok( "2" ) ) ;
		click( canvas, new Point( 150, 100 ), MouseEvent.BUTTON3, 1, 0 ) ;
		menu( "Set Multiplicity" ) ;
		assertEquals( 2, c.getMultiplicity() ) ;
		// the Alt+double-click dump lists the pins of both channels, 0 to 3
		ByteArrayOutputStream dump = new ByteArrayOutputStream() ;
		PrintStream std = System.out ;
		// The dump goes to System.out, which is restored in finally even if the click throws.
		System.setOut( new PrintStream( dump ) ) ;
		try { click( c.getPanels().get( 0 ), new Point( 3, 3 ), MouseEvent.BUTTON1, 2, InputEvent.ALT_DOWN_MASK ) ; }
		finally { System.setOut( std ) ; }
		assertTrue( dump.toString(), dump.toString().contains( "-3 - " ) ) ;
	}

	/** Move and undo on a connector: the first leg of three dots, dragged in steps, goes back with one undo, both dots and the line, to where the drag began, and a click on
	 *  the canvas after the drag posts no second edit; redo drags it again. A dot dragged alone goes back on the undo of the edit that the next release posts. */
	@Test
	public void connectorLegDragUndoes() throws Exception {
		Component canvas = frame.currentCanvas() ;
		command( "Add Connector" ) ;
		click( canvas, new Point( 100, 100 ) ) ;
		click( canvas, new Point( 200, 100 ) ) ;
		click( canvas, new Point( 200, 200 ), MouseEvent.BUTTON1, 2, 0 ) ;
		Connector c = (Connector) model().getDlObjects().lastElement() ;
		Component dot = c.getPanels().get( 0 ), far = c.getPanels().get( 1 ) ;
		Point at = dot.getLocation(), farAt = far.getLocation() ;
		Vector<Point> legs = new Vector<Point>( c.getLegs() ) ;
		edt( () -> {
			int down = InputEvent.BUTTON1_DOWN_MASK ;
			canvas.dispatchEvent( new MouseEvent( canvas, MouseEvent.MOUSE_PRESSED, 0, down, 150, 100, 1, false, MouseEvent.BUTTON1 ) ) ;
			// Three steps of 20 (120, 140, 160) drag the leg 60 down, and both of its dots go with
			// it.
			for ( int y = 120 ; y <= 160 ; y += 20 ) canvas.dispatchEvent( new MouseEvent( canvas, MouseEvent.MOUSE_DRAGGED, 0, down, 150, y, 0, false, MouseEvent.BUTTON1 ) ) ;
			canvas.dispatchEvent( new MouseEvent( canvas, MouseEvent.MOUSE_RELEASED, 0, 0, 150, 160, 1, false, MouseEvent.BUTTON1 ) ) ;
		} ) ;
		assertEquals( at.y + 60, dot.getY() ) ;
		assertEquals( farAt.y + 60, far.getY() ) ;
		click( canvas, new Point( 300, 300 ) ) ;
		edt( () -> frame.undoAction().actionPerformed( null ) ) ;
		assertFalse( frame.undoAction().isEnabled() ) ;		// the drag was one edit, and the click posted none
		assertEquals( at, dot.getLocation() ) ;
		assertEquals( farAt, far.getLocation() ) ;
		assertEquals( legs, c.getLegs() ) ;
		// The image starts fully transparent (0), so a non-zero pixel at 150, 100 means the line
		// is back on its old leg.
		java.awt.image.BufferedImage line = new java.awt.image.BufferedImage( 300, 300, java.awt.image.BufferedImage.TYPE_INT_ARGB ) ;
		c.drawConnections( line.getGraphics() ) ;
		assertNotEquals( 0, line.getRGB( 150, 100 ) ) ;		// the line is drawn where it was
		edt( () -> frame.redoAction().actionPerformed( null ) ) ;
		assertEquals( farAt.y + 60, far.getY() ) ;
		edt( () -> {
			int down = InputEvent.BUTTON1_DOWN_MASK ;
			// Dragging the dot from 5, 5 to 5, 45 adds 40 to the redone 60, which makes 100. The
			// release is back at 5, 5 in the dot's coordinates.
			dot.dispatchEvent( new MouseEvent( dot, MouseEvent.MOUSE_PRESSED, 0, down, 5, 5, 1, false, MouseEvent.BUTTON1 ) ) ;
			dot.dispatchEvent( new MouseEvent( dot, MouseEvent.MOUSE_DRAGGED, 0, down, 5, 45, 0, false, MouseEvent.BUTTON1 ) ) ;
			dot.dispatchEvent( new MouseEvent( dot, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1 ) ) ;
		} ) ;
		assertEquals( at.y + 100, dot.getY() ) ;
		click( canvas, new Point( 300, 300 ) ) ;		// the release that posts the dot drag's edit
		edt( () -> frame.undoAction().actionPerformed( null ) ) ;
		// The undo takes the dot back to its redone position, 60 down.
		assertEquals( at.y + 60, dot.getY() ) ;
	}

	private DLPinBankDoc bank( String tip, int x, int y, int n ) throws Exception {
		DLObject v = place( tip, x, y ) ;
		edt( () -> { for ( Component c : all( v ) ) if ( c instanceof JSpinner ) ( (JSpinner) c ).setValue( n ) ; } ) ;
		return (DLPinBankDoc) v.getDoc() ;
	}

	/** Right-clicks the element and clicks the popup item, answering the dialogs it opens with the jobs. */
	@SafeVarargs
	private final void popup( DLObject v, String item, Consumer<Window>... jobs ) throws Exception {
		dialogs( jobs ) ;
		// The right click lands at the middle of the element.
		click( v, new Point( v.getWidth() / 2, v.getHeight() / 2 ), MouseEvent.BUTTON3, 1, 0 ) ;
		assertTrue( item, menu( item ) ) ;
	}

	/** Clicks the item of the showing popup; false when it is disabled. */
	private boolean menu( String item ) throws Exception {
		boolean[] on = { false } ;
		edt( () -> {
			for ( Window w : Window.getWindows() ) for ( Component c : all( w ) )
				if ( c instanceof JPopupMenu && c.isShowing() ) for ( Component i : ( (JPopupMenu) c ).getComponents() )
					if ( i instanceof JMenuItem && ( (JMenuItem) i ).getText().trim().equals( item ) ) {
						// The popup is hidden even when the item is disabled, so no popup is left
						// showing for the next search.
						c.setVisible( false ) ;
						// Records whether the item is enabled, and clicks it only if so.
						if ( on[0] = i.isEnabled() ) ( (JMenuItem) i ).doClick( 0 ) ;
						return ;
					}
			// Reached only when no showing popup has the item; the failure comes back wrapped by
			// invokeAndWait.
			fail( "no popup item " + item ) ;
		} ) ;
		return on[0] ;
	}

	private static Consumer<Window> mode( String mode, String name ) {
		return w -> {
			// Radio buttons are matched by their exact text.
			for ( Component c : all( w ) ) if ( c instanceof JRadioButton && ( (JRadioButton) c ).getText().equals( mode ) ) ( (JRadioButton) c ).doClick( 0 ) ;
			ok( name ).accept( w ) ;
		} ;
	}

	/** Types text (when not null) in the dialog's first text field and presses OK. */
	private static Consumer<Window> ok( String text ) {
		return w -> {
			// Only the first text field, in depth-first order, gets the text.
			if ( text != null ) ( (JTextField) all( w ).stream().filter( c -> c instanceof JTextField ).findFirst().get() ).setText( text ) ;
			press( w, "OK" ) ;
		} ;
	}

	/**
	 * A Vector is synchronized, since the dialog thread adds to it while the test thread reads.
	 */
	private static final List<String> seen = new Vector<String>() ;		// messages of the error dialogs

	/** Runs the jobs on the next modal dialogs, one each, in order. */
	@SafeVarargs
	private static void dialogs( Consumer<Window>... jobs ) {
		new Thread( () -> {
			try {
				Window last = null ;
				for ( Consumer<Window> job : jobs )
					for ( int i = 0 ; i < 100 ; i++ , Thread.sleep( 50 ) ) {
						Window w = null ;
						// The last matching window wins, and the one just answered is skipped,
						// since it may still be showing for a moment.
						for ( Window d : Window.getWindows() ) if ( d instanceof JDialog && d.isShowing() && d != last ) w = d ;
						if ( w == null ) continue ;
						Window d = last = w ;
						edt( () -> {
							// Error messages are recorded before the job answers and closes the
							// dialog.
							for ( Component c : all( d ) ) if ( c instanceof JOptionPane && ( (JOptionPane) c ).getMessageType() == JOptionPane.ERROR_MESSAGE ) seen.add( "" + ( (JOptionPane) c ).getMessage() ) ;
							job.accept( d ) ;
						} ) ;
						break ;
					}
			} catch ( Exception e ) { e.printStackTrace() ; }
		} ).start() ;
	}

	/**
	 * Does nothing when no button has that text.
	 */
	private static void press( Window w, String text ) {
		for ( Component c : all( w ) ) if ( c instanceof AbstractButton && text.equals( ( (AbstractButton) c ).getText() ) ) { ( (AbstractButton) c ).doClick( 0 ) ; return ; }
	}

	/**
	 * Parents come before their children, depth first, so "first" in a stream means the first in
	 * that order.
	 */
	private static List<Component> all( Container c ) {
		List<Component> out = new Vector<Component>() ;
		for ( Component k : c.getComponents() ) {
			out.add( k ) ;
			if ( k instanceof Container ) out.addAll( all( (Container) k ) ) ;
		}
		return out ;
	}
}
