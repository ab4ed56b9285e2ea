package Host;

import Jewel.Engine.DataAccess.MasterDB;
import Jewel.Engine.Engine;
import Jewel.Engine.Implementation.Entity;
import Jewel.Engine.Interfaces.IEntity;
import Jewel.Engine.SysObjects.ObjectBase;

import Svc.Jewel.AgirException;
import Svc.Jewel.Constants;
import Svc.Jewel.Forms.NewRequisition;
import Svc.Jewel.Objects.Component;
import Svc.Jewel.Objects.Location;
import Svc.Jewel.Objects.Requisition;

import java.sql.ResultSet;
import java.util.UUID;

/**
 * Does the host's part on the stand-in engine: signs in the seeded user, creates a stock location
 * and an operational component there, requisitions the component, delivers the requisition and
 * prints each outcome message.
 */
public class HostExample {
	private static final UUID NAMESPACE = UUID.fromString("5E1F0C7A-2B34-4C1D-9E8F-A0B1C2D3E4F5");
	private static final UUID SEEDED_USER = UUID.fromString("43C84710-3E07-49A1-B6E6-3B030715E294");

	private interface Action {
		void Run() throws AgirException;
	}

	public static void main(String[] args) throws Exception {
		Engine.SignIn(NAMESPACE, SEEDED_USER);

		Location lobjStock = Location.GetInstance(NAMESPACE, (UUID)null);
		lobjStock.setAt(0, "Armazém Central");
		lobjStock.setAt(6, Constants.LocType_Stock);
		Save(lobjStock);

		// A new component is saved as Operational.
		Component lobjComp = Component.GetInstance(NAMESPACE, (UUID)null);
		lobjComp.setAt(0, "Placa de demonstração");
		lobjComp.setAt(9, lobjStock.getKey());
		lobjComp.setAt(10, lobjStock.getKey());
		Save(lobjComp);

		System.out.println(Outcome(() -> NewRequisition.CreateRequisition(NAMESPACE, new Object[] {lobjComp.getKey()})));

		IEntity lrefRequisitions = Entity.GetInstance(Engine.FindEntity(NAMESPACE, Constants.GUID_Requisition));
		MasterDB ldb = new MasterDB();
		ResultSet lrs = lrefRequisitions.SelectByMembers(ldb, new int[] {2}, new Object[] {lobjComp.getKey()}, new int[0]);
		lrs.next();
		Requisition lobjReq = (Requisition)Engine.GetWorkInstance(lrefRequisitions.getKey(), lrs);
		ldb.Disconnect();

		System.out.println(Outcome(() -> lobjReq.Deliver(lobjReq.getData())));
	}

	/**
	 * Saves a record as the host does: validate its data, then write it.
	 */
	private static void Save(ObjectBase pobjRecord) throws Exception {
		pobjRecord.Validate(pobjRecord.getData());
		MasterDB ldb = new MasterDB();
		pobjRecord.SaveToDb(ldb);
		ldb.Disconnect();
	}

	/**
	 * The plug-in reports the outcome of an action, success included, as an AgirException.
	 */
	private static String Outcome(Action prefAction) {
		try {
			prefAction.Run();
			return "";
		} catch (AgirException e) {
			return e.getMessage();
		}
	}
}
