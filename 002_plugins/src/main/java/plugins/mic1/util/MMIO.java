package plugins.mic1.util;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Memory-mapped console: the IJVM output is shown in a text area, and a line typed in the input
 * field is queued (with '\n') when Enter is pressed, to be read one char at a time.
 */
public class MMIO extends JPanel {
	private static final long serialVersionUID = 1L;
	private static final Font font = new Font("Monospaced", Font.PLAIN, 11);

	/**
	 * A concurrent queue, because Enter adds on the event thread while read polls from the
	 * caller's thread.
	 */
	private ConcurrentLinkedQueue<Character> input = new ConcurrentLinkedQueue<Character>();
	private JTextArea output = new JTextArea();
	private JTextField field = new JTextField();

	public MMIO() {
		super(new BorderLayout());
		setBorder(BorderFactory.createTitledBorder("Console"));
		output.setEditable(false);
		output.setFont(font);
		field.setFont(font);
		field.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// An empty line still queues a single '\n'.
				for (char c : (field.getText() + "\n").toCharArray()) {
					input.add(c);
				}
				field.setText("");
			}
		});
		add(new JScrollPane(output), BorderLayout.CENTER);
		add(field, BorderLayout.SOUTH);
	}

	/** Takes the next input char, or 0 if none is queued. */
	public int read() {
		Character c = input.poll();
		return c == null ? 0 : c;
	}

	/** Appends the low byte of v to the output. */
	public void write(int v) {
		// Only the low byte is kept: 0x141 gives 'A' (0x41).
		final String s = String.valueOf((char) (v & 0xFF));
		// The text area is changed on the event thread only.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				output.append(s);
				output.setCaretPosition(output.getDocument().getLength());
			}
		});
	}

	/** Drops pending input and clears the output. */
	public void reset() {
		// Input is cleared at once. Output is cleared through the event queue, so writes queued
		// before reset are wiped and later ones stay.
		input.clear();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				output.setText("");
			}
		});
	}
}
