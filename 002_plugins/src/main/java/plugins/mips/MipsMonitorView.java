/*
 * Scrolling read-only text panel for the access log that MipsMonitor builds from memory reads and
 * writes; append adds a line and clear empties it.
 */
package plugins.mips;

import garvivo.document.DLPlugIn;
import garvivo.view.util.UserPluginView;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/*
 * MIPS Monitor View
 */
public class MipsMonitorView extends UserPluginView {
    private static final long serialVersionUID = 1L;
    private static final int WDD = 400;
    private static final int HTT = 120;

    private static final Font font1 = new Font("Monospaced", Font.PLAIN, 12);

    /* Components */
    private JTextArea text;
    
    public MipsMonitorView() {
        super();
    }

    public MipsMonitorView(DLPlugIn plugin) {
        super(plugin);
        // Runs the document's panelSetup during construction; clear and append need the text area
        // that this view's panelSetup creates.
        getDoc().panelSetup();
    }

    public void setup() {
        setWD(WDD);
        setHT(HTT);
        setNoName(true);
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(10,getMARGIN()+5,10,getMARGIN()+5));
    }

    public void panelSetup() {
        removeAll();
        text = new JTextArea();
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        text.setFont(font1);

        setLayout(new BorderLayout());
        add(new JScrollPane(text), BorderLayout.CENTER);
    }

    public void clear() {
        text.setText("");
    }

    public void append(String s) {
        text.append(s);
        // Moving the caret to the end keeps the latest line scrolled into view.
        text.setCaretPosition(text.getText().length());
    }
} //MipsMonitorView
