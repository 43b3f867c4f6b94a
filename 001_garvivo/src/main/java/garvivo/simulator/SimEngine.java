/*
 * Runs the simulation's step counter on a worker thread, firing a "ctr" property change for each
 * step and a "reset" change on reset. A run counts up to TICKING - 1. It then either stops and
 * disables the Start and Stop buttons, or, with loop set, goes back to 0. The sleep between steps
 * is 10 times simSpeed milliseconds. The buttons come from the frame at construction, with Start
 * at index 0 and Stop at index 1.
 */
package garvivo.simulator;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JRadioButton;

public class SimEngine {
    private final int TICKING = 200;
    private double simSpeed = 1.0;
    private boolean loop = false;
    private Engine engine = new Engine();
    private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private JRadioButton[] onOff;

    public SimEngine(SimFrame simFrame) {
        onOff = simFrame.getOnOff();
    }

    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        pcs.addPropertyChangeListener(pcl);
    }

    public void removePropertyChangeListener(PropertyChangeListener pcl) {
        pcs.removePropertyChangeListener(pcl);
    }

    void start() {
        engine.start();
    }

    void stop() {
        engine.stop();
    }

    void reset() {
        engine.reset();
    }

    public void setSimSpeed(double simSpeed) {
        this.simSpeed = simSpeed;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void singleStep() {
        engine.singleStep();
    }

    private class Engine implements Runnable {
        private boolean on = false;
        private volatile Thread worker;
        /**
         * Counts steps from 0 up to TICKING - 1, which is 0 to 199.
         */
        int ctr = 0;

        @Override
        public void run() {
            try {
                // A worker that a Stop and a new Start replaced during its sleep ends here.
                while (isOn() && worker == Thread.currentThread() && singleStep()) {
                    Thread.sleep((long)(10* simSpeed));
                }

            } catch (InterruptedException e) {
            }
            // After the loop ends, from a stop or the end of the count, the Stop radio button is
            // selected, unless a newer worker now runs.
            if (worker == Thread.currentThread())
                onOff[1].setSelected(true);
        }

        public boolean singleStep() {
            // At 199 without loop, the step returns false, which ends the worker's loop. With loop
            // set, the count goes back to 0 and the run goes on.
            if (ctr < TICKING - 1) {
                incCtr();
            } else {
                if (!loop) {
                    onOff[0].setEnabled(false);
                    onOff[1].setEnabled(false);
                    return false;
                } else {
                    resetCtr();
                }
            }
            return true;
        }

        private void resetCtr() {
            pcs.firePropertyChange("ctr", ctr, 0);
            ctr = 0;
        }

        private void incCtr() {
            pcs.firePropertyChange("ctr", ctr, ctr + 1);
            ctr++;
        }

        public void start() {
            if (ctr >= TICKING) {
                onOff[1].doClick();
                return;
            }
            // A second Start while the engine is running is ignored. After a Stop, a new worker
            // replaces the old one, and the old one exits at its next check in run.
            if (isOn())
                return;
            on = true;
            (worker = new Thread(this)).start();
        }

        public void reset() {
            stop();
            ctr = 0;
            pcs.firePropertyChange("reset", false, true);

        }

        public void stop() {
            // This only clears the flag. The worker sees it at its next loop check, after its
            // current sleep.
            on = false;
        }

        public boolean isOn() {
            return on;
        }

    }

}
