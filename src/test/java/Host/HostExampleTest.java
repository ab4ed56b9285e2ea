/*
 * Runs the host example twice on one fresh database and checks the printed outcomes and that each
 * run's requisition ends closed.
 */
package Host;

import Svc.Jewel.HostFixture;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HostExampleTest extends HostFixture {
	@Test
	void requisitionsThenDeliversTwice() throws Exception {
		ByteArrayOutputStream lstream = new ByteArrayOutputStream();
		PrintStream lout = System.out;
		System.setOut(new PrintStream(lstream, true, "UTF-8"));
		try {
			HostExample.main(new String[0]);
			// The second run saves its own location and component, so its requisition is separate
			// and two closed requisitions are expected.
			HostExample.main(new String[0]);
		} finally {
			System.setOut(lout);
		}
		assertEquals(String.format("Peça requisitada com sucesso.%nRequisição entregue.%n").repeat(2), lstream.toString("UTF-8"));
		assertEquals(2L, Query("SELECT COUNT(*) FROM [tblRequisition] WHERE [State] = ?", Svc.Jewel.Constants.GenState_Closed));
	}
}
