/*
 * Builds the simulator's side panel of controls and passes their actions to a SimEngine and a
 * SimFrame. Start, Stop, single step, Reset, Clear and the loop box all go through one shared
 * listener. The speed slider sets the engine speed. The clock box and spinners switch a clock on
 * one of the frame's input panels. The panel also listens for engine property changes to show the
 * step count and to re-enable Start after a reset. Every engine listener dereferences simEngine,
 * so setSimEngine has to be called before any control is used.
 */
package garvivo.simulator;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class ControlPanel extends JPanel implements PropertyChangeListener {

    private static final long serialVersionUID = 1L;
    /**
     * The upper bound of the period spinner, and the period restored when the clock panel is
     * cleared.
     */
    private static final int MAXPERIOD = 50;

    private final Font font = getFont().deriveFont(9.0f);
    private final Font font1 = getFont().deriveFont(10.0f);
    private final SimFrame simFrame;
    final JRadioButton startBut = new JRadioButton("Start");
    final JRadioButton stopBut = new JRadioButton("Stop");
    final JButton resetBut = new JButton("Reset");
    final JButton clearBut = new JButton("Clear");
    final JButton singleBut = new JButton("S/Step");

    final JCheckBox loopCb = new JCheckBox("Loop?");
    final JTextField ctr = new JTextField(3);
    /**
     * A vertical slider from 0 to 50 that starts at 10. The speed listener divides its value by
     * 10, so the default gives an engine speed of 1.0.
     */
    final JSlider speedSlider = new JSlider(JSlider.VERTICAL, 0, 50, 10);
    private ClockPanel clockPanel;
    private SimEngine simEngine;

    /**
     * The sub-panels stack top to bottom in the order they are added. ClockPanel is kept in a
     * field so that setClockPanel and clearClockPanel can reach it.
     */
    public ControlPanel(SimFrame simFrame) {
        this.simFrame = simFrame;

        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        setMaximumSize(new Dimension(100, 400));
        add(new JLabel("Simulation"), BorderLayout.NORTH);
        Box cPanel = Box.createVerticalBox();
        add(cPanel, BorderLayout.CENTER);
        cPanel.add(new OnOffPanel(commonAl));

        cPanel.add(new SpeedPanel(commonAl));
        cPanel.add(clockPanel = new ClockPanel());

        cPanel.add(new CtrPanel());
        cPanel.add(Box.createVerticalGlue());
    }

    /**
     * Shows an existing clock on input id with the given period without calling clockOp, because
     * ClockPanel turns fire off while it sets its controls.
     */
    public void setClockPanel(int id, int period) {
        clockPanel.setClockPanel(true, id, period);

    }

    /**
     * Unchecks and disables the clock controls and resets them to input 0 and MAXPERIOD, again
     * without applying anything to the input panels.
     */
    public void clearClockPanel() {
        clockPanel.setClockPanel(false, 0, MAXPERIOD);
    }

    /**
     * Right-aligns the count in four characters, so 7 is shown as "   7".
     */
    private void setCtr(int val) {
        ctr.setText(String.format("%4d", val));
    }

    /**
     * Handles the engine's reset event. It brings the count back to 0 and enables Start again,
     * since the engine disables Start and Stop when a run without loop reaches its end.
     */
    private void reset() {
        setCtr(0);
        startBut.setEnabled(true);
    }

    class ClockPanel extends JPanel {
        private static final long serialVersionUID = 1L;
        /**
         * The index of the input panel whose clock the next clockOp turns off first; -1 means
         * there is none.
         */
        int oldIdx = -1;
        final JSpinner periodSpinner = new JSpinner();
        final JSpinner choiceSpinner = new JSpinner();
        final JCheckBox clCb = new JCheckBox("Clock Input?");
        final JLabel periodLabel = new JLabel("Period");
        final JLabel choiceLabel = new JLabel("Input No.");
        /**
         * Cleared while setClockPanel changes the controls, so the change events it triggers do
         * not call clockOp.
         */
        boolean fire = true;

        public ClockPanel() {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
            setMaximumSize(new Dimension(100, 80));
            // The frame's input pins must exist at construction. With no pins the clock box stays
            // disabled and the choice spinner's bound is clamped to 0, which keeps its model
            // valid.
            clCb.setEnabled(simFrame.getInPins().size() > 0);

            periodLabel.setFont(font);
            choiceLabel.setFont(font);

            periodLabel.setEnabled(false);
            choiceLabel.setEnabled(false);
            periodSpinner.setEnabled(false);
            choiceSpinner.setEnabled(false);

            // The period runs from 0 to MAXPERIOD and starts at MAXPERIOD. The input number covers
            // the pin indexes, so 3 pins give a range of 0 to 2.
            SpinnerNumberModel snm = new SpinnerNumberModel(MAXPERIOD, 0, MAXPERIOD, 1);
            periodSpinner.setModel(snm);
            snm = new SpinnerNumberModel(0, 0, Math.max(0, simFrame.getInPins().size() - 1), 1);
            choiceSpinner.setModel(snm);

            // This listener only mirrors the box's state on the dependent controls. The second
            // listener added below applies the change to the input panels.
            clCb.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    periodSpinner.setEnabled(clCb.isSelected());
                    choiceSpinner.setEnabled(clCb.isSelected());
                    periodLabel.setEnabled(clCb.isSelected());
                    choiceLabel.setEnabled(clCb.isSelected());
                }
            });

            ActionListener clockCheckListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (fire) {
                        clockOp();
                    }
                }

            };

            // Both spinners share this listener, so changing either the input number or the period
            // applies the clock again.
            ChangeListener spinnerListener = new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    if (fire) {
                        clockOp();
                    }
                }
            };

            clCb.addActionListener(clockCheckListener);
            periodSpinner.addChangeListener(spinnerListener);
            choiceSpinner.addChangeListener(spinnerListener);

            clCb.setFont(font);

            JPanel temp = new JPanel();
            temp.add(clCb);
            add(temp);
            temp = new JPanel();
            temp.add(choiceSpinner);
            temp.add(choiceLabel);
            add(temp);
            temp = new JPanel();
            temp.add(periodSpinner);
            temp.add(periodLabel);
            add(temp);
        }

        /**
         * Turns off the clock on the input chosen before, then sets the chosen input's clock on or
         * off with the spinner's period. For example, with the box checked, moving from input 1 to
         * input 2 stops input 1's clock and starts input 2's. Unchecking the box calls
         * doClock(false, period) on the current input.
         */
        private void clockOp() {
            int idx = (Integer) choiceSpinner.getValue();

            // oldIdx is -1 until a clock is set or shown, so there is nothing to clear then.
            if (oldIdx >= 0) {
                simFrame.getInPanels()[oldIdx].doClock(false, 0);
            }
            // The spinner value indexes the frame's input panels directly, so their number has to
            // match the pin count the spinner's range was built from.
            simFrame.getInPanels()[idx].doClock(clCb.isSelected(), (Integer) periodSpinner.getValue());
            oldIdx = idx;
        }

        public void setClockPanel(boolean cb, int id, int period) {
            // fire is cleared first because setValue on the spinners notifies their change
            // listeners.
            fire = false;
            choiceSpinner.setValue(id);
            periodSpinner.setValue(period);
            clCb.setSelected(cb);
            periodSpinner.setEnabled(cb);
            choiceSpinner.setEnabled(cb);
            periodLabel.setEnabled(cb);
            choiceLabel.setEnabled(cb);
            // The shown clock is the one the next clockOp clears; none once the panel is cleared.
            oldIdx = cb ? id : -1;
            fire = true;
        }
    }

    public JRadioButton[] getOnOff() {
        // Start is at index 0 and Stop at index 1.
        return new JRadioButton[] { startBut, stopBut };
    }

    public SimEngine getSimEngine() {
        return simEngine;
    }

    public void setSimEngine(SimEngine simEngine) {
        this.simEngine = simEngine;
    }

    class OnOffPanel extends JPanel {
        private static final long serialVersionUID = 1L;
        final ButtonGroup bg = new ButtonGroup();

        public OnOffPanel(ActionListener commonAl) {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
            setMaximumSize(new Dimension(100, 80));
            startBut.setFont(font);
            stopBut.setFont(font);
            resetBut.setFont(font);
            singleBut.setFont(font);
            // Grouping makes Start and Stop exclusive, and Stop is selected at first.
            bg.add(startBut);
            bg.add(stopBut);
            stopBut.setSelected(true);

            startBut.addActionListener(commonAl);
            stopBut.addActionListener(commonAl);
            resetBut.addActionListener(commonAl);
            singleBut.addActionListener(commonAl);
            JPanel temp = new JPanel();
            temp.add(startBut);
            add(temp);
            temp = new JPanel();
            temp.add(stopBut);
            add(temp);
            temp = new JPanel();
            temp.add(singleBut);
            add(temp);
            temp = new JPanel();
            temp.add(resetBut);
            add(temp);
        }
    }

    /**
     * A field initializer runs before the constructor body, so this listener already exists when
     * the constructor passes it to OnOffPanel and SpeedPanel. Events are told apart by their
     * source component.
     */
    ActionListener commonAl = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == loopCb) {
                simEngine.setLoop(loopCb.isSelected());
            } else if (e.getSource() == startBut) {
                simEngine.start();
                // Single step is disabled while the engine runs, and Stop or Reset enables it
                // again.
                stopBut.setEnabled(true);
                singleBut.setEnabled(false);
            } else if (e.getSource() == stopBut) {
                simEngine.stop();
                singleBut.setEnabled(true);
            } else if (e.getSource() == resetBut) {
                // doClick selects Stop and sends this listener a Stop event, which stops the
                // engine. The count is then reset.
                stopBut.doClick();
                singleBut.setEnabled(true);
                simEngine.reset();
            } else if (e.getSource() == singleBut) {
                simEngine.singleStep();
            } else if (e.getSource() == clearBut) {
                simFrame.clear();
            }
        }
    };

    class SpeedPanel extends JPanel {
        private static final long serialVersionUID = 1L;

        public SpeedPanel(ActionListener commonAl) {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
            setMaximumSize(new Dimension(100, 200));

            Hashtable<Integer, JLabel> dict = new Hashtable<Integer, JLabel>();

            // Labels 0 to 5 are placed at slider values 0, 10, ..., 50, which matches the division
            // by 10 below.
            for (Integer i = 0; i <= 5; i++) {
                dict.put(i * 10, new JLabel(i.toString()));
            }

            speedSlider.setLabelTable(dict);
            speedSlider.setSnapToTicks(true);
            speedSlider.setMajorTickSpacing(10);
            speedSlider.setMinorTickSpacing(1);
            speedSlider.setPaintTicks(true);
            speedSlider.setPaintLabels(true);
            loopCb.setFont(font);
            loopCb.addActionListener(commonAl);
            speedSlider.addChangeListener(speedCl);
            JPanel temp = new JPanel();
            temp.setLayout(new BoxLayout(temp, BoxLayout.X_AXIS));
            JLabel lab = new JLabel("Speed");
            lab.setFont(font1);
            temp.add(lab);
            temp.add(speedSlider);
            add(temp);
            temp = new JPanel();
            temp.add(loopCb);
            add(temp);
        }

        ChangeListener speedCl = new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (e.getSource().equals(speedSlider)) {
                    // A slider value of 25 gives a speed of 2.5, which the engine turns into a 25
                    // ms sleep between steps. Higher values therefore run more slowly.
                    simEngine.setSimSpeed(speedSlider.getValue() / 10.0);
                }
            }

        };

    }

    class CtrPanel extends JPanel {
        private static final long serialVersionUID = 1L;

        public CtrPanel() {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
            setMaximumSize(new Dimension(150, 80));
            clearBut.setFont(font);
            clearBut.addActionListener(commonAl);
            // The count field is read-only and changes only through setCtr.
            ctr.setEditable(false);
            JPanel temp = new JPanel();
            temp.add(ctr);
            add(temp);
            temp = new JPanel();
            temp.add(clearBut);
            add(temp);
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // A "ctr" event carries the new count as an Integer. For "reset" the values are not used.
        if (evt.getPropertyName().equals("ctr")) {
            setCtr((Integer) evt.getNewValue());
        } else if (evt.getPropertyName().equals("reset")) {
            reset();
        }

    }

}
