package plugins.mic1.util;

import java.awt.Font;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import plugins.mic1.Mic1Memory;

/**
 * Byte-addressed, big-endian Mic-1 main memory with the console at word address -1, and a display
 * of three regions: the method area (disassembled), the constant pool and the stack.
 */
public class Mic1MMVMemory implements Serializable {
	private static final long serialVersionUID = 1L;
	/** First word of an IJVM file. */
	public static final int MAGIC = 0x1DEADFAD;
	/** Byte address of the console I/O port (word address -1). */
	public static final int PORT = 0xFFFFFFFC;
	private static final Font font = new Font("Monospaced", Font.PLAIN, 9);
	/**
	 * Pane x positions and widths: 0+140 = 140 and 140+110 = 250, so the panes sit side by side.
	 */
	private static final int[] X = {0, 140, 250}, WD = {140, 110, 110};

	private int pcLen, dataLen;
	private Mic1Memory owner;
	private MMIO mmio;
	private HashMap<Integer, Byte> image = new HashMap<Integer, Byte>(); // the loaded program
	/**
	 * Concurrent, because writes come from the simulator while show reads on the event thread.
	 */
	private ConcurrentHashMap<Integer, Byte> mem = new ConcurrentHashMap<Integer, Byte>();
	private int[] start = new int[3]; // byte address where each displayed region starts
	private JPanel display = new JPanel(null);
	private JTextArea[] panes = new JTextArea[3];
	private TitledBorder[] titles = new TitledBorder[3];
	/**
	 * Set by the caller's thread and cleared on the event thread, hence volatile.
	 */
	private transient volatile boolean pending;

	/**
	 * @param pcLen bytes of method area displayed
	 * @param dataLen words of constant pool and of stack displayed
	 * @param owner supplies the registers marked in the display
	 * @param mmio the console behind the I/O port
	 */
	public Mic1MMVMemory(int pcLen, int dataLen, Mic1Memory owner, MMIO mmio) {
		this.pcLen = pcLen;
		this.dataLen = dataLen;
		this.owner = owner;
		this.mmio = mmio;
		for (int i = 0; i < 3; i++) {
			panes[i] = new JTextArea();
			panes[i].setEditable(false);
			panes[i].setFont(font);
			JScrollPane sp = new JScrollPane(panes[i]);
			titles[i] = BorderFactory.createTitledBorder("");
			titles[i].setTitleFont(font);
			sp.setBorder(titles[i]);
			sp.setBounds(X[i], 0, WD[i], 290);
			display.add(sp);
		}
	}

	/**
	 * Loads an IJVM file: the magic number, then blocks of origin (4 bytes), length (4 bytes) and
	 * that many bytes, up to the end. It becomes the image that reset restores.
	 */
	public void readMacStream(InputStream in) throws IOException, BadMagicNumberException {
		// A null stream fails on the first read with an IOException.
		DataInputStream d = new DataInputStream(new BufferedInputStream(in));
		try {
			int magic = d.readInt();
			if (magic != MAGIC) {
				throw new BadMagicNumberException(String.format("bad magic number %08X, not an IJVM file", magic));
			}
			HashMap<Integer, Byte> img = new HashMap<Integer, Byte>();
			int b;
			while ((b = d.read()) != -1) {
				// The first origin byte was already read to test for the end of the file. Bytes 00
				// 01 00 00 give 0x00010000. A block cut short throws EOFException.
				int origin = b << 24 | d.readUnsignedByte() << 16 | d.readUnsignedShort();
				int len = d.readInt();
				for (int i = 0; i < len; i++) {
					// A later block overwrites bytes at the same addresses.
					img.put(origin + i, d.readByte());
				}
			}
			// The image changes only after the whole file is read, and memory only on the next
			// reset.
			image = img;
		} finally {
			d.close();
		}
	}

	public void readMacUrl(URL url) throws IOException, BadMagicNumberException {
		if (url == null) {
			throw new IOException("no IJVM file");
		}
		readMacStream(url.openStream());
	}

	/** Memory becomes the loaded image again; the stack is cleared. */
	public void reset() {
		// A copy, so writes never alter the image.
		mem = new ConcurrentHashMap<Integer, Byte>(image);
		refresh();
	}

	/** Sets where region 0 (method area), 1 (constant pool) or 2 (stack) is displayed from. */
	public void setStartAddr(int region, int addr) {
		start[region] = addr;
		refresh();
	}

	/** The 4 bytes at addr..addr+3, big-endian; the I/O port gives the next input char or 0. */
	public int read(int addr) {
		if (addr == PORT) {
			return mmio.read();
		}
		// Redraws on reads too, since the marked registers may have moved.
		refresh();
		return word(addr);
	}

	/** Stores val at addr..addr+3, big-endian; the I/O port outputs its low byte. */
	public void write(int addr, int val) {
		if (addr == PORT) {
			mmio.write(val);
			return;
		}
		for (int i = 0; i < 4; i++) {
			// Big-endian: 0x11223344 puts 11 at addr and 44 at addr+3.
			mem.put(addr + i, (byte) (val >>> (24 - 8 * i)));
		}
		refresh();
	}

	public JPanel getDisplay() {
		return display;
	}

	private int word(int addr) {
		return get(addr) << 24 | get(addr + 1) << 16 | get(addr + 2) << 8 | get(addr + 3);
	}

	private int get(int addr) {
		Byte b = mem.get(addr);
		// Bytes never loaded or written read as 0.
		return b == null ? 0 : b & 0xFF;
	}

	/** Redraws on the event thread; requests arriving meanwhile are served by the same redraw. */
	private void refresh() {
		if (pending) {
			return;
		}
		pending = true;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Cleared before show, so a request made during the redraw queues another one.
				pending = false;
				show();
			}
		});
	}

	private void show() {
		titles[0].setTitle(String.format("PC %X", owner.pc()));
		titles[1].setTitle(String.format("CPP %X", owner.cpp()));
		titles[2].setTitle(String.format("SP %X LV %X", owner.sp(), owner.lv()));
		// Method area: one instruction a line, ">" at the one holding PC.
		StringBuffer s = new StringBuffer();
		int mark = 0;
		int pc = owner.macidx();
		boolean wide = false;
		for (int a = start[0], n; a < start[0] + pcLen; a += n) {
			String[] op = MicTools.getOp(get(a));
			StringBuffer line = new StringBuffer(String.format("%04X ", a));
			n = 1;
			// An unknown opcode is shown as one hex byte.
			if (op == null) {
				line.append(String.format("%02X", get(a)));
			} else {
				line.append(op[0]);
				for (int k = 1; k < op.length; k++) {
					// index and offset take 2 bytes, varnum too after WIDE; offset, byte and const are signed.
					int size = op[k].equals("index") || op[k].equals("offset") || wide && op[k].equals("varnum") ? 2 : 1;
					// Two-byte operands are big-endian. Offset 0xFFFE becomes -2, and byte 0xFF
					// becomes -1.
					int v = size == 2 ? get(a + n) << 8 | get(a + n + 1) : get(a + n);
					if (op[k].equals("offset")) {
						v = (short) v;
					} else if (op[k].equals("byte") || op[k].equals("const")) {
						v = (byte) v;
					}
					line.append(" " + v);
					n += size;
				}
			}
			// WIDE widens only the instruction right after it.
			wide = op != null && op[0].equals("WIDE");
			// The line whose bytes cover pc gets '>', and the caret goes there so the pane scrolls
			// to it.
			if (pc >= a && pc < a + n) {
				mark = s.length();
				s.append('>');
			} else {
				s.append(' ');
			}
			s.append(line).append('\n');
		}
		panes[0].setText(s.toString());
		panes[0].setCaretPosition(mark);
		// Constant pool and stack: one word a line, with its word address.
		for (int r = 1; r < 3; r++) {
			s = new StringBuffer();
			mark = 0;
			for (int i = 0; i < dataLen; i++) {
				// start holds a byte address and w is a word address: start 0x100 gives words
				// 0x40, 0x41, and so on.
				int w = start[r] / 4 + i;
				String tag = "  ";
				if (r == 1 && w == owner.cpp()) {
					tag = "CP";
				} else if (r == 2 && w == owner.lv()) {
					tag = "LV";
				}
				// SP wins over LV when both point to the same word.
				if (r == 2 && w == owner.sp()) {
					tag = "SP";
				}
				// The caret goes to the last tagged line.
				if (!tag.equals("  ")) {
					mark = s.length();
				}
				s.append(String.format("%s %04X %08X\n", tag, w, word(4 * w)));
			}
			panes[r].setText(s.toString());
			panes[r].setCaretPosition(mark);
		}
		display.repaint();
	}
}
