package garvivo;

import static org.junit.Assert.*;

import garvivo.view.DLObject;

import org.junit.Test;

/** Job 28: a switch, through an AND gate, lights a bulb. */
public class LiveTest extends GuiTest {

	@Test
	public void switchesLightBulbThroughAnd() throws Exception {
		DLObject s0 = place( "Add Switch", 100, 100 ) ;
		DLObject s1 = place( "Add Switch", 100, 200 ) ;
		DLObject and = place( "Add And", 250, 150 ) ;
		DLObject bulb = place( "Add Bulb", 400, 150 ) ;
		connect( s0, 0, and, 0 ) ;
		connect( s1, 0, and, 1 ) ;
		connect( and, 2, bulb, 0 ) ;
		assertEquals( 3, model().connectDocs.size() ) ;
		edt( () -> { s0.getDoc().setState( 1 ) ; s1.getDoc().setState( 1 ) ; } ) ;
		assertEquals( 1, bulb.getDoc().getState() ) ;
		edt( () -> s1.getDoc().setState( 0 ) ) ;
		assertEquals( 0, bulb.getDoc().getState() ) ;
	}
}
