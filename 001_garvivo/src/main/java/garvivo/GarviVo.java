package garvivo;

import garvivo.document.DLPlugIn;
import garvivo.state.Kernel;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

/**
 * The start of the program: builds the main window, opening the circuit named on the command line.
 * Switches: -b breadth-first simulation, -v verbose, -n no aggregate events (shown in the title as [BVN]).
 * As an applet, init builds the frame inside the applet (parameters load, loadxml, directory, lock, plugins.home).
 */
public class GarviVo extends JApplet {

	private static final long serialVersionUID = 1L;

	public static String EXPIRY = null ;

	public static void main( String[] args ) {
		String name = null ;
		for ( String arg : args ) {
			// Switches may come in any order; the last other argument is the circuit name.
			if ( arg.equals( "-b" ) ) Kernel.setDEPTH( false ) ;
			else if ( arg.equals( "-v" ) ) Kernel.setVERBOSE( true ) ;
			else if ( arg.equals( "-n" ) ) DLPlugIn.setNOAGGREGATE( true ) ;
			else name = arg ;
		}
		// An absolute path becomes user.dir plus a bare file name.
		if ( name != null && new File( name ).isAbsolute() ) {		// the frame opens names under user.dir
			System.setProperty( "user.dir", new File( name ).getParent() ) ;
			name = new File( name ).getName() ;
		}
		final String circuit = name ;
		// The frame is built and shown on the Swing event thread.
		SwingUtilities.invokeLater( new Runnable() {
			public void run() {
				DLFrame frame = new DLFrame( circuit ) ;
				frame.validate() ;
				Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize() ;
				Dimension frameSize = frame.getSize() ;
				// Clamping keeps the centring offsets from going negative when the frame is larger
				// than the screen.
				frameSize.height = Math.min( frameSize.height, screenSize.height ) ;
				frameSize.width = Math.min( frameSize.width, screenSize.width ) ;
				frame.setLocation( ( screenSize.width - frameSize.width ) / 2, ( screenSize.height - frameSize.height ) / 2 ) ;
				frame.setVisible( true ) ;
			}
		} ) ;
	}

	@Override
	public void init() {
		try {
			// A failure while building is printed, and the applet stays without a frame.
			new DLFrame( this, getWidth(), getHeight() ) ;
		} catch ( Exception e ) {
			e.printStackTrace() ;
		}
	}
}
