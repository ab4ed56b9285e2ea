package Svc.Jewel;

import Jewel.Engine.DataAccess.MasterDB;
import Jewel.Engine.DataAccess.SQLServer;
import Jewel.Engine.Engine;
import Jewel.Engine.SysObjects.JewelEngineException;
import Jewel.Engine.SysObjects.ObjectBase;

import Svc.Jewel.Objects.Component;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeEach;

import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Each test runs on a new in-memory database, signed in as the seeded user, and does what the host
 * does: saves records through Validate then SaveToDb, and shows the message of the AgirException
 * that ends an action.
 */
public abstract class HostFixture {
	protected static final UUID NS = UUID.fromString("5E1F0C7A-2B34-4C1D-9E8F-A0B1C2D3E4F5");
	protected static final UUID ADMIN = UUID.fromString("43C84710-3E07-49A1-B6E6-3B030715E294");
	protected static final UUID DEFAULT_DEVICE = UUID.fromString("72CA8F77-6DD4-407B-A02F-46124020BCB9");

	protected interface Action {
		void Run() throws Exception;
	}

	@BeforeEach
	void OpenDatabase() {
		System.setProperty(SQLServer.URL_SETTING, "jdbc:h2:mem:" + UUID.randomUUID() + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
		Engine.SignIn(NS, ADMIN);
	}

	/**
	 * A new session for the same user, so records are read again from the database.
	 */
	protected static void NewSession() {
		Engine.SignIn(NS, Engine.getCurrentUser());
	}

	/**
	 * The component as a new session reads it from the database.
	 */
	protected static Component Reload(ObjectBase pobjComp) throws Exception {
		NewSession();
		return Component.GetInstance(NS, pobjComp.getKey());
	}

	/**
	 * The distinct results of the action, run forty times on eight threads at once.
	 */
	protected static Set<Object> Together(Callable<Object> prefAction) throws Exception {
		ExecutorService lpool = Executors.newFixedThreadPool(8);
		Set<Object> larrResults = new HashSet<Object>();
		for (Future<Object> lrefResult : lpool.invokeAll(Collections.nCopies(40, prefAction)))
			larrResults.add(lrefResult.get());
		lpool.shutdown();
		return larrResults;
	}

	/**
	 * A new record of the entity, saved with the given members as pairs of index and value.
	 */
	@SuppressWarnings("unchecked")
	protected static <T extends ObjectBase> T Create(UUID pidEntity, Object... parrPairs) throws Exception {
		return (T)Save(Engine.GetWorkInstance(Engine.FindEntity(NS, pidEntity), (UUID)null), parrPairs);
	}

	protected static <T extends ObjectBase> T Save(T pobjRecord, Object... parrPairs) throws Exception {
		Object[] larrData = pobjRecord.getData();
		for (int i = 0; i < parrPairs.length; i += 2)
			larrData[(Integer)parrPairs[i]] = parrPairs[i + 1];
		pobjRecord.Validate(larrData);
		MasterDB ldb = new MasterDB();
		pobjRecord.SaveToDb(ldb);
		ldb.Disconnect();
		return pobjRecord;
	}

	/**
	 * The message with which the record's validation refuses the members given.
	 */
	protected static String Refusal(ObjectBase pobjRecord, Object... parrPairs) {
		return assertThrows(JewelEngineException.class, () -> Save(pobjRecord, parrPairs)).getMessage();
	}

	/**
	 * The message of the AgirException that ends the action.
	 */
	protected static String Outcome(Action prefAction) {
		return assertThrows(AgirException.class, prefAction::Run).getMessage();
	}

	protected static UUID NewUser(String pstrFullName) throws Exception {
		UUID lidUser = UUID.randomUUID();
		Query("INSERT INTO [tblUsers] VALUES (?, ?, ?)", lidUser, pstrFullName, pstrFullName.toLowerCase());
		return lidUser;
	}

	/**
	 * Runs SQL with parameters; for a query, gives the first column of its first row.
	 */
	protected static Object Query(String pstrSQL, Object... parrParams) throws Exception {
		MasterDB ldb = new MasterDB();
		try {
			PreparedStatement lstmt = ldb.getConnection().prepareStatement(pstrSQL);
			for (int i = 0; i < parrParams.length; i++)
				lstmt.setObject(i + 1, parrParams[i]);
			if (!lstmt.execute())
				return null;
			ResultSet lrs = lstmt.getResultSet();
			return lrs.next() ? lrs.getObject(1) : null;
		} finally {
			ldb.Disconnect();
		}
	}
}
