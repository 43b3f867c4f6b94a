package garvivo.document;

import garvivo.DLModel;
import garvivo.connect.ConnectDoc;
import garvivo.connect.MultiConnectDoc;
import garvivo.view.DLObject;

import java.lang.reflect.InvocationTargetException;

/**
 * Base for gates that can be repeated side by side. The top doc (index 0) owns the mDocs array and
 * each multiple knows its index.
 */
public abstract class DLMultDoc extends DLObjDoc
{

    private static final long serialVersionUID = 1L;

    private static Class<?>[] conClass;

    static
    {
        try
        {
            // These classes match the (DLObject, Integer) constructor that setMultiplicity looks
            // up by reflection, so subclasses must declare exactly that signature.
            conClass = new Class[] { Class.forName( "garvivo.view.DLObject" ),
                                     Class.forName( "java.lang.Integer" ) };
        }
        catch ( ClassNotFoundException e )
        {
            e.printStackTrace();
        }
    }

    /**
     * position index of this DLMultDoc
     */
    private int idx = 0;

    /**
     * multiplicity of this MultDoc: initial value is single element no matter
     * what the maxconnect value is.
     */
    protected int multiplicity = 1;

    /**
     * the top doc of the multi doc is the one with index zero. All objects at
     * the multidoc start with their private topdoc set to their zeroth element.
     */
    protected DLMultDoc topDoc = null;

    /**
     * The multiples at this position, rebuilt whenever the multiplicity is
     * assigned at the top doc.
     */
    public DLMultDoc[] mDocs = new DLMultDoc[1];

    /**
     * constructor. Multiplicity will be set to 1. The zeroth element of the
     * mdoc is set to this object.
     * 
     * @param maxconnect
     * @param view
     * @param seqNo
     */
    public DLMultDoc(Integer maxconnect, DLObject view, Integer seqNo)
    {
        super(maxconnect, view, seqNo);
        setTopDoc(this);
        mDocs[0] = this;
    }

    /**
     * @return the multiplicity
     */
    public int getMultiplicity()
    {
        return multiplicity;
    }

    /**
     * @param multiplicity
     *            the multiplicity to set; clears all connections and rebuilds
     *            the multiples.
     */
    public void setMultiplicity(int multiplicity)
    {

        // Connections are cleared before mDocs is replaced, while the old multiples can still be
        // reached.
        if (this.multiplicity == multiplicity) return;
        // run cleanup task and clear all connections
        cleanConnects();

        // adjust the multiplicity and propagate the change
        this.multiplicity = multiplicity;

        mDocs = new DLMultDoc[multiplicity];
        try
        {
            // now create another multiplicity
            mDocs[0] = this;
            setTopDoc(this);
            this.idx = 0;
            for (int i = 1; i < mDocs.length; i++)
            {
                // Each extra multiple is a new instance of the concrete subclass that shares the
                // view and sequence number. Any failure is only printed, which leaves null entries
                // in mDocs.
                mDocs[i] = (DLMultDoc) getClass()
                                .getConstructor(conClass)
                                .newInstance(this.getView(),
                                             new Integer(this.getSeqNo()));
                mDocs[i].multiplicity = this.multiplicity;
                mDocs[i].setTopDoc(this);
                mDocs[i].setIdx(i);
                mDocs[i].setInModel(this.getInModel());
            }
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
        }
        catch (InstantiationException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A document is thin if it has no multiplicity and thus is a single
     * element.
     * 
     * @return true if the multiplicity is one
     */
    public boolean isThin()
    {
        if (multiplicity == 1) return true;
        else
            return false;
    }

    public abstract int inputSize();

    public abstract int outputSize();

    /**
     * Map a position via multiplicity and idx to a pin. Overriding functions
     * must make sure that the pin range of all outputs is a contiguous block.
     * To achieve this they have to have a function implementing, factoring the
     * multiplicity, position and index together.
     * 
     * @param posNo
     * @return the absolute pin number
     */
    public int posToPin(int posNo)
    {
        // Pins are grouped by position, then by index. With multiplicity 4, position 1 of multiple
        // 2 is pin 1*4+2 = 6.
        return posNo * getMultiplicity() + idx;
    }

    /**
     * Convert a pin to the position. Pin positions are always base zero and
     * counted across elements of the array.
     * 
     * @param pinNo
     * @return the position
     */
    public int pinToPos(int pinNo)
    {
        // Inverse of posToPin: with multiplicity 4, pin 6 is position 1 (6/4) and index 2 (6%4).
        return pinNo / getMultiplicity();
    }

    /**
     * Convert a pin to the index. Index is base zero.
     * 
     * @param pinNo
     * @return the index
     */
    public int pinToIdx(int pinNo)
    {
        return pinNo % getMultiplicity();
    }

    public boolean isInput(int n)
    {
        // Only the last position, maxconnect - 1, is an output; every earlier position is an
        // input.
        if (pinToPos(n) < maxconnect - 1) return true;
        else
            return false;
    }

    public boolean isOutput(int n)
    {
        if (pinToPos(n) == maxconnect - 1) return true;
        else
            return false;
    }

    /**
     * Overriden for the multigate case. This method operates on absolute
     * position not on the entire block of (multiples of the) position.
     * 
     * @param n
     * @return true if n is the output position
     */
    public boolean isOutputPos(int n)
    {
        if (n == maxconnect - 1) return true;
        else
            return false;
    }

    /**
     * Invoke cleanup on the entire multi array and all connections between the
     * multiples.
     */
    protected void cleanConnects()
    {
        for (int i = 0; i < mDocs.length; i++)
            mDocs[i].cleanConnect();
    }

    public void reset(boolean b)
    {
        // Each multiple is reset through sReset, which skips the override, so the loop does not
        // recurse into mDocs again.
        if (!isThin())
        {
            for (int i = 0; i < mDocs.length; i++)
                mDocs[i].sReset(b);
        }
        else
        {
            super.reset(b);
        }
    }

    private void sReset(boolean b)
    {
        super.reset(b);
    }

    /**
     * Called externally during load to other and connect types.
     */
    public void addConnectionDirect(ConnectDoc cx)
    {
        /*
         * also, hook up the single connect if the two modes differ from each
         * other (i.e. if you patch anything to an unexpanded multigate.
         */
        if (!isThin() && cx.getMultiplicity() != 1)
        {
            getConMgr().addToMulti(mDocs, cx);
        }
        else
            super.addConnection(cx);
    }

    @Override
    protected void addConnection(ConnectDoc cx)
    {
        if (isThin()) super.addConnection(cx);
        else
            getConMgr().addToMulti(mDocs, cx);
    }

    /**
     * Remove the connection from this document, or from the multiples if this
     * document is not thin, then re-evaluate.
     * 
     * @param cxn
     */
    @Override
    public void deleteConnectDoc(ConnectDoc cxn)
    {
        if (isThin()) super.deleteConnectDoc(cxn);
        else
            getConMgr().removeFromMulti(mDocs, cxn);
        // Double check the state.
        reset(true);
    }

    public int getPowerState()
    {
        if (isThin()) return super.getPowerState();
        else
        {
            // The highest state among the multiples; -1 only if every multiple is unconnected.
            int state = -1;
            for (int i = 0; i < mDocs.length; i++)
                state = Math.max(state, mDocs[i].getState());
            return state;
        }
    }

    public void setInModel(DLModel model)
    {
        // All multiples must join the same model, otherwise their connections and dirty marking
        // would go to different models.
        if (!isThin())
        {
            for (int i = 0; i < mDocs.length; i++)
                mDocs[i].sSetInModel(model);
        }
        else
        {
            super.setInModel(model);
        }
    }

    private void sSetInModel(DLModel model)
    {
        super.setInModel(model);
    }

    protected void cleanConnect()
    {
        // A document outside a model has no connections to remove.
        if (getInModel() != null)
        {
            getInModel().removeAllConnectsTo(this);
            detach();
        }
    }

    /**
     * Get a connectoin for input, implemented as 'local pin at this position'
     */
    @Override
    public ConnectDoc getConnect(int n)
    {
        if (isThin()) return getConMgr().getIdx(n);
        // first compute the index
        int idx = pinToIdx(n);
        int pos = pinToPos(n);
        // if idx is 0 use super to get the connection at this position.
        if (idx == 0) return super.getConnect(pos);
        // forward the request to the appropriate multiple
        return mDocs[idx].getConMgr().getIdx(pos);
    }

    public boolean hasConnect(int i)
    {
        // only test the zeroth element, this ensures that you don't get double
        // counts on the input ports
        if (mDocs[0].getConnect(posToPin(i)) != null) return true;
        else
            return false;
    }

    public int getIdx()
    {
        return idx;
    }

    public void setIdx(int idx)
    {
        this.idx = idx;
    }

    /**
     * Clone this document and detach the copy. The top doc also clones its
     * multiples and makes the copy their top doc.
     */
    @Override
    public DLMultDoc clone()
    {
        DLMultDoc clone = (DLMultDoc) super.clone();
        // @see DLObjDoc#detach
        clone.detach();
        // A non-top multiple is cloned bare; its top doc rebuilds the array.
        if (!isTopDoc()) return clone;

        // The clone becomes the top of its own array, so it does not point back at the original's
        // multiples.
        clone.mDocs = new DLMultDoc[mDocs.length];
        clone.mDocs[0] = clone;
        clone.mDocs[0].setTopDoc(clone);

        // this code is common to single element, data and address bus and top
        // or subobject.
        if (this.isThin()) return clone;

        // only the zeroth element should clone the children.
        if (idx > 0) return clone;

        // clone has full room for the connection array, but we still only have
        // mult-1 entries.
        for (int i = 1; i < multiplicity; i++)
        {
            // Children are cloned one by one and re-pointed at the new top doc.
            clone.mDocs[i] = mDocs[i].clone();
            clone.mDocs[i].setTopDoc(clone);
        }
        return clone;
    }

    public DLMultDoc getTopDoc()
    {
        return topDoc;
    }

    public void setTopDoc(DLMultDoc topDoc)
    {
        this.topDoc = topDoc;
    }

    public boolean isTopDoc()
    {
        return this == this.getTopDoc();
    }

    /**
     * For multiple-selection not everything is selected. Do other stuff only on
     * the selected element -- you can salect and drag the entire object if any
     * one of its elements is selected. Everything that doesn't get dragged
     * shouldn't be double painted when the group is moved. This only applies to
     * subobjects, which have a multiplicity greater than one.
     * 
     * @return true if this is a subobject, which has multiplicity greater than
     *         one but is not the 0th element.
     */
    public boolean isSubObj()
    {
        return multiplicity > 1 && this.idx > 0;
    }

    /**
     * @param cx
     * @return true if this is a source for this connect. For singleton
     *         documents return true if there is a match. For multiplied
     *         document return true if any of the multiples is the source.
     */
    @Override
    public boolean isSourceOf(ConnectDoc cx)
    {
        // Bus gates count as the source if any multiple is the connection source.
        if (isThin()) return cx.getSource().equals(this);
        else
            for (DLObjDoc doc : mDocs)
            {
                if (cx.getSource().equals(doc)) return true;
            }
        return false;
    }

    private void sRePrime()
    {
        super.rePrime();
    }

    @Override
    public void rePrime()
    {
        // Each multiple is primed through sRePrime, which skips the override, so the loop does not
        // recurse.
        if (isThin())
        {
            super.rePrime();
        }
        else
            for (DLMultDoc doc : mDocs)
            {
                doc.sRePrime();
            }
    }

    private void sDePrime()
    {
        super.dePrime();
    }

    @Override
    public void dePrime()
    {
        if (isThin())
        {
            super.dePrime();
        }
        else
            for (DLMultDoc doc : mDocs)
            {
                doc.sDePrime();
            }
    }

    public int getLocalPin(MultiConnectDoc cx)
    {
        // Converts the connection's absolute pin to this gate's local position.
        return pinToPos(getConMgr().myPin(cx));
    }
}
