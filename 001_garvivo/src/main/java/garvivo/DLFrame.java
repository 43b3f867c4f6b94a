/*
 * Runs the main window of a logic-circuit editor, for standalone, applet and card-editor use.
 * jbInit builds the menus, toolbar and the project split pane from the Command enum, and creates
 * the ProjectManager that owns the current project, model, canvas and undo manager. Each menu or
 * toolbar action goes through DLAction to central_actionPerformed, which dispatches to file,
 * clipboard, element-insertion, plugin, simulator and help handlers; clearIdle and its helpers
 * then re-derive which actions are enabled from the model's contents. Static fields such as frame,
 * BASEDIR, BASEURL, isApplet, MODEL_LOADING, idle and noProps are shared across frames and read by
 * other classes. Projects and chips are stored with Java serialization (.cct, .chp) or exchanged
 * as XML.
 */
package garvivo;

import garvivo.connect.BadConnectionException;
import garvivo.connect.ConnectDoc;
import garvivo.document.DLCardDoc;
import garvivo.document.DLChipDoc;
import garvivo.document.DLObjDoc;
import garvivo.document.DLPlugIn;
import garvivo.nav.util.CircularCircuitException;
import garvivo.nav.util.TopSort;
import garvivo.simulator.SimFrame;
import garvivo.state.Kernel;
import garvivo.state.Simulate;
import garvivo.undo.DLClipBoard;
import garvivo.undo.DLUndoableEdit;
import garvivo.util.DLProperties;
import garvivo.util.DLTools;
import garvivo.view.DLAbstract;
import garvivo.view.DLChip;
import garvivo.view.DLLabel;
import garvivo.view.DLObject;
import garvivo.view.DLPluginView;
import garvivo.view.util.PluginMenuItem;
import garvivo.view.util.ProtoPluginView;
import garvivo.xml.DLtoXML;
import garvivo.xml.ParseXML;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.help.CSH;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Implements KeyListener so Delete and the arrow keys act on the canvas selection, and
 * PropertyChangeListener so simulator events update the simulation time and are passed on to this
 * frame's own listeners.
 */
public class DLFrame extends JFrame implements KeyListener, PropertyChangeListener {

	public static final long SID = 1L ;		// Version UID

	public static final boolean DEPTH = true,
								NOAGGREGATE = false ;

	/**
	 * Extensions include the dot; the ExtFilter fields below pass substring(1), so the filters
	 * compare against "cct", "xml" and "chp".
	 */
	public static final String 	CCT = ".cct",
								PRJ = ".prj",
								XML = ".xml",
								CHP = ".chp" ;

	private static final long serialVersionUID = 1L;
    
    /**
     * Shown in the About box after the word "Version".
     */
    public static final String VERSION = "3.0 b 3.051D (04/23/10)" ;
    public static final String UNTITLED = "Untitled" ;
    /**
     * Default frame size for the standalone constructors; HELPWID also starts from WID.
     */
    public static final int WID = 1100,
    						HT = 760,
    						CANVASSIZE = 3000 ;
	/**
	 * Points at the frame that most recently ran jbInit. A card editor therefore takes it over,
	 * and fileExit_actionPerformed hands it back to the parent. Some error dialogs use it as their
	 * parent.
	 */
	public static DLFrame frame ;

	/**
	 * Menu boundaries by enum ordinal, used by menuFor: ordinals below CUT go to File, below AND
	 * to Edit, below SIMULATOR to Elements, below ABOUT to Tools, and the rest to Help. For
	 * example SAVE_XML falls before CUT and lands in File, and GRID_SNAP lies between SIMULATOR
	 * and ABOUT and lands in Tools.
	 */
	Command FILEMENULEVEL = Command.CUT, OBJLEVEL = Command.AND, EDITMENULEVEL = Command.AND,
		CIRCUITMENULEVEL = Command.SIMULATOR, TOOLMENULEVEL = Command.ABOUT, HELPMENULEVEL = Command.STOP ; 
	/**
	 * Actions disabled by appletMenuDisable whenever the frame runs as an applet.
	 */
	public static final Command[] appletDisable =
		{ Command.APPSECURE, Command.EXIT } ;
	private static final String[] powerText = { "Turn off power", "Turn on power" },
		lightsText = { "Turn off lights", "Turn on lights" }, 
		lockText = { "Lock Circuit", "Unlock Circuit" } ;

	/**
	 * Directory used to resolve bare file names. In standalone mode it mirrors the user.dir system
	 * property, which the file dialogs below reset to the chosen file's folder.
	 */
	public static String BASEDIR = "" ;
	/**
	 * In applet mode, the base for loading project and XML files: the applet codebase, or the
	 * "directory" parameter resolved against it.
	 */
	public static URL BASEURL = null ;

    /**
     * Set by init. The card-editor constructor does not call init, so this keeps pointing at the
     * main frame while a card editor is open.
     */
    public static DLFrame appFrame = null ;

	/**
	 * Static, so a card editor opened from an applet also sees true here.
	 */
	public static boolean isApplet = false ;

    public ProjectManager projectManager = null ;		// Handles changing of Projects as well as project files
    public static boolean MODEL_LOADING = false ;				// Set while models are being loaded
	public static int HELPWID = WID, HELPHT = 600 ;
	public static String helpFile = "help.html" ;

    protected int wid, ht ;			// Storage of current width and height
	/**
	 * Feeds reported edits into the current project's undo manager and refreshes the undo and redo
	 * actions.
	 */
	protected UndoHandler undoHandler = new UndoHandler();

	public JApplet app = null ;		// Applet if this is one, else null
    /**
     * Plugin configuration merged by getProps. Keys read here include plugin.dir,
     * "<path>.submenus", "<path>.classes", "<plugin>.view" and plugin.
     */
    public Properties props = new Properties() ;
    /**
     * Popup listing the plugins, shown by plugListener when the toolbar plugin button is pressed.
     */
    private JPopupMenu pluginsMenu = new JPopupMenu();
    /**
     * Non-null only in a card-editor frame; clearIdleBody and appSecureEnable test it to block
     * New, Open, Save As and the export actions.
     */
    private DLModel startModel = null ;
    	
	/**
	 * The owning frame of a card editor, or null for a top-level frame. fileExit_actionPerformed
	 * uses null to decide to end the JVM.
	 */
	private DLFrame parentFrame = null ;

    private JMenuBar menuBar1 = new JMenuBar();
    private JMenu menuFile = new JMenu();
    private JMenu menuEdit = new JMenu();
    private JMenu menuCircuits = new JMenu();
    private JMenu menuTools = new JMenu();
    private JMenu menuHelp = new JMenu();

	/**
	 * These check items share their DLAction with the matching toggle buttons, so the two controls
	 * fire the same command; setLights and setPower copy the selection across.
	 */
	private JCheckBoxMenuItem menuToolsLights = new JCheckBoxMenuItem() ;
	private JCheckBoxMenuItem menuToolsPower = new JCheckBoxMenuItem() ;
	private JCheckBoxMenuItem menuToolsLock = new JCheckBoxMenuItem() ;
	private JCheckBoxMenuItem menuToolsApplet = new JCheckBoxMenuItem() ;

    private JToggleButton lightsBtn = new JToggleButton() ;
    private JToggleButton powerBtn = new JToggleButton() ;
    private JToolBar toolBar = new JToolBar();
    private JLabel statusBar = new JLabel();
    private BorderLayout borderLayout1 = new BorderLayout();
    /**
     * File-chooser filters for project files, XML files and chip files.
     */
    private FileFilter ff = new ExtFilter( CCT.substring(1) ),
    				   xf = new ExtFilter( XML.substring(1) ),
    				   cf = new ExtFilter( CHP.substring(1) ) ;

	/**
	 * Shared with the parent by a card editor and handed back on exit. Paste is enabled exactly
	 * while this is non-null.
	 */
	private DLClipBoard clipBoard = null ;

    /**
     * Top file before openCircuit starts; restored if the new file cannot be read.
     */
    private File oldFile ;
    /**
     * One DLAction per Command, filled in jbInit. Enabling and disabling of menu items and toolbar
     * buttons goes through these actions.
     */
    private EnumMap<Command,DLAction> actionList = new EnumMap<Command,DLAction>(Command.class) ;
    private Container mainPanel ;
    private JSplitPane split ;

    // Plugins
    private JButton plugBtn ;
    private JMenu plugMenu ;
    /**
     * Help menu entry that setHelp wires to context-sensitive help tracking.
     */
    private JMenuItem helpMenuItem = null;

	/**
	 * Non-null while the simulator window is open; openSimulator refuses to open a second one.
	 */
	private SimFrame simFrame = null ;
	private boolean simOn = false ;
    /**
     * Latest simulation counter received through propertyChange.
     */
    private int simTime = 0 ;
    /**
     * Re-fires simulator property events to listeners registered through
     * addSimPropertyChangeListener.
     */
    private PropertyChangeSupport pcs = new PropertyChangeSupport( this );
    /**
     * True while the canvas waits for a click to place an object or pick a connection source; it
     * stops button rollovers from overwriting that prompt.
     */
    public static boolean idle = false ;
    /**
     * Set when no plugin properties could be loaded or the "plugin" key is missing; the plugin
     * button and menus are then disabled.
     */
    public static boolean noProps = false ;
    /**
     * Maps each plugin class name to the property path it was listed under, so getPlugView can
     * find the path from the name alone.
     */
    public HashMap<String,String> pluginPaths ;

    //	Construct the frame for Standalone Applications
    public DLFrame() {
        // BASEDIR is set only after init, so jbInit and the initial empty project run with its
        // previous value.
        init( new JPanel(), false, WID, HT ) ;
        BASEDIR = System.getProperty("user.dir") ;
    }

    public DLFrame( String name ) {
        init( new JPanel(), false, WID, HT ) ;
        BASEDIR = System.getProperty("user.dir") ;
    	// Opens "<BASEDIR>/<name>.cct"; openCircuit replaces any extension the name carries.
    	if ( name != null && name.length() > 0 ) openCircuit( name ) ;
    }
    
    //	Construct the frame for Card Editor
    public DLFrame( String name, DLModel kb, DLFrame parent ) {
    	// Card-editor path: init is not called, so appFrame and isApplet keep the main frame's
    	// values while size, clipboard and a fresh panel are taken from the parent.
    	startModel = kb ;
    	parentFrame = parent ;
    	clipBoard = parent.clipBoard ;
    	mainPanel = new JPanel() ;
    	wid = parent.wid ;
    	ht = parent.ht ;
    	
        // Needed so processWindowEvent receives window-closing events.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try {
            jbInit();
        } catch(Exception e) {
            e.printStackTrace();
        }
        // Runs only after jbInit has installed startModel as the project of this frame.
        if ( startModel != null ) startModel.prime() ;
    }
    
    //	Construct the frame for Applets
    public DLFrame( JApplet app, int wid, int ht ) throws BadConnectionException, MalformedURLException, FileNotFoundException, IOException {

        this.app = app ;		// Essential for all things applet

        String name = app.getParameter( "load" ) ;
        String xmlName = app.getParameter( "loadxml" ) ;

    	String appletDir = app.getParameter("directory") ;
    	// Appends a trailing slash so URL resolution treats the parameter as a folder: "circuits"
    	// becomes "circuits/" and resolves under the codebase, where the bare "circuits" would
    	// resolve as a file next to it.
    	if ( appletDir != null && appletDir.charAt( appletDir.length() - 1 ) != '/' ) appletDir = appletDir + "/" ;
    	
    	URL codeBase = app.getCodeBase() ;
    	DLFrame.BASEURL = appletDir == null ? codeBase : new URL( codeBase, appletDir ) ;
    	// The applet's content pane becomes mainPanel, so the editor is drawn inside the applet
    	// rather than in this frame.
    	init( app.getContentPane(), true, wid, ht ) ;
    	
    	// The "load" parameter, a serialized project, takes precedence over "loadxml".
    	if ( name != null ) // Old File open based on name
            openCircuit( name ) ;
        else if ( xmlName != null )
        	loadXML( xmlName ) ;
    }
    
    /**
     * Shared setup for the standalone and applet constructors; the statics set here affect every
     * later frame.
     */
    protected void init( Container mainPanel, boolean applet, int wid, int ht ) {

    	this.mainPanel = mainPanel ;
    	isApplet = applet ;
    	this.wid = wid ;
    	this.ht = ht ;
    	
    	appFrame = this ;

    	// Clears anything already in the container, since the applet passes its own content pane.
    	mainPanel.removeAll() ;
    	enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        try {
            jbInit();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    //Component initialization
    private void jbInit() throws Exception  {
        // Recorded before anything else so code reached from here through DLFrame.frame sees this
        // frame.
        frame = DLFrame.this ;
        this.addKeyListener(DLFrame.this);
        getRootPane().addKeyListener(DLFrame.this);	// a click on the canvas gives the root pane the focus, where F1 is bound too

        // Must run before the plugin menus are built, because createPluginSubmenu reads props and
        // noProps.
        getProps() ;

        // Builds the popup copy of the plugin menu; a second copy is built into the Elements menu
        // during the loop below.
        createPluginSubmenu( pluginsMenu ) ;
        
        // Resources are looked up relative to this class's package.
        ImageIcon titleImage = new ImageIcon( getClass().getResource( "resources/garvivoIcon.gif" ) ) ;
        setIconImage( titleImage.getImage() ) ;

        // Shared rollover listener that shows a button's action command in the status bar.
        MouseListener buttonRollover = new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				button_mouseEntered( e ) ; }
			@Override
			public void mouseExited(MouseEvent e) {
				button_mouseExited( e ) ; }
        }
        ;
 
        getContentPane().setLayout(borderLayout1);
        this.setSize(new Dimension( wid, ht ));
        
        menuFile.setText("File");
        menuEdit.setText("Edit");
        menuCircuits.setText("Elements") ;
        menuTools.setText("Tools");
        menuHelp.setText("Help");

        // Builds every action, toolbar button and menu entry in enum declaration order, so menu
        // order follows the order of the Command constants.
        for ( Command com : Command.values() ) {

        	// The tip becomes both the action name and its action command, which
        	// central_actionPerformed matches against.
        	DLAction action = new DLAction( com.tip, com.icon ) ;
        	actionList.put( com, action );
        	
        	if ( com.onToolbar ) {
        		// Toolbar buttons get a fixed 30 by 27 preferred size.
        		JButton btn = toolBar.add( action ) ;
        		btn.setPreferredSize( new Dimension(30,27) ) ;
        		btn.addMouseListener(buttonRollover);
        		btn.setActionCommand((String)action.getValue(Action.NAME));
        		btn.setToolTipText(btn.getActionCommand());
        		// The plugin button opens a popup on press instead of acting as a plain button; it
        		// is disabled outright when no plugin properties exist.
        		if ( com.equals( Command.PLUGIN ) ) {
        			plugBtn = btn ;
        			if ( noProps ) btn.setEnabled( false) ;
        			else btn.addMouseListener( plugListener ) ;
        		}
        	}
        	
        	else if ( com.equals( Command.LIGHTS ) || com.equals( Command.POWER ) || com.equals( Command.LOCK ) || com.equals( Command.APPSECURE ) ) {
        		JMenuItem mitm = null ;
        		JToggleButton btn = null ;
            	if ( com.equals( Command.LIGHTS ) ) { mitm = menuToolsLights ; btn = lightsBtn ; }
            	else if ( com.equals( Command.POWER ) ) { mitm = menuToolsPower ; btn = powerBtn ; }
            	else if ( com.equals( Command.LOCK ) ) mitm = menuToolsLock ;
            	else mitm = menuToolsApplet ;
        		mitm.setAction( actionList.get( com ) ) ;
            	ImageIcon selectedIcon = new ImageIcon( getClass().getResource( "resources/" + com.icon[1] + ".gif" ) ) ;
            	mitm.setSelectedIcon( selectedIcon ) ;
            	if ( btn != null ) {
                	btn.setSelectedIcon( selectedIcon ) ;
            		btn.setAction( actionList.get( com ) ) ;
            		// Clears the text the action would copy onto the button, leaving only the
            		// icon.
            		btn.setText("") ;
            		btn.addMouseListener(buttonRollover);
            		btn.setActionCommand((String)action.getValue(Action.NAME));
            		btn.setToolTipText(btn.getActionCommand());
            		toolBar.add( btn ) ;
            	}
            }
        	
    		// PLUGIN's ordinal falls before SIMULATOR, so menuFor places the plugin submenu in the
    		// Elements menu.
    		if ( com.equals( Command.PLUGIN ) ) {
    			plugMenu = new JMenu( actionList.get( Command.PLUGIN ) ) ;
    			createPluginSubmenu( plugMenu ) ;
    			menuFor( Command.PLUGIN ).add( plugMenu ) ;
    		}
    		else if ( com.ordinal() >= CIRCUITMENULEVEL.ordinal() && com.ordinal() < TOOLMENULEVEL.ordinal() ) {
            	if ( com.equals( Command.LIGHTS ) ) menuTools.add( menuToolsLights ) ;
            	else if ( com.equals( Command.POWER ) ) menuTools.add( menuToolsPower ) ;
            	else if ( com.equals( Command.LOCK ) ) menuTools.add( menuToolsLock ) ;
            	else if ( com.equals( Command.APPSECURE ) ) menuTools.add( menuToolsApplet ) ;
    			else menuTools.add( action ) ;
    		}
    		else if ( com.equals( Command.HELPON ) ) helpMenuItem = menuHelp.getItem( menuHelp.getItemCount() - 1 ); 
    		else if ( ! com.equals( Command.STOP ) ) 
    			menuFor( com ).add( action ) ;

    		// setAcc binds the key to the last item of the menu, so these calls must follow the
    		// add above.
    		if ( com.equals( Command.NEW ) || com.equals( Command.OPEN ) || com.equals( Command.SAVE ) )
    			setAcc( com.equals( Command.NEW ) ? KeyEvent.VK_N : com.equals( Command.OPEN ) ? KeyEvent.VK_O : KeyEvent.VK_S,
    					menuFile, KeyEvent.CTRL_MASK ) ;
    		// Ctrl+X, Ctrl+C and Ctrl+V for the clipboard, and Ctrl+F for Add Connection.
    		if ( com.equals( Command.CUT ) || com.equals( Command.COPY ) || com.equals( Command.PASTE ) || com.equals( Command.ADD_CONNECT ) )
    			setAcc( com.equals( Command.CUT ) ? KeyEvent.VK_X : com.equals( Command.COPY ) ? KeyEvent.VK_C 
    					: com.equals( Command.PASTE ) ? KeyEvent.VK_V : KeyEvent.VK_F, menuEdit, KeyEvent.CTRL_MASK ) ;
    		// Delete, with no modifier, removes the selected elements.
    		if ( com.equals( Command.REM_ELEMENT ) ) setAcc( KeyEvent.VK_DELETE, menuEdit, 0 ) ;
    		if ( com.spaceFollows ) menuFor( com ).addSeparator();
        }
        // Leaves a separator before the Undo and Redo items that menuifyUndo appends.
        menuEdit.addSeparator();
        
        // Output the menus
        menuBar1.add(menuFile);					// File Menu
        menuBar1.add(menuEdit);					// Edit Menu
        menuBar1.add(menuCircuits);				// Elements Menu
        menuBar1.add(menuTools);				// Tools Menu
        menuBar1.add(menuHelp);					// Help Menu
        
        resetStatus() ;							// prep status line
        // Paste starts enabled only when a clipboard was inherited from a parent frame.
        actionList.get( Command.PASTE ).setEnabled( clipBoard != null ) ;
        actionList.get( Command.CUT ).setEnabled( false ) ;
        actionList.get( Command.COPY ).setEnabled( false ) ;

        if ( isApplet ) appletMenuDisable() ;
        // An applet's own frame shows its menu bar on the applet; a card editor, even under an
        // applet, is a separate window with its own bar.
        if ( isApplet && startModel == null ) app.setJMenuBar( menuBar1 ) ;
        else this.setJMenuBar( menuBar1 ) ;

        // The "<" and ">" buttons start disabled and are handed to the ProjectManager.
        JPanel navPane = new JPanel(), buttonPane = new JPanel() ;
        buttonPane.setLayout( new GridLayout(1,2,2,0)) ;
        buttonPane.setMaximumSize( new Dimension(80, 20)) ;
        buttonPane.setMinimumSize( new Dimension(80, 20)) ;
        buttonPane.setPreferredSize( new Dimension(80, 20)) ;
                
        JButton left = new JButton(), right = new JButton() ;
        left.setText( "<" ) ;
        right.setText( ">" ) ;
        left.setMaximumSize( new Dimension(40, 20)) ;
        right.setMaximumSize( new Dimension(40, 20)) ;
        left.setEnabled( false ) ;
        right.setEnabled( false ) ;
        buttonPane.add( left ) ;
        buttonPane.add( right ) ;
        navPane.add( buttonPane ) ;

    	// The two tree panes share the left column through a vertical split whose divider starts
    	// at 200 pixels.
    	JScrollPane upTree = new JScrollPane(), downTree = new JScrollPane() ;
    	upTree.setMinimumSize( new Dimension(0, 100 ));
    	downTree.setMinimumSize( new Dimension(0, 100 ));
        final JSplitPane treePane = new JSplitPane( JSplitPane.VERTICAL_SPLIT, upTree, downTree ) ;
        treePane.setDividerLocation( 200 ) ;

        final JScrollPane contentPane = new JScrollPane() ;
        treePane.setMinimumSize( new Dimension(0, 800 ));
        contentPane.setMinimumSize( new Dimension(0, 800 ));

        final JPanel leftPane = new JPanel() ;
        leftPane.setMinimumSize( buttonPane.getMinimumSize() ) ;
        leftPane.setLayout( new BorderLayout() ) ;
        leftPane.add( navPane, "North" ) ;
        leftPane.add( treePane, "Center" ) ;
        
        split = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, leftPane, contentPane ) ;
        // ProjectManager is created here; currentModel, currentProject and the methods that use
        // them depend on it and cannot be called earlier.
        projectManager = new ProjectManager( this, upTree, downTree, contentPane, left, right ) ;

        split.setOneTouchExpandable(true);
        split.setDividerLocation(200);

   		mainPanel.setLayout( new BorderLayout() ) ;
   		mainPanel.add( toolBar, "North" ) ;
   		mainPanel.add( statusBar, "South" ) ;
        mainPanel.add( split, "Center" ) ;

		// For an applet's own frame, mainPanel already is the applet's content pane, so it is not
		// added to this frame.
		if ( isApplet && startModel == null ) ;	
		else getContentPane().add( mainPanel, "Center" ) ;
		
		statusBar.setPreferredSize(new Dimension(10, 12));

		// A card editor starts a project from the model it was given. BASEDIR follows that model's
		// file folder, or an Untitled file is re-rooted under the current BASEDIR.
		if ( startModel != null ) {
			projectManager.newProject( startModel ) ;
			if ( currentFile().getParent() != null ) {
				if ( ! isApplet ) {
					System.setProperty("user.dir", currentFile().getParent() );
					BASEDIR = System.getProperty("user.dir") ;
				}
				else BASEDIR = currentFile().getParent() ;
			}
			else // nothing for filename but Untitled
				currentFile( new File( BASEDIR, currentFile().getName() )) ;
		}
		else newProject() ;
		
		// initHelp must come first, because setHelp uses the help broker it creates.
		initHelp() ;
		setHelp() ;
		setTitle() ;
		// Enables the actions that fit the new model and clears the status line.
		clearIdle() ;
    }

    /**
     * Roots the plugin menu tree at the "plugin.dir" property, defaulting to "plugins", and
     * rebuilds pluginPaths from it.
     */
    private void createPluginSubmenu( JComponent plugMenu ) {
		if ( noProps ) plugMenu.setEnabled( false ) ;
		String plugInDir = props.getProperty( "plugin.dir", "plugins" ) ;
		if ( plugInDir == null ) {
			noProps = false ;
			plugMenu.setEnabled( false ) ;
			return ;
		}
    	pluginPaths = new HashMap<String,String>() ;
    	createPluginHierarchy( plugMenu, plugInDir, pluginPaths ) ;
    }
    
    /**
     * Resolves plugin and view classes by fully qualified name.
     */
    public Class<?> loadClass( String fullName ) throws ClassNotFoundException {
    	return Class.forName( fullName ) ;
	}
    
    /**
     * Adds one plugin entry whose label is the class name and whose path is kept for insertion.
     * The description comes from the class's static "info" field through reflection; any failure
     * to load the class or read the field just leaves the item without one.
     */
    private void addPlMenuItem( String path, String name, final JComponent menu ) {
    	
    	DLPlugIn.PluginInfo info = null ;
    	try {
    		Class<?> pluginClass = loadClass( path + "." + name ) ;
    		Field infoField = pluginClass.getDeclaredField( "info" ) ;
    		info = (DLPlugIn.PluginInfo) infoField.get( null ) ;
    	} catch( Exception e ) {}
    	
    	PluginMenuItem pItem = new PluginMenuItem( name, path ) ;
   		if ( info != null ) pItem.setDescription( info.getDescription() ) ;
   		pItem.addActionListener( plugAction ) ;
   		menu.add( pItem ) ;
    }
    
    /**
     * Walks the property tree recursively: "<path>.submenus" lists child menus and
     * "<path>.classes" lists plugin classes. The path doubles as the package name: with plugin.dir
     * unset and "plugins.submenus=Gates", a class "Mux" in "plugins.Gates.classes" is loaded as
     * "plugins.Gates.Mux".
     */
    private void createPluginHierarchy( JComponent plugMenu, String path, HashMap<String,String> classes ) {

    	String subDirs = props.getProperty( path + ".submenus" ) ;
    	
    	if ( subDirs != null ) {
    		StringTokenizer tok = new StringTokenizer( subDirs ) ;
    		while( tok.hasMoreElements() ) {
    			String subName = tok.nextToken().trim() ;
    			JMenu subMenu = new JMenu( subName ) ;
    			plugMenu.add( subMenu ) ;
    			String newPath = path + "." + subName ;
    			createPluginHierarchy( subMenu, newPath, classes ) ;
    		}
    	}
    	
    	String classList = props.getProperty( path + ".classes" ) ;
    	
    	if ( classList != null ) {
    		StringTokenizer tok = new StringTokenizer( classList ) ;
    		while( tok.hasMoreElements() ) {
    			String name = tok.nextToken().trim() ;
    			// A class name listed under two paths keeps the path seen last.
    			classes.put( name, path ) ;
    			addPlMenuItem( path, name, plugMenu ) ;
    		}
    	}
    }
    	
	/*
	 * Plugin properties are read from garvivo.prop under plugins.home and from META-INF/garvivo.prop
	 * in Plugins.jar and Plugins0.jar to Plugins9.jar; the list values of each key are merged
	 */

    private void getProps() {

        // A missing plugins.home means files are looked up relative to the working directory or
        // the codebase. Only the applet gets a slash appended, so a standalone plugins.home must
        // end with a separator, as in "/opt/plug/" giving "/opt/plug/garvivo.prop".
        String pluginDir = isApplet ? app.getParameter( "plugins.home"):System.getProperty( "plugins.home") ;
        if ( pluginDir == null ) pluginDir = "" ;
        else if ( isApplet )  pluginDir += "/" ;			// jar part of pluginHome
    	
        // Starts true and is cleared by any property source that loads.
        noProps = true ;

		try {
			String url = isApplet ? app.getCodeBase().toString() + pluginDir + "garvivo.prop" : pluginDir + "garvivo.prop" ;
			// The plain property file is loaded straight into props and forms the base that the
			// jar files are merged into.
			props.load( isApplet ? new URL( url ).openStream() : new FileInputStream( url ) ) ;
			noProps = false ;
		}
		catch ( FileNotFoundException e ) {}
		catch ( IOException e )  {}
		
		Properties jarProps = new Properties() ;				// Use new Properties, then merge
		try {
			String url = isApplet ? "jar:" + app.getCodeBase().toString() + pluginDir +  "Plugins.jar!" + "/META-INF/garvivo.prop"
				: "jar:file:" + pluginDir + "Plugins.jar!" + "/META-INF/garvivo.prop" ;
			// Looks inside Plugins.jar through a "jar:" URL; a missing jar throws an IOException
			// that is ignored.
			jarProps.load( new URL( url ).openStream() ) ;
			noProps = false ;
			mergeProps( props, jarProps ) ;
		}
		catch ( FileNotFoundException e ) {}
		catch ( IOException e )  {}

		String urlPrefix =  isApplet ? "jar:" + app.getCodeBase().toString() + pluginDir : "jar:file:" + pluginDir ;
		// Each numbered jar is optional; every one that loads is merged on top.
		for ( int i = 0; i <= 9; i++ ) {													// get alternate properties from Plugins0 to Plugins9
			jarProps = new Properties() ;													// Use new Properties, then merge
			String url = urlPrefix + "Plugins" + i + ".jar!" + "/META-INF/garvivo.prop" ;
			try {
				jarProps.load( new URL( url ).openStream() ) ;
				noProps = false ;
				mergeProps( props, jarProps ) ;
			}
			catch ( FileNotFoundException e ) {}
			catch ( IOException e )  {}
		}

		// verify the required property is present

		String pList = props.getProperty( "plugin" ) ;
		// Without the "plugin" key, plugin support is disabled even if other properties were
		// found.
		if ( pList == null ) noProps = true ;
    }

    /**
     * Merges key by key, so each key ends with the union of its whitespace-separated lists.
     */
    private void mergeProps( Properties props, Properties source ) {
    	
    	for ( Object key: source.keySet() ) {
    		String existing = props.getProperty( (String) key ) ;
    		String incoming = source.getProperty( (String) key ) ;
    		existing = mergePropLists( existing, incoming ) ;
    		props.setProperty( (String) key, existing ) ;
    	}
    }

    /**
     * Keeps the tokens of current in order and appends each token of added not yet present: "A B"
     * and "B C" give "A B C". A null current returns added unchanged.
     */
    private String mergePropLists( String current, String added ) {

    	if ( current == null ) return added ;
    	StringTokenizer tok = new StringTokenizer( current ) ;
    	Vector<String> names = new Vector<String>() ;
    	while ( tok.hasMoreElements() ) names.addElement( tok.nextToken().trim() ) ;
    	tok = new StringTokenizer( added ) ;
    	while ( tok.hasMoreElements() ) {
    		String token = tok.nextToken().trim() ;
    		if ( ! names.contains( token ) ) names.addElement( token ) ;
    	}
    	StringBuffer ans = new StringBuffer() ;
    	for ( String item: names ) ans.append( item + " " ) ;
    	return ans.toString().trim() ;
	}
    
    /**
     * Chooses the menu from the command's ordinal against the boundary fields, for example CUT
     * falls in Edit and ABOUT in Help.
     */
    private JMenu menuFor( Command com ) {
    	return com.ordinal() < FILEMENULEVEL.ordinal() ? menuFile : com.ordinal() < EDITMENULEVEL.ordinal() ? menuEdit :
    		com.ordinal() < CIRCUITMENULEVEL.ordinal() ? menuCircuits : com.ordinal() < TOOLMENULEVEL.ordinal() ? menuTools : menuHelp ;
    }

	/**
	 * Each project has its own undo manager and actions, so the previous Undo/Redo pair, the last
	 * two items when the last one is a RedoAction, is removed before the current project's pair is
	 * appended with its accelerators.
	 */
	void menuifyUndo() {

		int count = menuEdit.getItemCount() ;
		if ( count > 0 ) {
			JMenuItem last = menuEdit.getItem( count - 1 ) ;
			if ( last != null && last.getAction() instanceof RedoAction ) {
				menuEdit.remove( count - 1 ) ;
				menuEdit.remove( count - 2 ) ;
			}
		}
		JMenuItem item = menuEdit.add( undoAction() ) ;
		item.setAccelerator( (KeyStroke) undoAction().getValue( Action.ACCELERATOR_KEY ) ) ;
		item = menuEdit.add( redoAction() ) ;
		item.setAccelerator( (KeyStroke) redoAction().getValue( Action.ACCELERATOR_KEY ) ) ;
	}
	
	public DLModel currentModel() {

		return projectManager.getCurrentModel() ;
	}
	
	/**
	 * Switches the model, then refreshes the undo items, action enables and the simulator's top
	 * model. Any exception is printed and the method returns null instead of the model.
	 */
	protected DLModel currentModel( DLModel model ) {

        try {
            projectManager.setCurrentModel( model ) ;
            menuifyUndo() ;
            clearIdle() ;
            if ( simFrame != null ) simFrame.setTopModel( model ) ;
            return currentModel() ;
        }
        catch ( CircularCircuitException e ) {
        	e.printStackTrace() ;
        } catch (MalformedURLException e) {
        	e.printStackTrace();
        } catch (FileNotFoundException e) {
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        } catch (ClassNotFoundException e) {
        	e.printStackTrace();
        }
        
        return null ;
	}
	
	public Project currentProject() {

		return projectManager.getCurrentProject() ;
	}
	
	/**
	 * After the switch, the lock and applet-security menu state are loaded from the project. In an
	 * applet, a "lock" parameter overrides the project: "true", in any case, locks it and any
	 * other value unlocks it, and the result is written back into the project.
	 */
	protected void setCurrentProject( Project project ) throws CircularCircuitException {
        
		projectManager.setCurrentProject( project ) ;

		if ( simFrame != null ) simFrame.setTopModel( currentModel() ) ;

        boolean sel = false ;			// freeze or locked = not editable
        
        if ( isApplet ) {
        	String sFreeze = app.getParameter("lock") ;
        	if ( sFreeze == null ) sel = currentProject().isFreeze() ;
        	else {
        		if ( sFreeze.equalsIgnoreCase("true") ) sel = true ;
    			currentProject().setFreeze( sel ) ;
        	}
        }
        else sel = currentProject().isFreeze() ;

        menuToolsLock.setSelected( sel ) ;
    	// Updates the Lock item's text from the lock state; there is no lock button, so null is
    	// passed.
    	fixMenuText( Command.LOCK, null, sel, lockText ) ;			// menu and tip string
    	lockEnable() ;

        sel = currentProject().isAppSecure() ;
        menuToolsApplet.setSelected( sel ) ;
        appSecureEnable() ;
	} ;

	protected DLModel checkOutTopModel() {

		return projectManager.checkOutTopModel() ;
	}
	
	protected String currentTitle() { return projectManager.getTitle() ; }

	public CanvasPanel currentCanvas() { return projectManager.getCanvas(); }

	public File currentFile() { return projectManager.getModelFile(); }

	/**
	 * Stores the file in the ProjectManager and returns what it then reports.
	 */
	protected File currentFile( File file ) {
    	projectManager.setModelFile( file ) ;
        return currentFile() ;
	}
	
	public String topName() {
		return projectManager.getTopName() ;
	}
	
	protected String topName( String name ) {

		projectManager.setTopName( name ) ;
		return topName() ;
	}
	
	public File topFile() {
		return projectManager.getTopFile() ;
	}
	
	/**
	 * Refreshes the window title with the new file, then returns the model file.
	 */
	protected File topFile( File file ) {
		projectManager.setTopFile( file ) ;
        setTitle() ;
		return currentFile() ;
	}

	public UndoManager undoManager() {
		return projectManager.undoManager() ;
	}
	
	public UndoAction undoAction() {
		return projectManager.undoAction() ;
	}

	public RedoAction redoAction() {
		return projectManager.redoAction() ;
	}

	/**
	 * A null event means processWindowEvent already asked the user and let the frame close. A
	 * top-level frame ends the JVM. A card editor clears its canvas, restores the parent as
	 * DLFrame.frame, re-enables the parent's actions and returns the clipboard to it; it hides and
	 * disposes itself only when called from a menu action.
	 */
	public void fileExit_actionPerformed( final ActionEvent e) throws BadConnectionException {
		
		if ( e != null && projectManager.quit() == JOptionPane.CANCEL_OPTION ) return ;		// e == null implies window close initiated
		if ( parentFrame == null ) System.exit(0) ;		// parentFrame exists for card edit
		
		currentModel().clearCanvas() ;
		frame = parentFrame ;
		parentFrame.clearIdle() ;
		if ( clipBoard != null ) parentFrame.setClipBoard( clipBoard ) ;

		if ( e == null ) return ;				// e == null implies window close initiated via processWindowEvent
		setVisible(false);
    	if ( simFrame != null ) simFrame.stop() ;
		dispose();
	}

	private void setAcc( int acc, JMenu menu, int mask ) {

		JMenuItem mitem = menu.getItem( menu.getItemCount() - 1 ) ;		// the item just added is the last one in the menu
		mitem.setAccelerator( KeyStroke.getKeyStroke( acc, mask ) ) ;
	}
	
	/**
	 * Keeps the Paste action in step with the clipboard's presence.
	 */
	private void setClipBoard( DLClipBoard board ) { 
		clipBoard = board ;
		actionList.get( Command.PASTE ).setEnabled( board != null ) ;
	}
	
	/**
	 * Delete Elements follows the same rule as Cut and Copy: enabled only when something is
	 * selected.
	 */
	public void cutCopyEnabled( boolean b ) {

		actionList.get( Command.CUT ).setEnabled( b ) ;
		actionList.get( Command.COPY ).setEnabled( b ) ;
		actionList.get( Command.REM_ELEMENT ).setEnabled( b ) ;
	}
	
	private void appletMenuDisable() {
		
    	for ( int i = 0; i < appletDisable.length; i++ ) actionList.get( appletDisable[i] ).setEnabled( false ) ; 
	}

	/**
	 * Centers the modal About box over this frame: for a 1100 by 760 frame at (0,0) and a 400 by
	 * 300 dialog, it is placed at (350, 230).
	 */
	private void helpAbout_actionPerformed( ActionEvent e ) {

		DLFrame_AboutBox dlg = new DLFrame_AboutBox( this ) ;
		Dimension dlgSize = dlg.getPreferredSize() ;
		Dimension frmSize = getSize() ;
		Point loc = getLocation() ;
		dlg.setLocation( ( frmSize.width - dlgSize.width ) / 2 + loc.x, ( frmSize.height - dlgSize.height ) / 2 + loc.y ) ;
		dlg.setModal( true ) ;
		dlg.setVisible( true ) ;
	}
	
	//	Overridden so we can exit when window is closed
	@Override
	protected void processWindowEvent(WindowEvent e) {
		// Events other than closing pass straight through.
		if ( e.getID() != WindowEvent.WINDOW_CLOSING ) {
            super.processWindowEvent( e ) ;
                return;
		}
		// Returning before super when the user cancels keeps the window showing.
		if ( projectManager.quit() == JOptionPane.CANCEL_OPTION ) return ;
		super.processWindowEvent(e) ;

		try {
			// A null event tells fileExit_actionPerformed that the close is already under way.
			fileExit_actionPerformed(null) ;
		} catch (BadConnectionException ex) {
			ex.printStackTrace();
		}		
	}

    public static class DLFrame_AboutBox extends JDialog implements ActionListener {

		private static final long serialVersionUID = 1L;
		JPanel panel1 = new JPanel();
        JPanel panel2 = new JPanel();
        JPanel insetsPanel1 = new JPanel();
        JPanel insetsPanel2 = new JPanel();
        JPanel insetsPanel3 = new JPanel();
        JButton button1 = new JButton();
        JLabel imageControl1 = new JLabel();
        ImageIcon imageIcon;
		JLabel label1 = new JLabel();
		JLabel label2 = new JLabel();
		JLabel label3 = new JLabel();
		JLabel label4 = new JLabel();
		JLabel label5 = new JLabel();
        BorderLayout borderLayout1 = new BorderLayout();
        BorderLayout borderLayout2 = new BorderLayout();
        FlowLayout flowLayout1 = new FlowLayout();
        FlowLayout flowLayout2 = new FlowLayout();
        GridLayout gridLayout1 = new GridLayout();
		String  product = "GarviVo",
				version = "Version "+VERSION,
				copyright = "Copyright (c) 2002-2010",
				comments = "Jordan Example";
        public DLFrame_AboutBox(Frame parent) {
            super(parent);
            enableEvents(AWTEvent.WINDOW_EVENT_MASK);
            try {
                jbInit();
            }
            catch(Exception e) {
                e.printStackTrace();
            }
	        imageControl1.setIcon(imageIcon);
            pack();
        }
        //Component initialization
        private void jbInit() throws Exception  {
            imageIcon = new ImageIcon(getClass().getResource("resources/garvivo.gif"));
            this.setTitle("About");
            this.setResizable(false);
            panel1.setLayout(borderLayout1);
            panel2.setLayout(borderLayout2);
            insetsPanel1.setLayout(flowLayout1);
            insetsPanel2.setLayout(flowLayout1);
            insetsPanel2.setBorder(new EmptyBorder(10, 10, 10, 10));
            // Five rows leave room for the expiry line that is added only when GarviVo.EXPIRY is
            // set.
            gridLayout1.setRows(5);
            gridLayout1.setColumns(1);
            label1.setText(product);
            label2.setText(version);
            label3.setText(copyright);
            label4.setText(comments);

            insetsPanel3.setLayout(gridLayout1);
            insetsPanel3.setBorder(new EmptyBorder(10, 60, 10, 10));
            button1.setText("OK");
           button1.addActionListener(this);
            insetsPanel2.add(imageControl1, null);
            panel2.add(insetsPanel2, BorderLayout.WEST);
            
            getContentPane().add(panel1, null);
            insetsPanel3.add(label1, null);
            insetsPanel3.add(label2, null);
            insetsPanel3.add(label3, null);
            insetsPanel3.add(label4, null);
            if ( GarviVo.EXPIRY != null ) {
            	label5.setText( "Expires on " + GarviVo.EXPIRY ) ;
            	insetsPanel3.add(label5, null);
            }
            panel2.add(insetsPanel3, BorderLayout.CENTER);
            insetsPanel1.add(button1, null);
            panel1.add(insetsPanel1, BorderLayout.SOUTH);
            panel1.add(panel2, BorderLayout.NORTH);
        }
        //Overridden so we can exit when window is closed
        protected void processWindowEvent(WindowEvent e) {
            // Disposes the dialog before the default close handling runs.
            if (e.getID() == WindowEvent.WINDOW_CLOSING) {
                cancel();
            }
            super.processWindowEvent(e);
        }
        //Close the dialog
        void cancel() {
            dispose();
        }
        //Close the dialog on a button event
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == button1) {
                cancel();
            }
        }
    }
    
	/**
	 * Shows the plugin popup at the mouse position on both press and release, without checking for
	 * a popup trigger, unless the current project is locked.
	 */
	private MouseListener plugListener = new MouseAdapter() {
		@Override
		public void mousePressed(MouseEvent e) {
			maybeShowPopup(e) ;
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			maybeShowPopup(e) ;
		}

		private void maybeShowPopup(MouseEvent e) {

			if ( ! currentProject().isFreeze() ) pluginsMenu.show(e.getComponent(), e.getX(), e.getY()) ;
		}
	} ;
	
    void central_actionPerformed(ActionEvent e) throws BadConnectionException,
    	SecurityException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException, IOException, ClassNotFoundException {
    	
    	Command commandIndex = null ;
    	for ( Command com: Command.values() ) {

    		if ( e.getActionCommand().equals( com.tip ) ) {
    			commandIndex = com ;
    			break ;
    		}
    	}
    	// Commands AND through CONNECTOR map by offset onto DLModel.GateId, so GateId must list
    	// the gates in the same order: OR sits two places after AND and becomes
    	// GateId.values()[2].
    	if ( commandIndex.ordinal() >= Command.AND.ordinal() && commandIndex.ordinal() <= Command.CONNECTOR.ordinal() ) {
    		insertObject( DLModel.GateId.values()[ commandIndex.ordinal() - Command.AND.ordinal() ] ) ;
    		repaint() ;
    		return ;
    	}

    	try {
        	switch ( commandIndex ) {
	    
    		case NEW:
    			// Quitting the current project may prompt to save; cancelling aborts New and Open.
    			if ( projectManager.quit() == JOptionPane.CANCEL_OPTION ) return ;
    			newProject() ;
    			break ;
    			
    		case OPEN:
    			if ( projectManager.quit() == JOptionPane.CANCEL_OPTION ) return ;
    			openCircuit() ;
    			break ;
    			
    		// Saves the top circuit first; for New Main Circuit, a new top circuit then starts
    		// under the current top name unless the save dialog was cancelled.
    		case SAVE:
    		case SAVEAS:
    		case NEW_CIRCUIT:
        		String curName = topName() ;
        		int result = saveCircuit( new File( curName ), commandIndex ) ;
        
        		if ( result != JFileChooser.CANCEL_OPTION )
        			if ( commandIndex.equals( Command.NEW_CIRCUIT ) ) newCircuit( topName() ) ;
        		break ;
    			
    		case NEW_SUB_CIRCUIT:
    			newCircuit( null ) ;
    			break ;
	    
    		// Card and chip saves start from the current model's file rather than the top
    		// circuit's.
    		case SAVE_CARD:
    		case SAVE_CHIP:
    			saveCircuit( currentFile(), commandIndex ) ;
    			break ;
	    
    		case LOAD_XML:
    			loadXML() ;
    			break ;
    			
    		case SAVE_XML:
    			saveXML() ;
    			break ;
    			
    		case EXIT:
    			fileExit_actionPerformed( e );
    			break ;
	    
    		case CUT:
    		case COPY:
    			// Cut and Copy share duplicate; only Cut removes the originals.
    			duplicate( commandIndex == Command.CUT ) ;
    			break ;
    			
    		case PASTE:
    			paste() ;
    			break ;
    		    			    			
    		case REM_ELEMENT:
    			currentCanvas().removeObj() ;
    			break ;
    			
    		// Both connection commands arm the canvas and show the matching prompt in the status
    		// bar.
    		case REM_CONNECT:
    			currentCanvas().connectPair( false ) ;
    			setConnecting( false ) ;
    			break ;
	    
    		case ADD_CONNECT:
    			currentCanvas().connectPair( true ) ;
    			setConnecting( true ) ;
    			break ;
	    
    		case RENUMBER:
    			currentModel().pinNumberDialog() ;
    			break ;
	    
    		case LABEL:
    			addLabel() ;
    			break ;

    		case CARD:
    		case CHIP:
    			processAbstractCircuit( commandIndex ) ;
    			break ;

    		case SIMULATOR:
				openSimulator() ;
    			break ; 
	    		
    		case GRID_SNAP:
    			currentCanvas().snapToGrid() ;
    			break ;

    		case LIGHTS: 
    			// The source tells setLights whether the menu item or the toolbar button was used,
    			// so the other one can be synchronized.
    			setLights( e.getSource() ) ;
        		break ;
        		
    		case POWER: 
    			setPower( e.getSource() ) ;
        		break ;

    		case LOCK:
    			setLock() ;
    			break ;
        		
    		case APPSECURE:
    			setAppSecure() ;
    			break ;
        		
    		case ABOUT: 
    			helpAbout_actionPerformed( e ) ;
        		break ;
        		
    		case HELP: 
    			help() ;
        		break ;
        		
			// Commands with no case, such as STOP and HELPON, do nothing here.
			default:
        	}
    	}
    	catch ( StackOverflowError overflow ) {
    		JOptionPane.showMessageDialog(this, "Stack Overflow Error:\n" +
    				"Relaunch program with larger stack (See documentation)", "Stack Overflow Error",  JOptionPane.ERROR_MESSAGE);
    		return ;
    	}
    	catch ( CircularCircuitException circularEx ) {
    		JOptionPane.showMessageDialog(this, "Circular Definition Error: " + circularEx.getMessage(), "Circuit Error",  JOptionPane.ERROR_MESSAGE);
    	}
        // Repaints after every command that did not return early.
        repaint();
    }
    
	/**
	 * A null name asks for a sub-circuit name until the ProjectManager accepts it as new or the
	 * user cancels; a non-null name starts a new top circuit and points the simulator at it.
	 */
	private void newCircuit( String name ) throws CircularCircuitException, BadConnectionException, HeadlessException, MalformedURLException, FileNotFoundException, IOException, ClassNotFoundException {

    	if ( name == null ) {
    		while ( true ) {
            	name = JOptionPane.showInputDialog(this, "Enter Circuit Name", "New Sub Circuit", JOptionPane.INFORMATION_MESSAGE);
            	if ( name == null ) return ;
            	if ( projectManager.newSubCircuit( name ) ) break ;
            	JOptionPane.showMessageDialog(this, "Sub Circuit Already Exists\nPlease Select Another Name", "New Sub Circuit", JOptionPane.ERROR_MESSAGE);
    		}
        	projectManager.setCurrentModel( name ) ;
    	}
		else {
			projectManager.newTopCircuit( name ) ;
			if ( simFrame != null ) simFrame.setTopModel( currentModel() ) ;
		}

		setTitle() ;
	}
    
    /**
     * Creates the plugin's view with the next PLUGIN sequence number and hands it to the canvas
     * for placement. Any failure shows a dialog with the cause and its first stack frame.
     */
    private void insertPlugin( String plugin, String path ) {
    	
		try {
	    	int seqNo = currentModel().nextSeqNo( DLModel.GateId.PLUGIN ) ;
	    	ProtoPluginView view = getPlugView( plugin, path, seqNo, 0, 0, "", null, true ) ;
	    	currentCanvas().addNewObj( view ) ;
	    	setInserting( plugin ) ;
		}
		catch( Exception e ) {
			e.printStackTrace() ;
			Throwable cause = DLTools.causeOf( e ) ;
			JOptionPane.showMessageDialog( this, "Cannot Insert Plug-In " + plugin + ";\n\n" 
					+ "Please verify that plugin class file is\n" + "in its proper directory, as specified\n"
					+ "by property file garvivo.prop\n\n"
					+ cause + "\n" + "at " + cause.getStackTrace()[0], "Add Plug-In Error", JOptionPane.ERROR_MESSAGE ) ;
		}
	}

    /**
     * Looks up the plugin's path in pluginPaths; a name that was never listed passes a null path.
     */
    public ProtoPluginView getPlugView( String plugin, int seqNo, int mode, long data, String initString,
    		DLProperties props, boolean fstTime ) throws Exception {
    	return getPlugView( plugin, pluginPaths.get( plugin ), seqNo, mode, data, initString, props, fstTime ) ;
    }

	/**
	 * Uses the frame's props field, not the plugprops argument, to find "<plugin>.view". The named
	 * class is built through its public no-argument constructor; a missing key or any construction
	 * failure falls back to DLPluginView. The view is then initialized with the remaining
	 * arguments.
	 */
	public ProtoPluginView getPlugView( String plugin, String path, int seqNo, int mode, long data, String initString,
								DLProperties plugprops, boolean fstTime ) throws Exception {

    	ProtoPluginView view = null ;
		String viewName = props.getProperty( plugin + ".view" ) ;
    	if ( viewName == null ) view = new DLPluginView() ;
    	else {
    		try {
    			Class<?> viewClass = loadClass( viewName ) ;
	    		Constructor<?> constr = viewClass.getConstructor( (Class<?>[])null ) ;
    			view = (ProtoPluginView) constr.newInstance() ;
    		}
    		catch ( Exception ex ) {
    			ex.printStackTrace() ;
    			view = new DLPluginView() ;
    		}
    	}
    	view.initPlugin( plugin, path, seqNo, mode, data, initString, plugprops, fstTime ) ;
    	return view ;
	}
    

	private void insertObject( DLModel.GateId id ) throws SecurityException, InstantiationException,
    												IllegalAccessException, InvocationTargetException, NoSuchMethodException {
    	
    	insertObject( id, id.getDesc() ) ;
    }
    
	/**
	 * Tries the gate class's constructors in a fixed order: (String, int), (String, Integer),
	 * (String) and then the no-argument one. The last two get the sequence number through their
	 * document afterwards. If none exists, the final NoSuchMethodException reaches the caller.
	 */
	private void insertObject( DLModel.GateId id, String msg ) throws SecurityException, InstantiationException,
    												IllegalAccessException, InvocationTargetException, NoSuchMethodException {

    	int seqNo = currentModel().nextSeqNo( id ) ;
    	
    	Class<? extends DLObject> viewClass = id.getMyClass() ;
    	try {
    		Constructor<? extends DLObject> constr = viewClass.getConstructor( String.class, int.class ) ;
        	currentCanvas().addNewObj( constr.newInstance( id.toString(), seqNo ) ) ;
    	}
    	catch ( NoSuchMethodException ex ) {
        	try {
        		Constructor<? extends DLObject> constr = viewClass.getConstructor( String.class, Integer.class ) ;
            	currentCanvas().addNewObj( constr.newInstance( id.toString(), new Integer( seqNo ) ) ) ;
        	}
        	catch ( NoSuchMethodException innerEx ) {
           		try {
	        		Constructor<? extends DLObject> constr = viewClass.getConstructor( String.class ) ;
        			DLObject obj = constr.newInstance( id.toString() ) ;
        			obj.getDoc().setSeqNo( seqNo ) ;
        			currentCanvas().addNewObj( obj ) ;
           		}
        		catch ( NoSuchMethodException innermostEx ) {
            		Constructor<? extends DLObject> constr = viewClass.getConstructor( (Class<?>[])null ) ;
        			DLObject obj = constr.newInstance( (Object[])null ) ;
        			obj.getDoc().setSeqNo( seqNo ) ;
        			currentCanvas().addNewObj( obj ) ;
        		}
         	}
    	}
    	setInserting( msg ) ;
    }
    
    /**
     * A cancelled text dialog returns null and adds nothing.
     */
    private void addLabel() {
    	
    	String txt = JOptionPane.showInputDialog(this, "Enter Label Text:", "Label Text", JOptionPane.INFORMATION_MESSAGE);
        if ( txt == null ) return ;
    	int seqNo = currentModel().nextSeqNo( DLModel.GateId.LABEL ) ;
    	currentCanvas().addNewObj( new DLLabel( seqNo, txt ) ) ;
    	setInserting( "Label" ) ;
    }

    /**
     * A cancelled or empty name aborts. Chip loads through newChip and Card through newCardOrChip;
     * the result is placed like any new element.
     */
    private void processAbstractCircuit( Command com ) throws BadConnectionException, IOException, ClassNotFoundException {

    	String name ;  DLAbstract abs ;

        if ( (name = getCircuitName( com )) == null || name.equals("") ) return ;

        if ( com.equals( Command.CHIP ) ) abs = projectManager.newChip( name ) ;
   		else abs = projectManager.newCardOrChip( name ) ;

   		currentCanvas().addNewObj( abs ) ;
   		setInserting( "Saved Circuit" ) ;
   	}

	/**
	 * Reads a serialized DLChipDoc from "<base>.chp" and sets a fresh sequence number before
	 * building the view. Applets use BASEDIR and standalone runs use user.dir, which the file
	 * dialogs keep equal to BASEDIR. Any read error shows a dialog and returns null.
	 */
	DLAbstract getChip( String base ) {
		int seqNo = currentModel().nextObjectIdx( DLModel.GateId.CHIP ) ;	/* run-time seqNo setting */
		File chipFile = null ;
		if ( isApplet ) chipFile = new File( BASEDIR, base + CHP ) ;
		else chipFile = new File( System.getProperty("user.dir"), base + CHP ) ;
		try {
	    	InputStream in = new FileInputStream( chipFile ) ;
	    	ObjectInputStream objIn = new ObjectInputStream( in ) ;
			DLChipDoc chipDoc = (DLChipDoc)objIn.readObject() ;
			chipDoc.setSeqNo( seqNo ) ;
			objIn.close() ;
	    	return (DLChip) chipDoc.objForDoc() ;
		}
		catch ( InvalidClassException ex ) {
			JOptionPane.showMessageDialog(this, "File Error:  Wrong version circuit file " + base + "\nRebuild from XML", "Error", JOptionPane.ERROR_MESSAGE) ;
	        ex.printStackTrace();
		}
		catch ( IOException ex ) {
			JOptionPane.showMessageDialog(this, "Error Reading File: " + base, "Error", JOptionPane.ERROR_MESSAGE) ;
	    	ex.printStackTrace() ;
		}
		catch (ClassNotFoundException e) {
			JOptionPane.showMessageDialog(frame, "Class Not Found: " + e.getMessage() , "Error",  JOptionPane.ERROR_MESSAGE) ;
	        e.printStackTrace();
		}
		
		return null ;
	}

    /**
     * Copies the selection from whichever control was used to its partner. Selected means lights
     * off: the canvas gets LOFF and the text switches to "Turn on lights".
     */
    private void setLights( Object object ) {

    	boolean sel ;
        if ( object == menuToolsLights ) {	
        	sel = menuToolsLights.isSelected() ;
	        lightsBtn.setSelected( sel ) ;
        }
        else {
        	sel =  lightsBtn.isSelected() ;
           	menuToolsLights.setSelected( sel ) ;
        }
    	fixMenuText( Command.LIGHTS, lightsBtn, sel, lightsText ) ;			// menu and tip string
    	currentCanvas().lightState = sel ? CanvasPanel.LOFF : CanvasPanel.LON ;
    	currentCanvas().repaint();
    }

    /**
     * Selected means power off, so frame power is set to the inverse. The simulation kernel is
     * cleared and the model primed again before repainting.
     */
    private void setPower( Object object ) {

    	boolean sel ;
        if ( object == menuToolsPower ) {	
        	sel = menuToolsPower.isSelected() ;
        	powerBtn.setSelected( sel ) ;
        }
        else {
        	sel = powerBtn.isSelected() ;
        	menuToolsPower.setSelected( sel ) ;
        }
    	fixMenuText( Command.POWER, powerBtn, sel, powerText ) ;			// menu and tip string
        Simulate.setFramePower( ! sel ) ;
    	Kernel.clear() ;
    	currentModel().prime() ;
    	currentCanvas().repaint();
    }

    /**
     * Only the menu item exists for Lock, so its selection is the source; the title gains or loses
     * the locked marker.
     */
    private void setLock() {

		boolean sel = menuToolsLock.isSelected() ;
		fixMenuText( Command.LOCK, null, sel, lockText ) ;
        currentProject().setFreeze( sel ) ;
        lockEnable() ;
        setTitle() ;
    }

    private void setAppSecure() {
        boolean sel = menuToolsApplet.isSelected() ;
        currentProject().setAppSecure( sel ) ;
        appSecureEnable() ;
    }

    /**
     * Command constants are shared, so the changed tip affects every frame. The action's name and
     * action command are updated together, and a button shows the text only as a tooltip.
     */
    private void fixMenuText( Command com, JToggleButton btn, boolean sel, String[] txt ) {
	    com.tip = txt[sel?1:0] ;
	    actionList.get( com ).setText( com.tip ) ;
	    if ( btn == null ) return ;
		btn.setToolTipText(com.tip);
		btn.setText("") ;
    }

   /**
    * getXML returns null when the dialog is cancelled or the file cannot be opened, and
    * loadXML(Reader) ignores null.
    */
   private void loadXML() throws BadConnectionException {

    	loadXML( getXML() ) ;
   }
   
   private void loadXML( String name ) throws MalformedURLException, FileNotFoundException, IOException, BadConnectionException {

	   // Any extension is replaced by ".xml", so "demo.cct" loads "demo.xml".
	   name = DLTools.unExtend( name ) + XML ;
	   InputStream inputStream = isApplet ? new URL( BASEURL, name ).openStream() : new FileInputStream(  new File( BASEDIR, name ) ) ;
       BufferedReader in = new BufferedReader( new InputStreamReader( inputStream ) );
       loadXML( in ) ;
   }
   
    /**
     * Order matters. The user may cancel, then a new project is created and power turned off,
     * models are parsed with MODEL_LOADING set, a Project is built with its chips and lock flags,
     * and the new project becomes current. MODEL_LOADING and power are restored after both success
     * and handled errors.
     */
    private void loadXML( Reader in ) throws BadConnectionException {
    	
    	if ( in != null ) {

    		try {
	    		if ( projectManager.quit() == JOptionPane.CANCEL_OPTION ) return ;
	    		newProject() ;
	        	Simulate.setFramePower( false ) ;

	        	MODEL_LOADING = true ;
                ParseXML ppxml = new ParseXML( in ) ;
    			Collection<DLModel> xmlModels = ppxml.deriveModels() ;

    			Project project = new Project( ppxml.topName, xmlModels ) ;
    			project.createChips() ;
    			if ( ppxml.isFreeze() ) project.setFreeze( true ) ;
    			if ( ppxml.isAppSecure() ) project.setAppSecure( true ) ;
       			if ( ! isApplet ) {
    				// Standalone runs also write the imported project as "<top name>.cct" in
    				// BASEDIR, overwriting any file of that name.
    				File zFile = new File( DLFrame.BASEDIR, ppxml.topName + CCT ) ;
    				FileOutputStream out = new FileOutputStream( zFile ) ;
                	ObjectOutputStream objOut = new ObjectOutputStream( out ) ;
                	objOut.writeObject( project ) ;
                	objOut.close() ;
    			}

     			// Clears the canvas of the previous model before the new project replaces it.
     			currentModel().clearCanvas() ;
    			MODEL_LOADING = false ;
               	setCurrentProject( project ) ;

               	setTitle() ;
            }
            
            catch ( IOException ioEx ) {
        		JOptionPane.showMessageDialog( this, ioEx.getMessage(), "IO Error", JOptionPane.ERROR_MESSAGE ) ;
        		ioEx.printStackTrace() ;
            }
            		
            catch ( SAXException saxEx ) {
            	saxEx.printStackTrace() ;
            	if ( saxEx.getException() != null ) saxEx.getException().printStackTrace() ;
        		JOptionPane.showMessageDialog( this, saxEx.getMessage(), "Error Loading XML", JOptionPane.ERROR_MESSAGE ) ;
            }
            catch ( ArrayIndexOutOfBoundsException arrayEx ) {
        		JOptionPane.showMessageDialog( this, "XML File Structure Error: " + arrayEx, "XML Error", JOptionPane.ERROR_MESSAGE ) ;
        		arrayEx.printStackTrace() ;
            }
            catch ( ParserConfigurationException e ) {
        		JOptionPane.showMessageDialog( this, "XML Parser Configuration Error: " + e, "XML Error", JOptionPane.ERROR_MESSAGE ) ;
            	e.printStackTrace() ;
            }
            catch ( CircularCircuitException e ) {
        		JOptionPane.showMessageDialog( this, "Circular Definition Error: " + e.getMessage(), "Circuit Error", JOptionPane.ERROR_MESSAGE ) ;
            }
			MODEL_LOADING = false ;
			Simulate.setFramePower( true ) ;
    	}
    }

    /**
     * Records pending updates, gathers the project's models in top-down order, converts them to
     * XML together with the lock and applet-security flags, then asks where to save. A circular
     * definition is only printed.
     */
    private void saveXML() {
    	
    	String pxml ;
    	try {
			projectManager.recordUpdates() ;
	    	Vector<DLModel> models = currentProject().checkOutProtoList( currentProject().getTopList( TopSort.Direction.DOWN ) ) ;
			pxml = new DLtoXML( models ).getXML( topName(), currentProject().isFreeze(), currentProject().isAppSecure() ) ;
			saveXML( pxml ) ;
    	} catch (CircularCircuitException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Enters the idle state and prompts for the placement click; right-click cancels.
     */
    private void setInserting( String type ) {
    	
    	setIdle() ;
    	setStatus( "Click left to create new " + type + " Object; right to cancel" ) ;
    }

	/**
	 * The prompt is HTML so "source" shows in blue; "dis" is inserted for disconnect mode.
	 */
	public void setConnecting( boolean mode ) {
		
		setIdle() ;
		setStatus( "Click left to select the <font color=blue>source</font> of the " + ( mode ? "" : "dis" ) +
				"connection, or drag over the <font color=blue>source</font> pins of the bundle " + ( mode ? "" : "dis" ) +
				"connection");
	}

	/**
	 * EnumSet.range is inclusive, so locking disables every command from REM_ELEMENT through
	 * PLUGIN: deletion, connections, renumbering, every gate, Label, Card, Chip and Plugin.
	 */
	private void lockEnable() {
    	
        boolean enable = ! currentProject().isFreeze() ;
        for ( Command com: EnumSet.range( Command.REM_ELEMENT, Command.PLUGIN ) ) actionList.get( com ).setEnabled( enable ) ;
	}

	/**
	 * Deferred to the event thread. Actions are disabled, but setAllEnables still leaves Cut, Copy
	 * and Delete following the selection and Paste following the clipboard.
	 */
	public void setIdle() {
		
    	SwingUtilities.invokeLater(new Runnable() {
    		public void run() {
    			idle = true ;
    			currentCanvas().repaint() ;
    			setAllEnables( false ) ;
    		}
    	});
	}	
	
	/**
	 * Does nothing while the model is empty. Applets run the body at once; standalone runs defer
	 * it to the event thread.
	 */
	public void clearIdle() {
		
		if ( projectManager.isEmptyModel() ) return ;
		if ( isApplet ) clearIdleBody() ;
		else SwingUtilities.invokeLater( new Runnable() {
			public void run() { clearIdleBody(); }
    	});
	}
	
	/**
	 * Applet-only: a secured project blocks New, Open, imports and new circuits, and the save
	 * actions additionally need a non-empty model.
	 */
	private void appSecureEnable() {
		
		if ( ! isApplet ) return ;
        
		boolean enable = ! currentProject().isAppSecure() ;
       	actionList.get( Command.NEW ).setEnabled( enable ) ;
       	actionList.get( Command.OPEN ).setEnabled( enable ) ;
    	actionList.get( Command.LOAD_XML ).setEnabled( enable ) ;
    	actionList.get( Command.NEW_CIRCUIT ).setEnabled( enable ) ;
    	actionList.get( Command.NEW_SUB_CIRCUIT ).setEnabled( enable ) ;

    	actionList.get( Command.SAVE ).setEnabled( enable && currentModel().dlObjects.size() > 0 ) ;
    	actionList.get( Command.SAVEAS ).setEnabled( enable && currentModel().dlObjects.size() > 0 ) ;
    	actionList.get( Command.SAVE_CHIP ).setEnabled( enable && currentModel().dlObjects.size() > 0 && startModel == null ) ;
    	actionList.get( Command.SAVE_CARD ).setEnabled( enable && currentModel().dlObjects.size() > 0 && startModel == null ) ;
    	actionList.get( Command.SAVE_XML ).setEnabled( enable && currentModel().dlObjects.size() > 0 && topName() != UNTITLED ) ;
	}

	/**
	 * Enables everything, then narrows by model content: saving needs objects, removing
	 * connections needs connections, renumbering needs pins. A card editor also loses New, Open,
	 * Save As and Export as Chip. Lock and applet security are applied last so they override
	 * earlier enables.
	 */
	private void clearIdleBody() {
    	setAllEnables( true ) ;
        actionList.get( Command.ADD_CONNECT ).setEnabled( currentModel().dlObjects.size() > 0 ) ;
        actionList.get( Command.REM_ELEMENT ).setEnabled( currentModel().dlObjects.size() > 0 ) ;
        actionList.get( Command.REM_CONNECT ).setEnabled( currentModel().connectDocs.size() > 0 ) ;
        actionList.get( Command.SAVE ).setEnabled( currentModel().dlObjects.size() > 0 ) ;
        actionList.get( Command.SAVEAS ).setEnabled( currentModel().dlObjects.size() > 0 ) ;
        actionList.get( Command.SAVE_CARD ).setEnabled( currentModel().dlObjects.size() > 0 && startModel == null ) ;
        actionList.get( Command.SAVE_CHIP ).setEnabled( currentModel().dlObjects.size() > 0 && startModel == null ) ;
        actionList.get( Command.SAVE_XML ).setEnabled( currentModel().dlObjects.size() > 0 && topName() != UNTITLED ) ;
       	actionList.get( Command.RENUMBER ).setEnabled( currentModel().pinList.size() > 0 ) ;
       	if ( startModel != null ) {			// editing a card within another model
       		actionList.get( Command.NEW ).setEnabled( false ) ;
       		actionList.get( Command.OPEN ).setEnabled( false ) ;
       		actionList.get( Command.SAVEAS ).setEnabled( false ) ;
       		actionList.get( Command.SAVE_CHIP ).setEnabled( false ) ;        		
       	}
        idle = false ;
        if ( currentCanvas() != null ) cutCopyEnabled( currentCanvas().selects.size() > 0 ) ;
        if ( isApplet ) appletMenuDisable() ;
        lockEnable() ;
        appSecureEnable() ;

        resetStatus() ;
    	repaint() ;
	}
	
	/**
	 * Sets every action at once, then applies the exceptions: plugins stay off without properties,
	 * Cut, Copy and Delete follow the selection, and Paste follows the clipboard.
	 */
	public void setAllEnables( boolean val ) {
		
    	for ( Command com: Command.values() ) actionList.get( com ).setEnabled( val ) ;
    	if ( noProps ) { plugBtn.setEnabled( false ) ; plugMenu.setEnabled( false ) ; }
    	if ( currentCanvas() != null ) cutCopyEnabled( currentCanvas().selects.size() > 0 ) ;
    	actionList.get( Command.PASTE ).setEnabled( clipBoard != null ) ;
    	actionList.get( Command.SAVEAS ).setEnabled( val ) ;
    	actionList.get( Command.EXIT ).setEnabled( val ) ;
    	actionList.get( Command.RENUMBER ).setEnabled( val ) ;
	}
	
	public void setStatus( String text ) {
		setStatus(text, false);
	}

	/**
	 * With save true, the text shown before the change is kept for resetStatus(true); otherwise
	 * the new text becomes the saved one. The text is wrapped in html so messages may contain
	 * markup.
	 */
	public void setStatus( String text, boolean save ) {

		if ( save ) oldstats = statusBar.getText() ;
		else oldstats = "<html>" + text + "</html>" ;
		statusBar.setText("<html>" + text + "</html>" );
	}

	public void resetStatus() {
		resetStatus(false);
	}

	/**
	 * Restores the saved text only when asked and when there is one; otherwise shows an empty
	 * paragraph and saves that.
	 */
	public void resetStatus( boolean save ) {
		
		if ( save && oldstats.length() > 0 ) statusBar.setText( oldstats );
		else {
			oldstats = "<p>" ;
			setStatus( "<p>" ) ;
		}
	}		
	
	String oldstats = "" ;
	/**
	 * Ignored while idle so the placement or connection prompt stays visible.
	 */
	void button_mouseEntered( MouseEvent e ) {
		if ( idle ) return ;
		AbstractButton theButton = (AbstractButton)e.getSource();
		setStatus( theButton.getActionCommand() );
	}
	
	void button_mouseExited( MouseEvent e ) {
		if ( ! idle ) resetStatus() ;
	}
	
	void openCircuit() { openCircuit(null) ; }
	/**
	 * Bare name of the last card or chip picked in getCircuitName, offered again the next time.
	 */
	String absName = "" ;
	/**
	 * Picks the file by dialog or from the name. BASEDIR is updated first because openModel
	 * resolves the bare file name against it. An unreadable file restores the previous file and
	 * re-enables actions without changing the project.
	 */
	void openCircuit( String name ) {
		
		File newFile = null ;
		oldFile = topFile() ;
		String filename = null ;
		if ( name == null ) {
			JFileChooser theFileChooser = new JFileChooser( BASEDIR ) ;
			theFileChooser.addChoosableFileFilter( ff ) ;
			theFileChooser.setFileFilter( ff ) ;
	     
			if ( theFileChooser.showOpenDialog( this ) != JFileChooser.APPROVE_OPTION ) {
				this.repaint() ;
				return ;
			}
			newFile = theFileChooser.getSelectedFile() ;
		}
		else newFile = new File( BASEDIR, DLTools.unExtend( name ) + CCT ) ;
		
        filename = newFile.getName() ;
		if ( newFile.getParent() != null ) {
			if ( ! isApplet ) {
				System.setProperty("user.dir", newFile.getParent() );
				BASEDIR = System.getProperty("user.dir") ;
			}
			else BASEDIR = newFile.getParent() ;
		}
		
		Project project = openModel( filename ) ;
		if ( project == null ) {			// i.e. absent or corrupt file
			currentFile( oldFile ) ;
			clearIdle() ;
			repaint() ;
			return ;
		}
		// Power stays off while the loaded project is installed.
		Simulate.setFramePower( false ) ;

		try {
			setCurrentProject( project ) ;
		} catch (CircularCircuitException e) {
    		JOptionPane.showMessageDialog(this, "Circular Definition Error: " + e.getMessage(), "Circuit Error",  JOptionPane.ERROR_MESSAGE);
    		e.printStackTrace();
		}
		currentModel().setEnabled( true ) ;
		Simulate.setFramePower( true ) ;

		setTitle() ;
		clearIdle() ;
    	repaint();
	}

	/**
	 * MODEL_LOADING is set for the read and cleared on every path; success also turns frame power
	 * on. Errors show a dialog and return null.
	 */
	public Project openModel( String name ) {		// Does NOT update projectManager
		
		MODEL_LOADING = true ;
		try {
			InputStream in = isApplet ? new URL( BASEURL, name ).openStream() : new FileInputStream( new File( BASEDIR, name ) ) ;
			ObjectInputStream objIn = new ObjectInputStream( in ) ;
			Project project = (Project)objIn.readObject() ;
			objIn.close() ;
			MODEL_LOADING = false ;
			Simulate.setFramePower( true ) ;
			return project ;
		}
		catch ( InvalidClassException ex ) {
			JOptionPane.showMessageDialog(this, "File Error:  Wrong version circuit file " + name + "\nRebuild from XML", "Error", JOptionPane.ERROR_MESSAGE) ;
	        ex.printStackTrace();
		}
		catch ( IOException | ClassCastException ex ) {
			JOptionPane.showMessageDialog(this, "Error Reading File: " + name, "Error", JOptionPane.ERROR_MESSAGE) ;
	    	ex.printStackTrace() ;
		}
		catch (ClassNotFoundException e) {
			JOptionPane.showMessageDialog(frame, "Class Not Found: " + e.getMessage() , "Error",  JOptionPane.ERROR_MESSAGE) ;
	        e.printStackTrace();
		}
		MODEL_LOADING = false ;
		return null ;
	}
	
	/**
	 * Skipped until jbInit has filled actionList. Element and save actions follow the top model's
	 * size, while Delete Connection follows this model's connections.
	 */
	public void resetModel( DLModel model ) {

 		if ( actionList.get( Command.ADD_CONNECT ) != null ) {
 			boolean hasModels = projectManager.topModelSize() > 0 ;
            actionList.get( Command.ADD_CONNECT ).setEnabled( hasModels ) ;
            actionList.get( Command.REM_ELEMENT ).setEnabled( hasModels ) ;
            actionList.get( Command.REM_CONNECT ).setEnabled( model.connectDocs.size() > 0 ) ;
            actionList.get( Command.SAVE ).setEnabled( hasModels ) ;
            actionList.get( Command.SAVEAS ).setEnabled( hasModels ) ;
            actionList.get( Command.SAVE_XML ).setEnabled( hasModels && topName() != UNTITLED ) ;
            lockEnable() ;
            appSecureEnable() ;
 		}
	}
	
    /**
     * Power stays off while the ProjectManager and kernel are reset. Save and edit actions start
     * disabled, and the lock, applet-security and lights toggles return to unselected with their
     * default texts.
     */
    public void newProject() throws BadConnectionException {

    	Simulate.setFramePower( false ) ;
		projectManager.init() ;
    	Kernel.clear() ;
        actionList.get( Command.ADD_CONNECT ).setEnabled( false ) ;
        actionList.get( Command.REM_ELEMENT ).setEnabled( false ) ;
        actionList.get( Command.REM_CONNECT ).setEnabled( false ) ;
        actionList.get( Command.SAVE ).setEnabled( false ) ;
        actionList.get( Command.SAVEAS ).setEnabled( false ) ;
        actionList.get( Command.SAVE_XML ).setEnabled( false ) ;
        actionList.get( Command.SAVE_CHIP ).setEnabled( false ) ;
        if ( ! isApplet ) Simulate.reset() ;
        
 		if ( simFrame != null ) simFrame.setTopModel( currentModel() ) ;

    	menuToolsLock.setSelected( false ) ;			// unlocked = editable
    	menuToolsApplet.setSelected( false ) ;			// not Applet Secure
		menuToolsLights.setSelected( false ) ;
    	lightsBtn.setSelected( false ) ;
        lockEnable() ;
    	fixMenuText( Command.LOCK, null, false, lockText ) ;			//set menu text, no button 
    	fixMenuText( Command.LIGHTS, lightsBtn, false, lightsText ) ;	//set menu and button text

    	setTitle() ;
       	repaint(); 
        Simulate.setFramePower( true ) ;
    }

    protected int saveCircuit( File file, Command com ) { return saveCircuit( currentModel(), file, com ); }

    /**
     * Exporting a chip requires a saved project. A dialog opens when there is no file, the name is
     * Untitled, or for Save As, and it repeats until a name other than Untitled is chosen. Project
     * saves return the dialog result, or CANCEL_OPTION after a write error; card and chip saves
     * return saveModel's value.
     */
    protected int saveCircuit( DLModel model, File file, Command com ) {
    	
    	Simulate.setFramePower( false ) ;
    	repaint() ;
		String name = DLTools.unExtend( file ) ;
		int choice = -1 ;
		String extn = com.equals( Command.SAVE_CHIP ) ? CHP : CCT ;

    	if ( com.equals( Command.SAVE_CHIP ) && ( file == null || file.getName().equals( UNTITLED ) ) ) {
    		JOptionPane.showMessageDialog( this, "You must first save this project\n "
    				+ "before exporting its content as a chip", "Export as Chip",
    				JOptionPane.ERROR_MESSAGE ) ;
    		Simulate.setFramePower( true ) ;
    		return JOptionPane.CANCEL_OPTION ;
    	}
		
		while ( true ) {
			
			choice = JFileChooser.APPROVE_OPTION ;
			// For example, Save on an Untitled project opens the dialog, while Save on "adder"
			// writes "adder.cct" in BASEDIR directly.
			if ( file == null  ||  name.equals( UNTITLED ) || com.equals( Command.SAVEAS ) ) {
				JFileChooser theFileChooser = new JFileChooser( BASEDIR ) ;
				ExtFilter filter = (ExtFilter) ( com.equals( Command.SAVE_CHIP ) ? cf : ff ) ;
				theFileChooser.addChoosableFileFilter( filter ) ;
				theFileChooser.setFileFilter( filter ) ;
				if ( file != null ) {
					name = DLTools.unExtend( file ) ;
					// Preselects the current name with the extension for this kind of save.
					file = new File( name + extn ) ;
					theFileChooser.setSelectedFile( file ) ;
				}
			    choice = theFileChooser.showSaveDialog( this ) ;
			    if ( choice != JFileChooser.APPROVE_OPTION ) {
			    	Simulate.setFramePower( true ) ;
			    	return choice ;
			    }

			    file = theFileChooser.getSelectedFile() ;
				if ( ! isApplet ) {
					// The chosen folder becomes the base for later dialogs and file names.
					System.setProperty("user.dir", file.getParent() );
					BASEDIR = System.getProperty("user.dir") ;
				}
				else BASEDIR = file.getParent() ;
			}

			name = DLTools.unExtend( file ) ;
			if ( ! name.equals( UNTITLED ) ) break ;
			JOptionPane.showMessageDialog(this, "File Error:  You must choose a different file name", "Error", JOptionPane.ERROR_MESSAGE) ;
		}

		// Rebuilt from BASEDIR, so a name typed with any extension gets the one for this kind of
		// save.
		file = new File( BASEDIR, name + extn ) ;

		int ans = -1 ;
		if ( ! com.equals( Command.SAVE_CARD ) && ! com.equals( Command.SAVE_CHIP ) ) {
			ans = saveModel( file, null, com ) ;
			if ( ans == -1 ) ans = choice ;
		}
		else {
			// A card or chip takes the file's base name as its model name before it is written.
			model.setName( DLTools.unExtend( file.getName() ) ) ;
			model.fixSplash( false ) ;
            ans = saveModel( file, model, com ) ;		
		}

		setTitle() ;
    	clearIdle() ;
		Simulate.setFramePower( true ) ;
		return ans ;
    }
    
    /**
     * A null model writes the whole current project under the file's name. SAVE_CHIP writes a chip
     * document built from the model, and other commands wrap the model alone in a new Project.
     * Returns -1 on success, and also after a circular definition, or CANCEL_OPTION after an I/O
     * or connection error.
     */
    private int saveModel( File file, DLModel model, Command com ) {
    	
    	try {
        	String path = file.getPath() ;
        	String name = DLTools.unExtend( file.getName() ) ;
    		FileOutputStream out = new FileOutputStream( path ) ;
        	ObjectOutputStream objOut = new ObjectOutputStream( out ) ;
        	if ( model != null ) {						// i.e. signals make a CHIP or CARD
	    		if ( com.equals( Command.SAVE_CHIP ) ) {
	    			
	            	boolean dirty = model.isDirty() ;			// an export saves no edit of the project
	            	DLChip chip = new DLChip( model, name, model.nextObjectIdx( DLModel.GateId.CHIP ) ) ;
		    		objOut.writeObject( chip.chipDoc() ) ;
		    		model.fixSplash( true ) ;
		    		model.setDirty( dirty ) ;
	    		}
	    		else objOut.writeObject( new Project( model ) ) ;		//SAVE_CARD
        	}
        	else {										// i.e. == null, signals whole project save
        		topName( name ) ;						// accept new name, if any
        		        		
   				// Pending updates are recorded before the project is written, as saveXML also
   				// does.
   				projectManager.recordUpdates() ;
                objOut.writeObject( currentProject() ) ;
	    		currentProject().setDirty( false ) ;
        	}
        	objOut.close() ;
    		if ( ! isApplet ) Simulate.reset() ;
    	}
    	catch ( IOException ex ) {
    		JOptionPane.showMessageDialog(this, "IO Error:  " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE) ;
    		ex.printStackTrace();
    		return JFileChooser.CANCEL_OPTION ;
    	}
    	catch ( BadConnectionException ex ) {
    		JOptionPane.showMessageDialog(this, "Bad Connection Error:  " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE) ;
    		ex.printStackTrace();
    		return JFileChooser.CANCEL_OPTION ;
    	} catch (CircularCircuitException e) {
    		e.printStackTrace();
		}
		
		return -1 ;
    }
    
	/**
	 * The bracketed tag always holds D or B from the kernel's search mode, followed by V and N
	 * when set: depth-first, verbose, no NOAGGREGATE gives "[DV]". A trailing "*" marks a locked
	 * project. A NullPointerException while building it leaves the title unchanged.
	 */
	public void setTitle() {
    	
    	try {
    		StringBuffer addon = new StringBuffer() ;
    		if ( Kernel.isDEPTH() ) addon.append( "D" ) ;
    		else addon.append( "B" ) ;
    		if ( Kernel.isVERBOSE() ) addon.append( "V" ) ;
			if ( DLPlugIn.isNOAGGREGATE() ) addon.append( "N" ) ;
			String titl = "GarviVo" + ( addon.length() > 0 ? "[" + addon.toString() + "]" : "" ) + " - "
					+ projectManager.getTitle() + ( currentProject().isFreeze() ? "*" : "" ) ;
			super.setTitle( titl ) ;
			if ( simFrame != null ) simFrame.setTitle( titl ) ;
    	}
		catch ( NullPointerException e ) {}
    }

    String getCircuitName() { return getCircuitName( Command.CARD ) ; }
    
    /**
     * Opens a chip or circuit chooser, preselects the last pick, moves BASEDIR to the chosen
     * folder and returns the name without extension, or null when cancelled.
     */
    String getCircuitName( Command com ) {

    	String name = null ;
    	
    	ExtFilter filter = (ExtFilter) ( com.equals( Command.CHIP ) ? cf : ff ) ;
		JFileChooser theFileChooser = new JFileChooser( BASEDIR ) ;
		theFileChooser.addChoosableFileFilter( filter ) ;
		theFileChooser.setFileFilter( filter ) ;

		if ( absName.length() > 0 ) theFileChooser.setSelectedFile( new File( BASEDIR, absName ) ) ;
		theFileChooser.setDialogTitle( com == Command.CHIP ? "Load Chip" : "Load Circuit" ) ;
		theFileChooser.setApproveButtonText( com == Command.CHIP ? "Load Chip" : "Load Circuit" ) ;
		
		if ( theFileChooser.showOpenDialog( this ) == JFileChooser.APPROVE_OPTION ) {
			File file = theFileChooser.getSelectedFile() ;
			name = file.getName() ;
			if ( ! isApplet ) {
				System.setProperty("user.dir", file.getParent() );
				BASEDIR = System.getProperty("user.dir") ;
			}
			else BASEDIR = file.getParent() ;
			name = DLTools.unExtend( name ) ;
            // The name has no folder part, so this keeps the bare name, resolved against BASEDIR
            // the next time.
            absName = new File( name ).getPath() ;
			return name ;
		}
		return null ;
    }

    /**
     * Suggests "<top name>.xml" in BASEDIR. ".xml" is appended only when it appears nowhere in the
     * name, so "a.xml.bak" is kept as typed. Unlike the other dialogs, this one leaves BASEDIR
     * unchanged.
     */
    void saveXML( String text ) {
    	
        File xmlFile = new File( BASEDIR, topName() + XML) ;

		JFileChooser theFileChooser = new JFileChooser( BASEDIR ) ;
		theFileChooser.addChoosableFileFilter( xf ) ;
		theFileChooser.setFileFilter( xf ) ;
		theFileChooser.setSelectedFile( xmlFile ) ;
		theFileChooser.setDialogTitle( "Save XML File" ) ;
		if ( theFileChooser.showSaveDialog( this ) != JFileChooser.APPROVE_OPTION ) return ;
			
		xmlFile = theFileChooser.getSelectedFile() ;
		String name = xmlFile.getName() ;
		if ( name.indexOf( XML ) == -1 ) {
			name += XML ;
			xmlFile = new File( xmlFile.getParent(), name ) ;
		}
		
		PrintWriter out ;
        try {
            out = new PrintWriter( new BufferedWriter( new FileWriter(xmlFile.getPath() ) ) ) ;
        	out.write( text ) ;
            out.close() ;        	
        }
        catch ( IOException e ) {
    		JOptionPane.showMessageDialog(this, "I/O Error:  " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE) ;
        }
    }
    
    /**
     * Applies the same ".xml" rule as saveXML. An open failure is printed and yields null, while
     * BASEDIR still moves to the chosen folder.
     */
    Reader getXML() {
    	
		JFileChooser theFileChooser = new JFileChooser( BASEDIR ) ;
		theFileChooser.addChoosableFileFilter( xf ) ;
		theFileChooser.setFileFilter( xf ) ;
		theFileChooser.setDialogTitle( "Load XML File" ) ;
		theFileChooser.setApproveButtonText( "Load XML File" ) ;
		
		if ( theFileChooser.showOpenDialog( this ) != JFileChooser.APPROVE_OPTION ) return null ;
			
		File xmlFile = theFileChooser.getSelectedFile() ;
		
		String name = xmlFile.getName() ;
		if ( name.indexOf( XML ) == -1 ) {
			name += XML ;
			xmlFile = new File( xmlFile.getParent(), name ) ;
		}
		
		BufferedReader in = null ;
        try {
            in = new BufferedReader( new FileReader( xmlFile.getPath() ) ) ;
        } catch (IOException e) {
			e.printStackTrace();
		}
		if ( xmlFile.getParent() != null ) {
			if ( ! isApplet ) {
				System.setProperty("user.dir", xmlFile.getParent() );
				BASEDIR = System.getProperty("user.dir") ;
			}
			else BASEDIR = xmlFile.getParent() ;
		}
		
		return in ;
    }

	/**
	 * Drops all edits and refreshes both actions so they show as disabled.
	 */
	protected void resetundoManager() {
    	
		undoManager().discardAllEdits() ;
		undoAction().update() ;
	    redoAction().update() ;
    }
    
	/**
	 * The clipboard is cloned first so the same content can be pasted again. The original
	 * documents are added to the model with fresh sequence numbers and selected, an undo edit
	 * records the pasted board, the clone becomes the clipboard, and only then are the connections
	 * added.
	 */
	void paste() {
    	
    	if ( clipBoard == null ) return ;

    	currentModel().clearSelect() ;								// removes any current selected
    	DLClipBoard board = clipBoard.clone() ;
        Vector<DLObjDoc> nobjlist = clipBoard.nobjlist ;
        Vector<ConnectDoc> ncxlist = clipBoard.ncxlist ;

		Simulate.setFramePower( false ) ;
        for ( DLObjDoc newobj: nobjlist ) {

        		// Cards, chips and plugins keep their base; other objects take their view's type
        		// as base.
        		if ( newobj instanceof DLCardDoc ) {
        			newobj.setBase( newobj.getBase() ) ;
        			newobj.setSeqNo( currentModel().nextObjectIdx( DLModel.GateId.CARD ) ) ;		/* run-time seqNo setting */
        		}
        		else if ( newobj instanceof DLChipDoc ) {
        			newobj.setBase( newobj.getBase() ) ;
        			newobj.setSeqNo( currentModel().nextObjectIdx( DLModel.GateId.CHIP ) ) ;			/* run-time seqNo setting */
        		}
        		else if ( newobj instanceof DLPlugIn ) {
        			newobj.setBase( newobj.getBase() ) ;
        			newobj.setSeqNo( currentModel().nextObjectIdx( newobj ) ) ;		/* run-time seqNo setting */
        		}
        		else {
        			newobj.setBase( newobj.getView().getType() ) ;
        			newobj.setSeqNo( currentModel().nextObjectIdx( newobj ) ) ;		/* run-time seqNo setting */
        		}
				try {
					currentModel().addObj( newobj, true ) ;
					currentCanvas().addObjDoc( newobj, 0 ) ;
					newobj.setSelected( true ) ;
				} catch (CircularCircuitException e) {
		    		JOptionPane.showMessageDialog(this, "Circular Definition Error: " + e.getMessage(), "Circuit Error",  JOptionPane.ERROR_MESSAGE);
				}
        	}
        	
        	// Undoing this edit removes the pasted board from the canvas as one step.
        	currentCanvas().ues.postEdit( new DLUndoableEdit.UndoableClipboardEdit( DLUndoableEdit.EditType.ADD, clipBoard, currentCanvas() )  );

            setClipBoard( board ) ;		// the copied board becomes the clipboard before the connections are added
        for ( ConnectDoc cx: ncxlist ) currentModel().addConnect( cx ) ;
       		
		Simulate.setFramePower( true ) ;
        // Hands the canvas back to the model so the pasted objects and connections are drawn.
        currentModel().setCanvas( currentCanvas(), DLModel.Degree.SOFT ) ;
        currentCanvas().repaint();
    }

	public void duplicate( DLObject object ) {		// copies one object when another one may be selected
		
		currentModel().clearSelect() ;
		object.getObjDoc().setSelected( true ) ;
		duplicate( false ) ;
	}
    
    @SuppressWarnings("unchecked")
	void duplicate( boolean cut ) {

    	Vector<DLObject> oobjlist = new Vector<DLObject>() ;
    	Vector<DLObjDoc> odoclist = new Vector<DLObjDoc>() ;

    	Vector<DLObjDoc> dlObjectsClone = new Vector<DLObjDoc>() ;			// done for possible concurrent modification effect by Swing
    	dlObjectsClone.addAll( currentModel().dlObjects ) ;					// canvas updates within this thread while
    	for ( DLObjDoc oldobj: dlObjectsClone ) {							// model aspect is updated by Swing triggered thread.
    		if ( ! oldobj.getView().isSelected() ) continue ;
    		oobjlist.add( oldobj.getView() ) ;
    		odoclist.add( oldobj ) ;
    	}

    	// prune the connections not having both source and destination in the clipBoard

        if ( oobjlist.size() == 0 ) return ;

        // Keeps only connections with both ends selected: with A and B selected, A-B stays and B-C
        // is dropped.
        Vector<ConnectDoc> ocxlist = (Vector<ConnectDoc>) currentModel().connectDocs.clone() ;
        Iterator<ConnectDoc> it = ocxlist.iterator() ;
        while ( it.hasNext() ) {
        	ConnectDoc cx = it.next() ;
        	if ( ( odoclist.contains( cx.getSource() ) )
        			&& ( odoclist.contains( cx.getDest() ) ) ) continue ;
        	it.remove(); 				// remove connection Doc if its objDocs aren't in the list
        }
        
        setClipBoard( DLClipBoard.clonedContent( odoclist, ocxlist ) ) ;

        if ( cut ) currentModel().removeCallback( ( oobjlist.elementAt( 0 ) ).getDoc() ) ;

        currentModel().clearSelect() ;
        repaint() ;
    }

	/**
	 * Redo action tied to one undo manager. setUndoAction must be called before it is used,
	 * because performing it also refreshes the partner Undo action. Its name follows the manager's
	 * presentation name.
	 */
	public static class RedoAction extends AbstractAction {
		
		private static final long serialVersionUID = 1L;
		private UndoManager undoManager;
		private UndoAction undoAction; 
		
		public RedoAction( UndoManager undoManager ) {
			super( "Redo" );
			this.undoManager = undoManager;
			setEnabled( false );
			putValue( AbstractAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_Y, KeyEvent.CTRL_MASK ) );
		}

		public void actionPerformed( ActionEvent e ) {
			try {
				undoManager.redo();
			} catch ( CannotRedoException ex ) {
				System.out.println( "Unable to redo: " + ex );
				ex.printStackTrace();
			}
			update();
			undoAction.update();
		}
		
		protected void update() {
			
			if ( undoManager.canRedo() ) {
				setEnabled( true );
				putValue( AbstractAction.NAME, undoManager.getRedoPresentationName() );
			}
			else {
				setEnabled( false );
				putValue( AbstractAction.NAME, "Redo" );
			}
		}
		
		public void setUndoAction( UndoAction undoAction ) { this.undoAction = undoAction;	}
	}

	/**
	 * Mirror of RedoAction; setRedoAction must be called before use. Ctrl+Z is its accelerator,
	 * and the name shows the edit that would be undone.
	 */
	public static class UndoAction extends AbstractAction {

		private static final long serialVersionUID = 1L;
		private UndoManager undoManager;
		private RedoAction redoAction; 
		
		public UndoAction( UndoManager undoManager ) {
			super( "Undo" );
			this.undoManager = undoManager;
			setEnabled( false );
			putValue( Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke( KeyEvent.VK_Z, KeyEvent.CTRL_MASK ) );
		}
		
		public void actionPerformed( ActionEvent e ) {
			try {
				undoManager.undo();
			} catch ( CannotUndoException ex ) {
				System.out.println( "Unable to undo: " + ex );
				ex.printStackTrace();
			}
			update();
			redoAction.update();
		}
		
		protected void update() {
			
			if ( undoManager.canUndo() ) {
				setEnabled( true );
				putValue( AbstractAction.NAME, undoManager.getUndoPresentationName() );
			}
			else {
				setEnabled( false );
				putValue( AbstractAction.NAME, "Undo" );
			}
		}
		
		public void setRedoAction( RedoAction redoAction ) { this.redoAction = redoAction; }
	}
	
	/**
	 * Looks up the undo manager on each edit, so edits always go to the project current at that
	 * moment.
	 */
	class UndoHandler implements UndoableEditListener {
		public void undoableEditHappened( UndoableEditEvent e) {
			
			undoManager().addEdit( e.getEdit() ) ;
			undoAction().update() ;
			redoAction().update() ;
		}
	}
	
	 /**
	  * Accepts directories so the user can browse folders, plus files whose lower-cased extension
	  * equals extn; the constants passed in are all lower case.
	  */
	 public static class ExtFilter extends FileFilter {

		String extn ;
		
		public ExtFilter( String extn ) { this.extn = extn ;	}

	     public boolean accept( File f ) {
	         if ( f.isDirectory() ) return true ;

	         String extension = getExtension(f);
	         if ( extension != null ) {
	             if ( extension.equals( extn ) ) return true ;
	             else return false ;
	         }
	         return false;
	     }
	     
	     public String getDescription() {
	    	 return "*." + extn ;
	     }
	        
	     /**
	      * Returns the text after the last dot: "a.CCT" gives "cct". A leading dot, as in ".cct",
	      * or a trailing dot, as in "a.", gives null.
	      */
	     public static String getExtension( File f ) {
	         String ext = null ;
	         String fileName = f.getName() ;
	         int i = fileName.lastIndexOf( '.' ) ;

	         if ( i > 0 &&  i < fileName.length() - 1 ) ext = fileName.substring( i+1 ).toLowerCase();
	         return ext ;
	     }
	}

	/**
	 * Delete removes the selection even when nothing is selected. Arrow keys nudge only a
	 * non-empty selection; press events pass mode true.
	 */
	public void keyPressed(KeyEvent e) {

		if ( e.getKeyCode() == KeyEvent.VK_DELETE ) {
			currentCanvas().removeObj() ;
			return ;
		}
		if ( currentCanvas().selects.size() == 0 ) return ;

		doNudge( e, true ) ;
		repaint() ;
	}

	/**
	 * Releasing an arrow with Shift held finishes the nudge; other releases nudge with mode false.
	 */
	public void keyReleased(KeyEvent e) {
		
		if ( currentCanvas().selects.size() == 0 ) return ;
		
		if ( ( e.getModifiers() & KeyEvent.SHIFT_MASK ) != 0 ) {
			currentCanvas().finishNudge() ;
			return ;
		}
		doNudge( e, false ) ;
		repaint();
	}

	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Keys other than the four arrows map to -1 and are ignored; Ctrl is passed on as the first
	 * argument to nudge.
	 */
	void doNudge( KeyEvent e, boolean mode ) {
		
		int dir = ( e.getKeyCode() == KeyEvent.VK_UP ? CanvasPanel.UP : e.getKeyCode() == KeyEvent.VK_DOWN ? CanvasPanel.DN
					: e.getKeyCode() == KeyEvent.VK_LEFT ? CanvasPanel.LF : e.getKeyCode() == KeyEvent.VK_RIGHT ? CanvasPanel.RT : -1 ) ;
		if ( dir == -1 ) return ;

		currentCanvas().nudge( ( e.getModifiers() & KeyEvent.CTRL_MASK ) != 0, dir, mode ) ;
	}
	
	/**
	 * Offers the current spacing as default. A cancelled dialog (null) or non-numeric input makes
	 * parseInt throw, which is caught, and the spacing stays unchanged.
	 */
	public void setGridSize() {

		String val = (String) JOptionPane.showInputDialog( this, "Set Grid Spacing", "Set Grid Spacing", JOptionPane.QUESTION_MESSAGE, null, null, Integer.toString( currentCanvas().gridSpace ) ) ;
	    try {
	        currentCanvas().setGridSpace( Integer.parseInt( val ) ) ;
	    }
	    catch ( Exception e ) {}
	    repaint() ;
	}

	/**
	 * In an applet the editor lives in mainPanel, so that panel is repainted instead of the frame.
	 */
	@Override
	public void repaint() {

		if ( isApplet ) mainPanel.repaint() ;
		else super.repaint() ;
	}

	/**
	 * At most one simulator window exists. It is clamped to the screen and centered: on a 1280 by
	 * 800 screen, a 900 by 1000 frame becomes 900 by 800 at (190, 0).
	 */
	private void openSimulator() {

		if ( simFrame != null ) return ;
		simOn = true ;
		simTime = 0 ;
		simFrame = new SimFrame( this ) ;
        simFrame.validate() ;

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = simFrame.getSize();
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        simFrame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
        simFrame.setVisible(true);
	}
	
	/**
	 * Called when the simulator closes, so a new one can be opened.
	 */
	public void closeSimulator() { simFrame = null ; simOn = false ; }
    
	public boolean isSimOn() {
		return simOn;
	}

	public void setSimOn(boolean simOn) {
		this.simOn = simOn;
	}

	/**
	 * Reports 0 whenever the simulator is off, whatever simTime holds.
	 */
	public int getSimTime() {
		return isSimOn() ? simTime : 0 ;
	}

	public void setSimTime( int simTime ) {
		this.simTime = simTime;
	}
	
	/**
	 * "ctr" events carry the new counter as an Integer, and "reset" zeroes it. Every event is
	 * re-fired, which PropertyChangeSupport skips when the old and new values are equal and
	 * non-null.
	 */
	public void propertyChange( PropertyChangeEvent evt ) {
    
		if ( evt.getPropertyName().equals( "ctr" ) ) setSimTime( (Integer) evt.getNewValue() ) ;
		else if ( evt.getPropertyName().equals( "reset" ) ) setSimTime( 0 ) ;
		pcs.firePropertyChange( evt );
	}
    
	public void addSimPropertyChangeListener( PropertyChangeListener pcl ) {
    
		pcs.addPropertyChangeListener( pcl );
	}
    
	public void removeSimPropertyChangeListener( PropertyChangeListener pcl ) {
    
		pcs.removePropertyChangeListener( pcl );
	}
	
	/**
	 * A plugin item's label is the plugin class name, and its PluginMenuItem carries the path used
	 * to load it.
	 */
	private ActionListener plugAction = new ActionListener() {
		public void actionPerformed( ActionEvent e) {

			String pluginName = ( (JMenuItem)e.getSource() ).getText() ;
			String path = ((PluginMenuItem) e.getSource()).getPath() ;
			insertPlugin( pluginName, path ) ; 
		}
	} ;

	/**
	 * Declaration order matters: it fixes menu placement through the boundary fields, toolbar
	 * order, the gate mapping from AND to CONNECTOR, and the range disabled by lockEnable. icon[0]
	 * is the normal icon and icon[1] the selected icon for toggles. STOP's empty icon name loads
	 * no image.
	 */
	public static enum Command {
		NEW( "New Project", false, false, "blank" ), OPEN( "Open Project ...", true, true, "openFile" ), SAVE( "Save Project", "save" ), SAVEAS( "Save As ...", false, true, "blank" ),
			NEW_CIRCUIT ( "New Main Circuit", "newFileYel" ), NEW_SUB_CIRCUIT( "New Sub Circuit", true, true, "newFile" ), SAVE_CARD( "Save Current (Sub)Circuit", false, true, "blank" ), SAVE_CHIP( "Export (Sub)Circuit as Chip ...", false, true, "blank" ), LOAD_XML( "Import XML Project", false, "LdXML" ), SAVE_XML( "Export XML Project", false, "SvXML" ), EXIT( "Exit", false, "blank" ),
		CUT( "Cut", "Cut16" ), COPY( "Copy", "Copy16" ), PASTE( "Paste", "Paste16" ), REM_ELEMENT( "Delete Elements", "Delete16" ), REM_CONNECT( "Delete Connection", true, false, "DeleteConn16" ), ADD_CONNECT( "Add Connection", true, false, "Connect" ), RENUMBER( "Renumber Pins ...", false, false, "blank" ),
		AND( "Add And", "and" ), AND3( "Add And-3", "and3" ), OR( "Add Or", "or" ), OR3( "Add Or-3", "or3" ), XOR( "Add Xor" , "xor" ), NOT( "Add Not", "not" ), NAND( "Add Nand", "nand" ), NOR( "Add Nor", "nor" ), SWITCH( "Add Switch", "switch" ), SWITCHBANK( "Add Switch Bank", "switchbank" ),
			BULB( "Add Bulb", "bulb" ), BULBBANK( "Add Bulb Bank", "bulbbank" ), ONE( "Add High Source", "one" ), ZERO( "Add Low Source", "zero" ), JK( "Add JK Flipflop", "JK" ), LED( "Add LED", "led" ),
			BUNDLER( "Add Bundler", "bus" ), CLOCK( "Add Clock", "clock" ), NIB( "Add Non-inverting Buffer", "nib" ), CONNECTOR( "Add Connector", "wire" ), LABEL( "Add Label", "label" ), CARD( "Add Card", "AKM" ), CHIP( "Add Chip", true, "AKMG" ),
			PLUGIN( "Add Plugin", true, true, "plugin" ),
		SIMULATOR( "Open Simulator", false, "blank" ), GRID_SNAP( "Snap to Grid", false, "blank" ), LIGHTS( "Turn off lights", false, "lightsoff", "lightson" ), POWER( "Turn off power", false, "lightningon", "lightningon" ), LOCK( "Lock Circuit", false, "blank", "blank" ), APPSECURE( "Applet Security", false, "blank", "blank" ),
		ABOUT( "About", false, "blank" ), HELP( "Help", "help" ), HELPON( "Help On ...", false, "qmark" ), STOP( "", false, "" ) ;
		
		String[] icon ;
		String tip ;
		boolean spaceFollows = false, onToolbar = true ;
		
		/**
		 * Defaults: shown on the toolbar, no separator after.
		 */
		Command( String tip, String... icon ) { this( tip, true, false, icon ) ; }
		Command( String tip, boolean onToolbar, String... icon ) { this( tip, onToolbar, false, icon ) ; }
		Command( String tip, boolean onToolbar, boolean spaceFollows, String... icon ) {
		
			this.icon = icon ; this.tip = tip ; this.onToolbar = onToolbar ; this.spaceFollows = spaceFollows ;
		}
	} ;
	
	/**
	 * Resolved relative to this class's package.
	 */
	private String helpSetURL = "help/GarviVo3.hs";
	private HelpSet hs = null;
	private HelpBroker hb = null;
	
	/**
	 * Shows the help window of the broker created by initHelp.
	 */
	private void help() { hb.setDisplayed( true ); }

	/**
	 * Finds the help set through this class's resources and creates a broker for it, binding the
	 * help key on the root pane to "title_page". A missing help set is printed and leaves hb null;
	 * a broker that cannot be resized is only logged.
	 */
	private void initHelp() {

		//   Find the HelpSet file
		ClassLoader loader = this.getClass().getClassLoader();
		URL url;
		try {
			url = getClass().getResource( helpSetURL );
			if ( url == null ) throw new Exception( "URL null" );
			hs = new HelpSet(loader, url);
		} catch (Exception helpEx ) {
			System.out.println("Trouble in createHelpSet;");
			helpEx.printStackTrace() ;
			return;
		}
		
		//  Create a HelpBroker object from the HelpSet
		
		hb = hs.createHelpBroker();
		hb.enableHelpKey(getRootPane(), "title_page", hs);

		try {
			hb.setSize(new Dimension(HELPWID, HELPHT));
		}
		catch ( javax.help.UnsupportedOperationException ue ) { System.out.println( ue ) ; };
	}
	
	/**
	 * Registers a context-help ID for a component.
	 */
	public void setHelp( Component comp, String ID ) {
		CSH.setHelpIDString( comp, ID );
	}

	/**
	 * The Help menu entry found in jbInit starts context-help tracking, and the menu bar maps to
	 * the "menus" topic.
	 */
	private void setHelp() {
		helpMenuItem.addActionListener( new CSH.DisplayHelpAfterTracking( hb ) ) ;
		
		setHelp( menuBar1, "menus" ) ;
	}

	public ProjectManager getProjectManager() { return projectManager ; }
	
	/**
	 * Routes every command through central_actionPerformed; checked exceptions from it are printed
	 * rather than shown.
	 */
	class DLAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		public DLAction() { super(); }

		public DLAction( String name ) { super( name ); }

		public DLAction( String name, Icon icon ) { super( name, icon ); }

		public DLAction( String name, String[] iconfile ) {
			this( name );

			// An empty icon name, as for STOP, loads no icon.
			if ( iconfile[0].length() > 0 )
				setIcon( new ImageIcon( getClass().getResource( "resources/" + iconfile[0] + ".gif" ) ) ); 
		}

		/**
		 * Name and action command change together so the lookup by tip keeps working after a
		 * rename.
		 */
		public void setText( String text ) { putValue( NAME, text ); putValue( ACTION_COMMAND_KEY, text );	}

		public void setIcon( Icon icon ) { putValue( SMALL_ICON, icon );	}

		public void setActionCommand( String text ) { putValue( ACTION_COMMAND_KEY, text );	}

		public void actionPerformed( ActionEvent ev ) {
			
			try {
				central_actionPerformed( ev ) ;
			} catch (BadConnectionException bce) {
				bce.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

}
