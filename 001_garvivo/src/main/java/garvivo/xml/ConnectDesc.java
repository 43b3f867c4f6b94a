package garvivo.xml;

//======================================================================================
/**
 * Connect description.
 */
public class ConnectDesc
{
    /** parent name, child name; parent pin, child pin, index into Multi array */
    String parent,child;
    /**
     * pindex and cindex are the pin indices on the parent and the child side; mult is the index
     * into the multi array.
     */
    int pindex, cindex, mult;

    //--------------------------------------------------------------------------------------
    /**
     * Constructor
     * @param parent = parent
     * @param child = child
     * @param pindex = parent pin index
     * @param cindex = child index
     * @param mult = multi index
     */
    ConnectDesc(String parent, String child, int pindex, int cindex, int mult)
    {
        this.parent = parent;
        this.child = child;
        this.pindex = pindex;
        this.cindex = cindex;
        this.mult = mult;
    }

    //--------------------------------------------------------------------------------------
    /**
     * Dump our stuff for debug purpose
     * @return = description string
     */
    public String toString()
    {
        // Fields are separated by single spaces with no names; a null name prints as "null".
        return "Cx: " + parent + " " + child + " " + pindex +
        " " + cindex + " " + mult;
    }
}
