/*
 * A stand-in for the browser's applet host (an applet viewer), NOT part of the product: modern JDKs
 * and browsers ship none. It loads the applet class named first on the command line, gives it the
 * parameters name=value that follow and a code base on a local folder (codebase=DIR, default the
 * working folder), shows it in a window and calls its init and start.
 *
 *   java -cp <program jars> stubs/AppletHost.java garvivo.GarviVo codebase=/dir load=x.cct directory=sub lock=true
 *
 * Window size: width=1100 height=760 (defaults).
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

@SuppressWarnings( "removal" )
public class AppletHost implements AppletStub {

	final Map<String,String> params = new HashMap<String,String>() ;
	URL codeBase ;

	/**
	 * Always true here; a real host reports active only between start and stop.
	 */
	public boolean isActive() { return true ; }
	public URL getDocumentBase() { return codeBase ; }
	public URL getCodeBase() { return codeBase ; }
	public String getParameter( String name ) { return params.get( name ) ; }
	public AppletContext getAppletContext() { return null ; }	// the program asks nothing of the page
	/**
	 * Ignores the request, where a real host resizes the applet.
	 */
	public void appletResize( int width, int height ) {}

	public static void main( String[] args ) throws Exception {
		AppletHost host = new AppletHost() ;
		for ( int i = 1; i < args.length; i++ ) {
			int eq = args[i].indexOf( '=' ) ;
			host.params.put( args[i].substring( 0, eq ), args[i].substring( eq + 1 ) ) ;
		}
		host.codeBase = new File( host.params.getOrDefault( "codebase", "." ) ).getCanonicalFile().toURI().toURL() ;
		int wid = Integer.parseInt( host.params.getOrDefault( "width", "1100" ) ), ht = Integer.parseInt( host.params.getOrDefault( "height", "760" ) ) ;
		SwingUtilities.invokeAndWait( () -> {
			try {
				Applet applet = (Applet) Class.forName( args[0] ).getDeclaredConstructor().newInstance() ;
				applet.setStub( host ) ;
				applet.setSize( wid, ht ) ;
				JFrame window = new JFrame( "Applet host: " + args[0] ) ;
				window.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE ) ;
				window.getContentPane().add( applet ) ;
				window.setSize( wid, ht + 30 ) ;
				window.setLocationRelativeTo( null ) ;
				applet.init() ;
				window.setVisible( true ) ;
				applet.start() ;
			} catch ( Exception e ) {
				throw new RuntimeException( e ) ;
			}
		} ) ;
	}
}
