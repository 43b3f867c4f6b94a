/*
 * Models a 32-bit ALU with MIPS-style operation codes. evalBundle reads the A, B and 4-bit
 * operation bundles and passes them to ALU. ALU returns the 32-bit result and, along the way,
 * writes the Zero and Overflow state pins; evalBundle then puts the result on the output bundle.
 * Each known operation sets both flags, while an unknown code returns 0 and leaves the flags as
 * they were.
 */
package plugins.mips;

import garvivo.document.DLPlugIn;

public class MipsStyleALU extends  DLPlugIn {
	
	private static final long serialVersionUID = 1L;

	private final static int BITWIDTH = 32;
	/**
	 * Inputs A, B and operation come first, followed by the outputs result, zero and overflow, in
	 * the order of the in and out maps set in the constructor.
	 */
	private final static int APIN = 0, BPIN=1, OPERATION = 2, ZERO=4, RESULT=3, OVERFLOW=5;
	
	/**
	 * NOR is selected by 12, binary 1100.
	 */
	private final static int AND=0, OR=1, ADD=2, SUBTRACT=6, SLT=7,
							NOR=12;

	
	public final static PluginInfo info = new PluginInfo(new String[] {
	"Mips style ALU: 000 - and, 001 - or, 010 add, 110 sub, 111 slt"	});
	
		
	public MipsStyleALU() {
		setInputSize(BITWIDTH + BITWIDTH +4);
		setOutputSize(BITWIDTH + 2);
		setInMap(new int[] {BITWIDTH, BITWIDTH, 4});
		setOutMap(new int[] {BITWIDTH , 1, 1});
		setLabels(new String[] {"A0-A31","B0-B31","Op", "C0-31", "Zero","Over"});
		
	}
	
	public long ALU(int operation, int a, int b) {
		switch(operation)
		{
		case AND:
		{
			int results = a & b;
			if(results == 0) putStatePos(ZERO,1); 
			else putStatePos(ZERO,0);
			putStatePos(OVERFLOW,0);
			return results; 
		}
		case OR:
		{
			int results = a | b;
			if(results == 0) 
				putStatePos(ZERO,1); 
			else 
				putStatePos(ZERO,0);
			putStatePos(OVERFLOW,0);
			return results;						
		}
		case ADD:
		{
			int results = a+b;
			if(results == 0) 
				putStatePos(ZERO,1); 
			else 
				putStatePos(ZERO,0);
			
			// Addition can only overflow when both operands have the same sign and the wrapped sum
			// has the other sign; for example 0x7fffffff + 1 wraps to 0x80000000, which is
			// negative, so Overflow is 1.
			if ( (a>0 && b>0 && results <=0) || (a<0 && b<0 && results >=0) )
				putStatePos(OVERFLOW,1);
			else
				putStatePos(OVERFLOW,0);
			
			return results;			
		}
		case SUBTRACT:
		{
			int results = a-b;
			if(results == 0) 
				putStatePos(ZERO,1); 
			else 
				putStatePos(ZERO,0);
			
		// Subtraction can only overflow when the operands' signs differ; for example 0 -
		// 0x80000000 wraps back to 0x80000000, which is not positive, so Overflow is 1.
		if ( (a>=0 && b<0 && results <=0) || (a<0 && b>0 && results >=0) )
			putStatePos(OVERFLOW,1);
		else
			putStatePos(OVERFLOW,0);
			
			return results;			
		}
		case SLT:
		{
			if(a<b)
			{
				putStatePos(ZERO,0);
				putStatePos(OVERFLOW,0);
				return 1;
			}
			else
			{
				putStatePos(ZERO,1);
				putStatePos(OVERFLOW,0);
				return 0;
			}
		}
		case NOR:
				{
					// Exclusive-or with all ones inverts every bit of a | b, so a = b = 0 gives -1
					// and Zero is 0.
					int results = 0xffffffff^(a | b);
					if(results == 0) 
						putStatePos(ZERO,1); 
					else 
						putStatePos(ZERO,0);
					
					putStatePos(OVERFLOW,0);
					
					return results;						
				}
		}
		return 0;
	}
	
	
	
	
		
	public void evalState(int source, int val) {
	}
	
	public void evalBundle(int pos, long val) {
		int results = (int) ALU((int) getBundle(OPERATION),(int) getBundle(APIN), (int) getBundle(BPIN));
		putBundle(RESULT,results);
	}
}
