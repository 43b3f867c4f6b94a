/*
 * Paints a menu item as a title line followed by optional indented description lines in a font
 * four points smaller, and keeps a path string for callers. The constructor fixes the title
 * baseline. setDescription then works out one baseline per description line and a preferred size
 * that fits them all. paintComponent draws at those stored positions, so descriptions should be
 * set before the item is shown.
 */
package garvivo.view.util;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.SystemColor;

import javax.swing.JMenuItem;

public class PluginMenuItem  extends JMenuItem {
	
	private static final long serialVersionUID = 1L;
	private static int TOPMARGIN = 1;
	private static int MARGIN = 7;
	private static String INDENT = "       ";
	private String[] description = null;
	private String path = null;
	int titleLine = 0;
	int[] descLine = null;
	Font descFont = getFont().deriveFont((float)(getFont().getSize() - 4));
	
	public PluginMenuItem(String title,String path) {
		super(title);
		this.path = path;
		FontMetrics titleFm = getFontMetrics(getFont());
		titleLine = TOPMARGIN + titleFm.getAscent();
	}
	
	public void setDescription(String[] strings) {
		if(strings == null) {
			description = null;
			return;
		}
		description = new String[strings.length];
		descLine = new int[strings.length];
		FontMetrics titleFm = getFontMetrics(getFont());
		FontMetrics descFm = getFontMetrics(descFont);
		// The first description baseline sits one full title-font line below the title baseline.
		// Each later line adds the description font height, so a height of 12 gives 29, 41, 53.
		descLine[0] = titleLine + titleFm.getHeight();
		int descHt = descFm.getHeight();
		int maxsw = 0;
		for(int i=0;i<description.length;i++) {
			description[i] = INDENT+strings[i];
			maxsw = Math.max(maxsw, descFm.stringWidth(description[i]));
			if(i>0)
				descLine[i] = descLine[i-1] + descHt;
		}
		int newW = maxsw+2*MARGIN;
		// The height is the last baseline plus the font's maximum descent and the top margin, e.g.
		// 53+3+1 = 57. The width is the widest indented line plus a margin on each side, e.g.
		// 200+14 = 214.
		int newH = descLine[descLine.length-1]+descFm.getMaxDescent()+TOPMARGIN;
		setPreferredSize(new Dimension(newW,newH));
	}
	
	public void paintComponent(Graphics g) {
		// Armed means the mouse or keyboard is on the item, so it takes the highlight colours.
		if (isArmed()) {
			setBackground(SystemColor.textHighlight.darker());
			setForeground(SystemColor.textHighlightText);
		} 
		else {
				setBackground(SystemColor.menu);
				setForeground(SystemColor.menuText);
		}
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(this.getForeground());
		g.drawString(getText(), MARGIN, titleLine);
		if(description == null)
			return;
		g.setFont(descFont);
		for(int i=0;i<description.length;i++) {
			g.drawString(description[i],MARGIN, descLine[i]);
		}
	}

	public String getPath() {
		return path;
	}
}
