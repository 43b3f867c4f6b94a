package garvivo;

import garvivo.view.DLObject;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;

/**
 * Base of the window tests: a real DLFrame, driven through its menus and mouse events on the Swing thread.
 */
public abstract class GuiTest {

	public interface Job { void run() throws Exception ; }

	protected DLFrame frame ;

	@Before
	public void startFrame() throws Exception {
		java.net.URL prop = GuiTest.class.getResource( "/META-INF/garvivo.prop" ) ;		// the plug-in list, where the plug-ins are on the class path
		// Only a file URL can give a directory; inside a jar, plugins.home is left as it was.
		if ( prop != null && prop.getProtocol().equals( "file" ) )
			System.setProperty( "plugins.home", new java.io.File( prop.toURI() ).getParent() + "/" ) ;
		edt( () -> { frame = new DLFrame() ; frame.setVisible( true ) ; } ) ;
	}

	@After
	public void closeFrame() throws Exception {
		// Dialogs left open by an answer thread that came too late are closed, so the next test
		// does not find them.
		for ( Window w : Window.getWindows() ) if ( w instanceof JDialog ) w.dispose() ;
		edt( () -> frame.dispose() ) ;
	}

	/** Runs a job on the Swing thread and waits for it. */
	public static void edt( Job job ) throws Exception {
		// Checked exceptions cannot leave a Runnable, so they are kept here and rethrown as they
		// were. Errors such as failed assertions reach the caller wrapped in an
		// InvocationTargetException.
		Exception[] thrown = new Exception[1] ;
		SwingUtilities.invokeAndWait( () -> {
			try { job.run() ; }
			catch ( Exception e ) { thrown[0] = e ; }
		} ) ;
		if ( thrown[0] != null ) throw thrown[0] ;
	}

	/** Clicks the menu item whose action command is the Command tip (or whose text is it). */
	protected void command( String tip ) throws Exception {
		edt( () -> find( frame.getJMenuBar(), tip ).doClick( 0 ) ) ;
	}

	protected static JMenuItem find( Container c, String tip ) {
		// A JMenu keeps its items in its popup, so its menu components are walked instead of its
		// children.
		for ( Component comp : c instanceof JMenu ? ( (JMenu) c ).getMenuComponents() : c.getComponents() ) {
			// A JMenu is also a JMenuItem, so a submenu is searched but never returned. The search
			// is depth first, and the first match wins.
			if ( comp instanceof JMenuItem && ! ( comp instanceof JMenu )
					&& ( tip.equals( ( (JMenuItem) comp ).getActionCommand() ) || tip.equals( ( (JMenuItem) comp ).getText() ) ) )
				return (JMenuItem) comp ;
			if ( comp instanceof Container ) {
				JMenuItem item = find( (Container) comp, tip ) ;
				if ( item != null ) return item ;
			}
		}
		return null ;
	}

	/** Sends a press, release and click of the button to the component at p. */
	public static void click( Component c, Point p, int button, int count, int mods ) throws Exception {
		// Only the press carries the button-down mask, as after a real release. A BUTTON3 press is
		// marked as the popup trigger.
		int mask = mods | ( button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_DOWN_MASK : InputEvent.BUTTON1_DOWN_MASK ) ;
		edt( () -> {
			long t = System.currentTimeMillis() ;
			c.dispatchEvent( new MouseEvent( c, MouseEvent.MOUSE_PRESSED, t, mask, p.x, p.y, count, button == MouseEvent.BUTTON3, button ) ) ;
			c.dispatchEvent( new MouseEvent( c, MouseEvent.MOUSE_RELEASED, t, mods, p.x, p.y, count, false, button ) ) ;
			c.dispatchEvent( new MouseEvent( c, MouseEvent.MOUSE_CLICKED, t, mods, p.x, p.y, count, false, button ) ) ;
		} ) ;
	}

	protected void click( Component c, Point p ) throws Exception { click( c, p, MouseEvent.BUTTON1, 1, 0 ) ; }

	/** Places an element with the command of that tip ("Add And", ...) at x, y on the canvas and returns its view. */
	protected DLObject place( String tip, int x, int y ) throws Exception {
		int before = model().getDlObjects().size() ;
		command( tip ) ;
		click( frame.currentCanvas(), new Point( x, y ) ) ;
		Vector<garvivo.document.DLObjDoc> objs = model().getDlObjects() ;
		// Null when the click added nothing.
		return objs.size() > before ? objs.lastElement().getView() : null ;
	}

	/** Connects pin p0 of a to pin p1 of b through Edit > Add Connection and two pin clicks. */
	protected void connect( DLObject a, int p0, DLObject b, int p1 ) throws Exception {
		command( "Add Connection" ) ;
		// Pin offsets are in the element's own coordinates, so the click goes to the element, not
		// the canvas.
		click( a, a.getConnectOffset()[ p0 ] ) ;
		click( b, b.getConnectOffset()[ p1 ] ) ;
	}

	protected DLModel model() { return frame.currentModel() ; }

	/** Answers the next modal dialog: types text (when not null) in its text field and presses the button. */
	public static void answer( String text, String button ) {
		// A modal dialog blocks the thread that opened it, so this thread is started first and
		// polls. It tries every 50 ms, 100 times (about 5 s), then gives up silently; only the
		// first showing dialog is answered.
		new Thread( () -> {
			try {
				for ( int i = 0 ; i < 100 ; i++ ) {
					for ( Window w : Window.getWindows() ) {
						if ( w instanceof JDialog && w.isShowing() ) {
							edt( () -> {
								if ( text != null ) fill( w, text ) ;
								press( w, button ) ;
							} ) ;
							return ;
						}
					}
					Thread.sleep( 50 ) ;
				}
			} catch ( Exception e ) { e.printStackTrace() ; }
		} ).start() ;
	}

	/**
	 * Only the first text field, depth first, gets the text; true stops the search.
	 */
	private static boolean fill( Container c, String text ) {
		for ( Component comp : c.getComponents() ) {
			if ( comp instanceof JTextField ) { ( (JTextField) comp ).setText( text ) ; return true ; }
			if ( comp instanceof Container && fill( (Container) comp, text ) ) return true ;
		}
		return false ;
	}

	private static boolean press( Container c, String button ) {
		for ( Component comp : c.getComponents() ) {
			if ( comp instanceof AbstractButton && button.equals( ( (AbstractButton) comp ).getText() ) ) {
				( (AbstractButton) comp ).doClick( 0 ) ;
				return true ;
			}
			if ( comp instanceof Container && press( (Container) comp, button ) ) return true ;
		}
		return false ;
	}
}
