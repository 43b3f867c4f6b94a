package garvivo;

import static org.junit.Assert.*;

import garvivo.view.DLObject;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.junit.Before;
import org.junit.Test;

/** Projects, their files and circuits, through the File and Elements menus. */
public class ProjectTest extends GuiTest {

	/**
	 * A fresh empty directory for each test, so files such as a.cct written by one test never
	 * exist in another.
	 */
	File dir ;

	@Before
	public void tempDir() throws Exception {
		// DLFrame.BASEDIR is pointed at this directory as well.
		dir = Files.createTempDirectory( "project" ).toFile() ;
		DLFrame.BASEDIR = dir.getPath() ;
	}

	/** Dirty flag: save with lock and applet security, reopen working; a file that is not a project is reported. */
	@Test
	public void saveAndReopenProject() throws Exception {
		inverter() ;
		command( "Lock Circuit" ) ;
		command( "Applet Security" ) ;
		// The answering thread must start before the command that opens the dialog. It polls for
		// that dialog for up to 5 s (200 tries of 25 ms).
		dialogs( new File( dir, "a.cct" ) ) ;
		command( "Save Project" ) ;
		assertEquals( JOptionPane.NO_OPTION, frame.getProjectManager().quit() ) ;	// saved: no prompt
		command( "New Project" ) ;
		assertEquals( "GarviVo[D] - Untitled", frame.getTitle() ) ;
		dialogs( new File( dir, "a.cct" ) ) ;
		command( "Open Project ..." ) ;
		assertEquals( "GarviVo[D] - a*", frame.getTitle() ) ;
		assertTrue( frame.currentProject().isFreeze() && frame.currentProject().isAppSecure() ) ;
		assertEquals( 1, stateOf( "Bulb" ) ) ;		// switch back at 0, so the inverter lights the bulb
		// A valid object stream holding a String rather than a Project, so the file reads but is
		// not a project.
		try ( java.io.ObjectOutputStream out = new java.io.ObjectOutputStream( new java.io.FileOutputStream( new File( dir, "b.cct" ) ) ) ) { out.writeObject( "no project" ) ; }
		// First the file chooser, then the error message, which has no text and is closed with OK.
		dialogs( new File( dir, "b.cct" ), null, "OK" ) ;
		command( "Open Project ..." ) ;
		// The failed open leaves the current project and its title unchanged.
		assertEquals( "GarviVo[D] - a*", frame.getTitle() ) ;
		command( "Unlock Circuit" ) ;
		place( "Add And", 300, 300 ) ;
		// The project has been edited since the reopen, so quit asks first. Answering Cancel makes
		// it return CANCEL_OPTION.
		answer( null, "Cancel" ) ;
		assertEquals( JOptionPane.CANCEL_OPTION, frame.getProjectManager().quit() ) ;	// edited: asks first
	}

	/** A sub circuit is refused under a used name, saved, used as card and chip; a card of itself is refused. */
	@Test
	public void subCircuitAsCardAndChip() throws Exception {
		cardAndChip() ;
		// Makes sub the current model again, so that top can be dropped into it.
		edt( () -> frame.currentModel( frame.currentProject().getCircuitManager( "sub" ).checkOutProto() ) ) ;
		int n = model().getDlObjects().size() ;
		// Answers the refusal message.
		answer( null, "OK" ) ;
		edt( () -> frame.currentCanvas().dropCircuit( "top", new Point( 200, 400 ) ) ) ;
		assertEquals( n, model().getDlObjects().size() ) ;		// top uses sub: refused as circular
	}

	/** A chip export, and a refused card of itself, leave the edits since the last save unsaved. */
	@Test
	public void chipExportAndRefusedCardKeepEditsUnsaved() throws Exception {
		dialogs( new File( dir, "top.cct" ) ) ;
		place( "Add And", 50, 50 ) ;
		command( "Save Project" ) ;
		place( "Add Or", 150, 50 ) ;
		command( "Export (Sub)Circuit as Chip ..." ) ;
		assertTrue( new File( dir, "top.chp" ).exists() ) ;
		assertTrue( model().isDirty() ) ;
		dialogs( "sub", "OK" ) ;
		command( "New Sub Circuit" ) ;
		place( "Add And", 50, 50 ) ;
		// Answers the message for dropping sub into itself. Only the And placed just before stays
		// in the model.
		answer( null, "OK" ) ;
		edt( () -> frame.currentCanvas().dropCircuit( "sub", new Point( 200, 200 ) ) ) ;
		assertEquals( 1, model().getDlObjects().size() ) ;
		assertTrue( model().isDirty() ) ;
	}

	/** The XML export, with a card and a chip of one sub circuit, imports back working; a new main circuit keeps the old one. */
	@Test
	public void xmlRoundTripAndNewMainCircuit() throws Exception {
		cardAndChip() ;
		command( "Save Project" ) ;
		dialogs( new File( dir, "x.xml" ) ) ;
		command( "Export XML Project" ) ;
		command( "New Project" ) ;
		dialogs( new File( dir, "x.xml" ) ) ;
		command( "Import XML Project" ) ;
		assertEquals( "top", model().getName() ) ;
		// 7 objects: the And, plus a switch, a box and a bulb for the card row and again for the
		// chip row (1 + 3 + 3).
		assertEquals( 7, model().getDlObjects().size() ) ;
		// Two connections per row: switch to box and box to bulb.
		assertEquals( 4, model().connectDocs.size() ) ;
		for ( int v = 0 ; v < 2 ; v++ ) {		// card and chip each invert their own switch
			for ( garvivo.document.DLObjDoc d : model().getDlObjects() )
				if ( d instanceof garvivo.document.DLSwitchDoc ) { int on = v ; edt( () -> d.setState( on ) ) ; }
			for ( garvivo.document.DLObjDoc d : model().getDlObjects() )
				if ( d instanceof garvivo.document.DLBulbDoc ) assertEquals( 1 - v, d.getState() ) ;
		}
		command( "New Main Circuit" ) ;
		assertEquals( "GarviVo[D] - Untitled", frame.getTitle() ) ;
		// The old top keeps all 7 of its objects after the new main circuit replaces it on screen.
		assertEquals( 7, frame.currentProject().getCircuitManager( "top" ).getProto().getDlObjects().size() ) ;
	}

	/** XML import of hand-written files: a link up out of a card, a bundle around a link into another card, a connector's trigger pair. */
	@Test
	public void xmlImportOfHandWrittenCircuit() throws Exception {
		// sub's inverter drives top:Bulb1 from inside the card. Pair 1 of the switch bank goes
		// into card two, and pair 2 must still reach the bulb bank's pin 2.
		importXML( "<circuit name=\"top\"><circuit name=\"sub\">"
			+ "<switch id=\"sub:Switch0\" number=\"0\"><parent-of pindex=\"0\" cindex=\"0\">sub:neg1</parent-of></switch>"
			+ "<neg id=\"sub:neg1\"><parent-of pindex=\"1\" cindex=\"0\">top:Bulb1</parent-of></neg></circuit><circuit name=\"two\"><and id=\"two:and1\"></and></circuit>"
			+ "<switch id=\"top:Switch0\" number=\"0\"><parent-of pindex=\"0\" cindex=\"0\">top:sub1</parent-of></switch>"
			+ "<card id=\"top:sub1\" base=\"sub\"></card><bulb id=\"top:Bulb1\" number=\"1\"></bulb><card id=\"top:two1\" base=\"two\"></card>"
			+ "<switch_bank id=\"top:switch_bank1\" size=\"3\" number=\"2\"><bundle><bundle_pair pindex=\"0\" cindex=\"0\">top:bulb_bank1</bundle_pair>"
			+ "<bundle_pair pindex=\"1\" cindex=\"0\">two:and1</bundle_pair><bundle_pair pindex=\"2\" cindex=\"2\">top:bulb_bank1</bundle_pair></bundle></switch_bank>"
			+ "<bulb_bank id=\"top:bulb_bank1\" size=\"3\" number=\"5\"></bulb_bank>"
			+ "<connector id=\"top:connector1\" triggerpair=\"1 UP\"><legs><leg idx=\"0\" x=\"10\" y=\"10\"/><leg idx=\"1\" x=\"60\" y=\"10\"/></legs></connector></circuit>" ) ;
		// doc returns the first match among top's own objects, so this is top:Switch0 and
		// top:Bulb1. The bank kinds have other class names.
		for ( int v = 0 ; v < 2 ; v++ ) {		// the card's inverter drives the bulb outside it
			int on = v ;
			edt( () -> doc( "DLSwitchDoc" ).setState( on ) ) ;
			assertEquals( 1 - v, doc( "DLBulbDoc" ).getState() ) ;
		}
		edt( () -> ( (garvivo.document.pin.DLPinBankDoc) doc( "DLSwitchBankDoc" ) ).getPins().get( 2 ).setState( 1 ) ) ;
		assertEquals( 1, ( (garvivo.document.pin.DLPinBankDoc) doc( "DLBulbBankDoc" ) ).getPins().get( 2 ).getState() ) ;	// the pair after the card's is bundled
		assertEquals( "1 UP", doc( "Connector" ).getTriggerPair().toString() ) ;
	}

	/** A circuit file whose DTD is an outside file is refused; the program's own files carry theirs inside. */
	@Test
	public void xmlImportRefusesOutsideDtd() throws Exception {
		// The bundled DTD is a whole prolog with its declarations inside.
		String dtd = new String( garvivo.xml.DLtoXML.class.getResourceAsStream( "resources/circuit.dtd" ).readAllBytes() ) ;
		File ext = new File( dir, "circuit.dtd" ) ;
		// Keeps only the declarations, from the first <!ELEMENT up to the closing "]>", so the
		// outside file has the same rules.
		Files.write( ext.toPath(), dtd.substring( dtd.indexOf( "<!ELEMENT" ), dtd.lastIndexOf( "]>" ) ).getBytes() ) ;
		Files.write( new File( dir, "h.xml" ).toPath(), ( "<?xml version=\"1.0\"?>\n<!DOCTYPE circuit SYSTEM \"" + ext.toURI() + "\">\n"
			+ "<circuit name=\"ext\"><switch id=\"ext:Switch0\" number=\"0\"></switch></circuit>\n" ).getBytes() ) ;
		// The chooser, then the error message closed with OK.
		dialogs( new File( dir, "h.xml" ), null, "OK" ) ;
		command( "Import XML Project" ) ;
		// Still Untitled: nothing was imported.
		assertEquals( "GarviVo[D] - Untitled", frame.getTitle() ) ;
	}

	/** A sub circuit name and a named-source bundler name with XML characters export and import back. */
	@Test
	public void xmlRoundTripOfNames() throws Exception {
		// The names contain &, " and <, escaped as XML requires.
		importXML( "<circuit name=\"top\"><circuit name=\"R&amp;D\"><switch id=\"R&amp;D:Switch0\" number=\"0\"></switch></circuit>"
			+ "<card id=\"top:R&amp;D1\" base=\"R&amp;D\"></card><bundler id=\"top:bundler1\" width=\"2\" mode=\"NAMED_SOURCE\" name=\"A&amp;&quot;B&lt;\"></bundler></circuit>" ) ;
		dialogs( new File( dir, "y.xml" ) ) ;
		command( "Export XML Project" ) ;
		javax.xml.parsers.SAXParserFactory.newInstance().newSAXParser().parse( new File( dir, "y.xml" ), new org.xml.sax.helpers.DefaultHandler() ) ;	// well-formed, else the import below stops on an error
		// The imported project counts as unsaved, so New Project asks first. The answer is No.
		answer( null, "No" ) ;
		command( "New Project" ) ;
		dialogs( new File( dir, "y.xml" ) ) ;
		command( "Import XML Project" ) ;
		// After the round trip the names read back unescaped.
		assertEquals( "R&D", doc( "DLCardDoc" ).getBase() ) ;
		assertEquals( "A&\"B<", ( (garvivo.document.DLBundlerDoc) doc( "DLBundlerDoc" ) ).getNameSS() ) ;
	}

	// writes the circuit after the program's DTD to h.xml and imports it
	private void importXML( String circuit ) throws Exception {
		// The circuit is appended right after the DTD's prolog, giving one self-contained file.
		Files.write( new File( dir, "h.xml" ).toPath(), ( new String( garvivo.xml.DLtoXML.class.getResourceAsStream( "resources/circuit.dtd" ).readAllBytes() ) + circuit ).getBytes() ) ;
		dialogs( new File( dir, "h.xml" ) ) ;
		command( "Import XML Project" ) ;
		assertEquals( "top", model().getName() ) ;
	}

	/**
	 * The first object whose class has exactly this simple name, or null if there is none.
	 */
	private garvivo.document.DLObjDoc doc( String kind ) {
		for ( garvivo.document.DLObjDoc d : model().getDlObjects() ) if ( d.getClass().getSimpleName().equals( kind ) ) return d ;
		return null ;
	}

	// saves top with a sub circuit (an inverter) and its chip, then wires switch -> card -> bulb and switch -> chip -> bulb in top
	private void cardAndChip() throws Exception {
		dialogs( new File( dir, "top.cct" ) ) ;
		place( "Add And", 50, 50 ) ;
		command( "Save Project" ) ;
		// Three dialogs in turn: the text "top" with OK, a message with no text closed with OK,
		// then the text "sub" with OK.
		dialogs( "top", "OK", null, "OK", "sub", "OK" ) ;
		command( "New Sub Circuit" ) ;
		assertEquals( "GarviVo[D] - top : sub", frame.getTitle() ) ;
		inverter() ;
		command( "Save Current (Sub)Circuit" ) ;
		command( "Export (Sub)Circuit as Chip ..." ) ;
		assertTrue( new File( dir, "sub.cct" ).exists() && new File( dir, "sub.chp" ).exists() ) ;
		// The "<" and ">" buttons step from sub to top and back.
		edt( () -> button( frame, "<" ).doClick() ) ;
		assertEquals( "top", model().getName() ) ;
		edt( () -> button( frame, ">" ).doClick() ) ;
		assertEquals( "sub", model().getName() ) ;
		edt( () -> frame.currentModel( frame.currentProject().getCircuitManager( "top" ).checkOutProto() ) ) ;
		// Each pass builds one row. The card row loads sub.cct and the chip row loads sub.chp,
		// each through the file chooser.
		for ( String[] add : new String[][] { { "Add Card", "sub.cct" }, { "Add Chip", "sub.chp" } } ) {
			DLObject s = place( "Add Switch", 100, 300 ) ;
			dialogs( new File( dir, add[1] ) ) ;
			DLObject box = place( add[0], 250, 300 ) ;
			DLObject b = place( "Add Bulb", 400, 300 ) ;
			connect( s, 0, box, 0 ) ;
			connect( box, 1, b, 0 ) ;
			// Both rows must invert: switch at v gives bulb at 1 - v.
			for ( int v = 0 ; v < 2 ; v++ ) {
				int on = v ;
				edt( () -> s.getDoc().setState( on ) ) ;
				assertEquals( 1 - v, b.getDoc().getState() ) ;
			}
		}
	}

	// switch, not, bulb; returns the bulb
	private DLObject inverter() throws Exception {
		DLObject s = place( "Add Switch", 100, 100 ) ;
		DLObject not = place( "Add Not", 250, 100 ) ;
		DLObject b = place( "Add Bulb", 400, 100 ) ;
		connect( s, 0, not, 0 ) ;
		connect( not, 1, b, 0 ) ;
		edt( () -> s.getDoc().setState( 1 ) ) ;
		assertEquals( 0, b.getDoc().getState() ) ;
		return b ;
	}

	/**
	 * Returns -2 when no object of that kind is in the model.
	 */
	private int stateOf( String kind ) {
		for ( garvivo.document.DLObjDoc d : model().getDlObjects() )
			if ( d.getClass().getSimpleName().equals( "DL" + kind + "Doc" ) ) return d.getState() ;
		return -2 ;
	}

	/**
	 * Depth-first search; returns the first button whose text matches exactly, or null.
	 */
	private static AbstractButton button( Container c, String text ) {
		for ( Component comp : c.getComponents() ) {
			if ( comp instanceof AbstractButton && text.equals( ( (AbstractButton) comp ).getText() ) ) return (AbstractButton) comp ;
			AbstractButton b = comp instanceof Container ? button( (Container) comp, text ) : null ;
			if ( b != null ) return b ;
		}
		return null ;
	}

	private static JFileChooser chooser( Container c ) {
		for ( Component comp : c.getComponents() ) {
			if ( comp instanceof JFileChooser ) return (JFileChooser) comp ;
			JFileChooser f = comp instanceof Container ? chooser( (Container) comp ) : null ;
			if ( f != null ) return f ;
		}
		return null ;
	}

	/** Answers the next dialogs in turn: a File approves a file chooser, otherwise a pair text (or null), button. */
	private static void dialogs( Object... steps ) {
		new Thread( () -> {
			try {
				Window last = null ;
				for ( int i = 0 ; i < steps.length ; i += steps[i] instanceof File ? 1 : 2 ) {
					Window w = null ;
					for ( int t = 0 ; t < 200 && w == null ; t++ ) {
						// Skips the dialog answered last, in case it is still listed as showing.
						for ( Window x : Window.getWindows() ) if ( x instanceof JDialog && x.isShowing() && x != last ) w = x ;
						if ( w == null ) Thread.sleep( 25 ) ;
					}
					Window d = last = w ;
					Object step = steps[i], next = i + 1 < steps.length ? steps[i + 1] : null ;
					if ( step instanceof File ) edt( () -> { chooser( d ).setSelectedFile( (File) step ) ; chooser( d ).approveSelection() ; } ) ;
					else {
						edt( () -> {
							if ( step != null ) ( (javax.swing.JTextField) field( d ) ).setText( (String) step ) ;
							button( d, (String) next ).doClick( 0 ) ;
						} ) ;
					}
					while ( d.isShowing() ) Thread.sleep( 10 ) ;
				}
			} catch ( Exception e ) { e.printStackTrace() ; }
		} ).start() ;
	}

	/**
	 * The first text field found depth-first, or null.
	 */
	private static Component field( Container c ) {
		for ( Component comp : c.getComponents() ) {
			if ( comp instanceof javax.swing.JTextField ) return comp ;
			Component f = comp instanceof Container ? field( (Container) comp ) : null ;
			if ( f != null ) return f ;
		}
		return null ;
	}
}
