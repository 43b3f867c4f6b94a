package plugins.old;

import garvivo.document.DLPlugIn;

public class Plugin2 extends DLPlugIn {
    private static final long serialVersionUID = 1L;

    public Plugin2 () {
        setInputSize(3);
        setOutputSize(2);
        setLedSize(4);   // display carry and sum

        // test display ordering
        setInMap(new int[]{2, 1});
        setOutMap(new int[]{2});
    }

    @Override
    public void evalState(int source, int val) {
        // first check defined
        if (getState(0) == -1 ||
            getState(1) == -1 ||
            getState(2) == -1)
        {
            // State 3 holds the carry and state 4 the sum.
            putState(3, -1); // carry undefined
            // no need for SUM
            return; // not defined
        }


        /* save with 0 or 1 - because someone may input a 2,3 etc.
         */
        boolean x = getState(0) == 1;
        boolean y = getState(1) == 1;
        boolean z = getState(2) == 1;

        // Example: x=1, y=0, z=1 gives carry 1 and sum 1.
        int carry = ((x && y) || z) ? 1 : 0; // calculate carry     (x & y) | z
        int sum =   ((!x && !y) || !z)  ? 0 : 1;   // calculate sum  (x | y) & z

        putState(3, carry);
        putState(4, sum);

    }

}
