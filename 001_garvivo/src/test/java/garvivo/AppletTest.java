/*
 * Starts the applet twice through a stub whose code base is a temporary folder and whose
 * parameters come as name/value pairs, then checks the loaded model, the project's freeze flag and
 * which menu commands are enabled. Each start initialises the applet on the Swing thread and reads
 * the result through the static DLFrame.appFrame. The second run opens a .cct file written from
 * the project the first run loaded, so the two steps must stay in this order.
 */
package garvivo;

import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Applet mode and Applet Security: the applet reads its files under the code base's directory, takes the lock parameter, disables Exit and Applet Security, and an app-secure project greys out the file commands. */
@SuppressWarnings( "removal" )
public class AppletTest {

	@Rule public TemporaryFolder tmp = new TemporaryFolder() ;

	/**
	 * Tips are matched against each menu item's action command or text, and all of them stay
	 * disabled in both runs.
	 */
	private static final String[] FILE_COMMANDS = { "Exit", "Applet Security", "New Project", "Open Project ...", "Import XML Project", "New Main Circuit", "New Sub Circuit" } ;

	@Test( timeout = 30000 )
	public void appletOpensSecureProjectFromCodeBase() throws Exception {
		File sub = tmp.newFolder( "sub" ) ;
		// The DTD from the resources is put ahead of the circuit, and the file goes into "sub",
		// which the directory parameter names.
		Files.write( new File( sub, "t.xml" ).toPath(), ( new String( garvivo.xml.DLtoXML.class.getResourceAsStream( "resources/circuit.dtd" ).readAllBytes() ) + "<circuit name=\"t\" appsecure=\"true\"><switch id=\"t:Switch0\" number=\"0\">"
				+ "<coords x=\"130\" y=\"140\"/></switch></circuit>" ).getBytes() ) ;
		GarviVo app = start( "loadxml", "t", "directory", "sub", "lock", "true" ) ;
		assertEquals( 1, DLFrame.appFrame.currentModel().getDlObjects().size() ) ;
		assertTrue( DLFrame.appFrame.currentProject().isFreeze() ) ;
		assertEnabled( false, app, "Add And" ) ;
		assertEnabled( false, app, FILE_COMMANDS ) ;

		// the same project saved as .cct (locked), opened with load= and lock=false: the parameter unlocks it, the security flag stays
		try ( ObjectOutputStream out = new ObjectOutputStream( new FileOutputStream( new File( sub, "t.cct" ) ) ) ) {
			// Serialises the project still frozen from the first run, so only the lock parameter
			// can unfreeze it.
			out.writeObject( DLFrame.appFrame.currentProject() ) ;
		}
		app = start( "load", "t", "directory", "sub", "lock", "false" ) ;
		assertEquals( "t", DLFrame.appFrame.topName() ) ;
		assertEquals( 1, DLFrame.appFrame.currentModel().getDlObjects().size() ) ;
		assertFalse( DLFrame.appFrame.currentProject().isFreeze() ) ;
		assertEnabled( true, app, "Add And" ) ;
		assertEnabled( false, app, FILE_COMMANDS ) ;
	}

	private GarviVo start( String... params ) throws Exception {
		URL codeBase = tmp.getRoot().toURI().toURL() ;
		GarviVo app = new GarviVo() ;
		app.setStub( new AppletStub() {
			public boolean isActive() { return true ; }
			public URL getDocumentBase() { return codeBase ; }
			public URL getCodeBase() { return codeBase ; }
			public String getParameter( String name ) {
				// Pairs are read two at a time: with "lock", "true", getParameter("lock") answers
				// "true", and unknown names get null.
				for ( int i = 0 ; i < params.length ; i += 2 ) if ( params[i].equals( name ) ) return params[i + 1] ;
				return null ;
			}
			public AppletContext getAppletContext() { return null ; }
			public void appletResize( int w, int h ) {}
		} ) ;
		app.setSize( DLFrame.WID, DLFrame.HT ) ;
		GuiTest.edt( () -> app.init() ) ;
		// This empty job runs only after events queued during init have been handled.
		GuiTest.edt( () -> {} ) ;
		return app ;
	}

	private static void assertEnabled( boolean enabled, GarviVo app, String... tips ) {
		// The tip is the assertion message, so a failure names the command.
		for ( String tip : tips ) assertEquals( tip, enabled, GuiTest.find( app.getJMenuBar(), tip ).isEnabled() ) ;
	}
}
