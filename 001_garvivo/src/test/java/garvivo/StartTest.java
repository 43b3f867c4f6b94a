/*
 * Drives the main window through Swing and checks what shows: the menu titles and the start title,
 * that closing with unsaved edits and a cancelled prompt keeps the window open, that a card editor
 * frame leaves the main frame on its own model, that About opens a dialog titled About, and that a
 * menu bar click in help mode opens the help viewer on the menus topic. Most tests run their Swing
 * work on the event thread through inherited helpers. The help test instead posts raw mouse events
 * and then polls the open windows.
 */
package garvivo;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.help.JHelp;

import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The start builds the window and its menus, closing asks to save, About opens, the help set shows the menus topic. */
public class StartTest extends GuiTest {

	@Test
	public void startBuildsWindowAndMenus() {
		JMenuBar bar = frame.getJMenuBar() ;
		String[] menus = { "File", "Edit", "Elements", "Tools", "Help" } ;
		assertEquals( menus.length, bar.getMenuCount() ) ;
		for ( int i = 0 ; i < menus.length ; i++ ) assertEquals( menus[i], bar.getMenu( i ).getText() ) ;
		assertEquals( "GarviVo[D] - Untitled", frame.getTitle() ) ;
		assertNotNull( frame.currentCanvas() ) ;
	}

	@Test
	public void closingDirtyProjectAsksFirst() throws Exception {
		place( "Add And", 200, 200 ) ;
		// The Cancel reply is set up before the close, so the save prompt the close raises is
		// cancelled and the frame stays showing.
		answer( null, "Cancel" ) ;
		edt( () -> frame.dispatchEvent( new WindowEvent( frame, WindowEvent.WINDOW_CLOSING ) ) ) ;
		assertTrue( frame.isShowing() ) ;
	}

	/** Exit in the card editor: the editor works on its own project, and its Exit leaves the main window on the main one. */
	@Test
	public void cardEditorKeepsMainProject() throws Exception {
		place( "Add And", 200, 200 ) ;
		DLModel main = model() ;
		DLFrame[] editor = new DLFrame[1] ;
		// The main frame is passed into the editor; model() must still return main afterwards.
		edt( () -> { editor[0] = new DLFrame( "card", new DLModel( "card" ), frame ) ; editor[0].setVisible( true ) ; } ) ;
		assertSame( main, model() ) ;
		assertEquals( "card", editor[0].currentModel().getName() ) ;
		edt( () -> find( editor[0].getJMenuBar(), "Exit" ).doClick( 0 ) ) ;
		// After the editor's Exit, DLFrame.frame points back at the main frame, so the Or lands in
		// main: And plus Or gives 2.
		assertSame( frame, DLFrame.frame ) ;
		assertSame( main, model() ) ;
		assertNotNull( place( "Add Or", 300, 300 ) ) ;
		assertEquals( 2, main.getDlObjects().size() ) ;
	}

	@Test
	public void aboutShowsVersion() throws Exception {
		answer( null, "OK" ) ;
		command( "About" ) ;
		boolean shown = false ;
		for ( Window w : Window.getWindows() )
			if ( w instanceof JDialog && "About".equals( ( (JDialog) w ).getTitle() ) ) shown = true ;
		assertTrue( shown ) ;
	}

	@Test
	public void helpOnMenuBarShowsMenusTopic() throws Exception {
		// invokeLater lets the test thread go on, and the 500 ms sleep gives the Help click time
		// to act before the bar is clicked.
		SwingUtilities.invokeLater( () -> find( frame.getJMenuBar(), "Help" ).doClick( 0 ) ) ;
		Thread.sleep( 500 ) ;
		JMenuBar bar = frame.getJMenuBar() ;
		EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue() ;
		queue.postEvent( new MouseEvent( bar, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1 ) ) ;
		queue.postEvent( new MouseEvent( bar, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1 ) ) ;
		String id = null ;
		// Polls for up to 50 rounds of 100 ms, about 5 s, for a showing help viewer with a current
		// topic.
		for ( int i = 0 ; i < 50 && id == null ; i++ ) {
			Thread.sleep( 100 ) ;
			for ( Window w : Window.getWindows() ) {
				JHelp help = w.isShowing() ? findHelp( w ) : null ;
				if ( help != null && help.getModel().getCurrentID() != null ) id = help.getModel().getCurrentID().id ;
			}
		}
		assertEquals( "menus", id ) ;
	}

	/**
	 * Depth-first search for the first JHelp below c; null if there is none.
	 */
	private static JHelp findHelp( Container c ) {
		for ( Component comp : c.getComponents() ) {
			if ( comp instanceof JHelp ) return (JHelp) comp ;
			if ( comp instanceof Container && findHelp( (Container) comp ) != null ) return findHelp( (Container) comp ) ;
		}
		return null ;
	}
}
