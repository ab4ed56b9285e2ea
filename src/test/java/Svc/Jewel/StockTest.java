/*
 * Tests how components move between a stock location and a client site, what technicians hold,
 * requisitions, state rules, worksheets and operations, and equipment that builds its own
 * components. Before each test Places creates one location typed LocType_Stock and one with a
 * random type, so the second fails every stock check. Actions run through form or object methods
 * that return a message. Each test then reloads the component or counts tblTransaction rows of one
 * type to show what moved.
 */
package Svc.Jewel;

import Jewel.Engine.DataAccess.MasterDB;
import Jewel.Engine.SysObjects.ObjectBase;

import Svc.Jewel.Forms.ClientDelivery;
import Svc.Jewel.Forms.ClientReturn;
import Svc.Jewel.Forms.DumpComponent;
import Svc.Jewel.Forms.NewRequisition;
import Svc.Jewel.Objects.Component;
import Svc.Jewel.Objects.EquipType;
import Svc.Jewel.Objects.Equipment;
import Svc.Jewel.Objects.Location;
import Svc.Jewel.Objects.Operation;
import Svc.Jewel.Objects.Requisition;
import Svc.Jewel.Objects.Worksheet;

import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static Svc.Jewel.Constants.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Stock, workshop and equipment jobs.
 */
class StockTest extends HostFixture {
	/**
	 * Both are recreated before each test by Places.
	 */
	private Location mobjStock;
	private Location mobjSite;

	@BeforeEach
	void Places() throws Exception {
		mobjStock = Create(GUID_Location, 0, "Armazém", 6, LocType_Stock);
		// A random type UUID cannot equal LocType_Stock, which makes this location a non-stock
		// site.
		mobjSite = Create(GUID_Location, 0, "Praça do Comércio", 6, UUID.randomUUID());
	}

	private static Component NewComponent(Object... parrPairs) throws Exception {
		return Create(GUID_Component, parrPairs);
	}

	private static long Transactions(UUID pidType, ObjectBase pobjComp) throws Exception {
		// Counts one transaction type for one component; the cast expects the COUNT(*) value to
		// come back as Long.
		return (Long)Query("SELECT COUNT(*) FROM [tblTransaction] WHERE [Type] = ? AND [Component] = ?", pidType, pobjComp.getKey());
	}

	@Test
	void clientDeliveryTakesTheComponentForDiagnosis() throws Exception {
		// The component starts installed (index 3), held by the admin (index 8) and placed at the
		// site (index 10).
		Component lobjComp = NewComponent(0, "C1", 3, UUID.randomUUID(), 8, ADMIN, 10, mobjSite.getKey());
		UUID lidMalf = Create(GUID_MalfSubtype, 0, "Visor partido").getKey();

		assertEquals("Peça recebida com sucesso.", Outcome(() -> ClientDelivery.DoClientDelivery(NS, new Object[] {mobjStock.getKey(), lobjComp.getKey(), lidMalf})));
		Component lobjLeft = Reload(lobjComp);
		// Delivery moves it to the stock, clears installation and holder, sets ForDiagnosis and
		// stores the malfunction at index 12.
		assertArrayEquals(new Object[] {mobjStock.getKey(), null, null, CompState_ForDiagnosis, lidMalf},
				new Object[] {lobjLeft.getAt(10), lobjLeft.getAt(3), lobjLeft.getAt(8), lobjLeft.getAt(11), lobjLeft.getAt(12)});
		assertEquals(1L, Transactions(TranType_LeftByClient, lobjLeft));
	}

	@Test
	void clientDeliveryAndReturnRefusals() throws Exception {
		Component lobjComp = NewComponent(0, "C1", 10, mobjSite.getKey());

		// These are refused in turn for a missing location, a non-stock location and a missing
		// component. The return is refused first because the component is elsewhere, then because
		// it is not marked for the client.
		assertEquals("Deve indicar a localização onde vai ser recebida a peça.", Outcome(() -> ClientDelivery.DoClientDelivery(NS, new Object[] {null, lobjComp.getKey(), null})));
		assertEquals("Essa localização não é um stock.", Outcome(() -> ClientDelivery.DoClientDelivery(NS, new Object[] {mobjSite.getKey(), lobjComp.getKey(), null})));
		assertEquals("Deve indicar a peça a receber.", Outcome(() -> ClientDelivery.DoClientDelivery(NS, new Object[] {mobjStock.getKey(), null, null})));
		assertEquals("Essa peça não se encontra nessa localização.", Outcome(() -> ClientReturn.DoClientReturn(NS, new Object[] {mobjStock.getKey(), lobjComp.getKey()})));
		Save(lobjComp, 10, mobjStock.getKey());
		assertEquals("Essa peça não está marcada para devolução ao cliente.", Outcome(() -> ClientReturn.DoClientReturn(NS, new Object[] {mobjStock.getKey(), lobjComp.getKey()})));
		// No refusal wrote a transaction.
		assertEquals(0L, Query("SELECT COUNT(*) FROM [tblTransaction]"));
	}

	@Test
	void clientReturnGivesTheComponentBack() throws Exception {
		UUID lidMachine = UUID.randomUUID();
		Component lobjComp = NewComponent(0, "C1", 2, lidMachine, 9, mobjSite.getKey(), 10, mobjStock.getKey(), 12, UUID.randomUUID());
		// Saved straight, as a quality control would leave it.
		lobjComp.setAt(11, CompState_ForClient);
		// The MasterDB is opened for this one save and disconnected afterwards.
		MasterDB ldb = new MasterDB();
		lobjComp.SaveToDb(ldb);
		ldb.Disconnect();

		assertEquals("Peça devolvida com sucesso.", Outcome(() -> ClientReturn.DoClientReturn(NS, new Object[] {mobjStock.getKey(), lobjComp.getKey()})));
		Component lobjBack = Reload(lobjComp);
		// The return sends the component to the location at index 9 with the machine kept, sets
		// Operational and clears index 12.
		assertArrayEquals(new Object[] {mobjSite.getKey(), lidMachine, CompState_Operational, null},
				new Object[] {lobjBack.getAt(10), lobjBack.getAt(3), lobjBack.getAt(11), lobjBack.getAt(12)});
		assertEquals(1L, Transactions(TranType_GivenToClient, lobjBack));
	}

	@Test
	void dumpAllDepositsWhatTheTechnicianHolds() throws Exception {
		// C1 lists the stock at index 9 and is returned with ReturnToStock, while C2 lists the
		// site and is moved with Transfer. C3 is held by another technician and is left alone.
		Component lobjOwn = NewComponent(0, "C1", 8, ADMIN, 9, mobjStock.getKey());
		Component lobjOther = NewComponent(0, "C2", 8, ADMIN, 9, mobjSite.getKey());
		Component lobjNotMine = NewComponent(0, "C3", 8, NewUser("Outro Técnico"), 10, mobjSite.getKey());

		assertEquals("Peças entregues com sucesso.", Outcome(() -> DumpComponent.DumpAll(NS, new Object[] {mobjStock.getKey(), null})));
		assertEquals(1L, Transactions(TranType_ReturnToStock, lobjOwn));
		assertEquals(1L, Transactions(TranType_Transfer, lobjOther));
		assertEquals(mobjStock.getKey(), Reload(lobjOther).getAt(10));
		assertNull(Reload(lobjOwn).getAt(8));
		assertEquals(mobjSite.getKey(), Reload(lobjNotMine).getAt(10));
		// The second call finds nothing held, which shows the first call cleared the admin's
		// holdings.
		assertEquals("Não existem peças na sua posse.", Outcome(() -> DumpComponent.DumpAll(NS, new Object[] {mobjStock.getKey(), null})));
	}

	@Test
	void dumpAllOfOneComponent() throws Exception {
		// With a component key, DumpAll moves only that component; C2 stays with the admin.
		Component lobjOne = NewComponent(0, "C1", 8, ADMIN);
		Component lobjKept = NewComponent(0, "C2", 8, ADMIN);
		Component lobjNotMine = NewComponent(0, "C3");

		assertEquals("Essa peça não se encontra na sua posse.", Outcome(() -> DumpComponent.DumpAll(NS, new Object[] {mobjStock.getKey(), lobjNotMine.getKey()})));
		assertEquals("Essa localização não é um stock.", Outcome(() -> DumpComponent.DumpAll(NS, new Object[] {mobjSite.getKey(), lobjOne.getKey()})));
		assertEquals("Peça entregue com sucesso.", Outcome(() -> DumpComponent.DumpAll(NS, new Object[] {mobjStock.getKey(), lobjOne.getKey()})));
		assertEquals(ADMIN, Reload(lobjKept).getAt(8));
		assertEquals(mobjStock.getKey(), Reload(lobjOne).getAt(10));
	}

	@Test
	void requisitionRefusalsAndDelivery() throws Exception {
		// Expected message and component alternate, so the loop steps by two and pairs index i
		// with i + 1.
		Object[] larrRefused = {
				"Essa peça encontra-se requisitada.", NewComponent(8, ADMIN),
				"Essa peça encontra-se instalada. Só pode ser levantada no campo.", NewComponent(3, UUID.randomUUID()),
				"Essa peça não está operacional.", NewComponent(11, CompState_ForClient)};
		for (int i = 0; i < larrRefused.length; i += 2) {
			// Copied to a local so the lambda captures an effectively final value.
			UUID lidComp = ((Component)larrRefused[i + 1]).getKey();
			assertEquals(larrRefused[i], Outcome(() -> NewRequisition.CreateRequisition(NS, new Object[] {lidComp})));
		}
		assertEquals("Deve indicar a peça a requisitar.", Outcome(() -> NewRequisition.CreateRequisition(NS, new Object[] {null})));

		// ToReplace is accepted here, although ForClient is refused above as not operational.
		Component lobjComp = NewComponent(0, "C1", 10, mobjStock.getKey(), 11, CompState_ToReplace);
		assertEquals("Peça requisitada com sucesso.", Outcome(() -> NewRequisition.CreateRequisition(NS, new Object[] {lobjComp.getKey()})));
		assertEquals(CompState_Requested, Reload(lobjComp).getAt(11));
		// After one requisition the state becomes Requested, and a second requisition for the same
		// component is refused.
		assertEquals("Já existe uma requisição para essa peça.", Outcome(() -> NewRequisition.CreateRequisition(NS, new Object[] {lobjComp.getKey()})));

		UUID lidReq = (UUID)Query("SELECT [PK] FROM [tblRequisition] WHERE [Component] = ?", lobjComp.getKey());
		Requisition lobjReq = Requisition.GetInstance(NS, lidReq);
		// The requisition records the stock location at index 5.
		assertEquals(mobjStock.getKey(), lobjReq.getAt(5));
		assertEquals("Requisição entregue.", Outcome(() -> lobjReq.Deliver(lobjReq.getData())));
		assertEquals("Esta requisição já foi entregue.", Outcome(() -> lobjReq.Deliver(lobjReq.getData())));
		Component lobjHeld = Reload(lobjComp);
		// Delivery hands the component to the admin, clears its location, sets Operational and
		// writes one WithdrawFromStock transaction; a second delivery is refused.
		assertArrayEquals(new Object[] {ADMIN, null, CompState_Operational}, new Object[] {lobjHeld.getAt(8), lobjHeld.getAt(10), lobjHeld.getAt(11)});
		assertEquals(1L, Transactions(TranType_WithdrawFromStock, lobjHeld));
	}

	@Test
	void componentStateTransitions() throws Exception {
		Component lobjComp = NewComponent(0, "C1");
		// A new component defaults to Operational, and changing its state outside diagnosis or
		// quality control is refused.
		assertEquals(CompState_Operational, lobjComp.getAt(11));
		assertEquals("Não pode alterar o estado da peça, a não ser durante o diagnóstico ou controlo de qualidade.", Refusal(lobjComp, 11, CompState_ForDiagnosis));

		Component lobjDiag = NewComponent(11, CompState_ForDiagnosis);
		assertEquals("Só pode alterar o estado para 'Reparação Interna' ou 'Enviar ao Fornecedor'.", Refusal(lobjDiag, 11, CompState_Operational));
		assertEquals("Não pode limpar o estado da peça.", Refusal(lobjDiag, 11, null));
		Save(lobjDiag, 11, CompState_InternalRepairs);
		assertEquals("Só pode alterar o estado para 'Reparada' ou 'Enviar ao Fornecedor'.", Refusal(lobjDiag, 11, CompState_QControl));
		// Saving Repaired stores ToReplace and writes one LabRepairs transaction.
		Save(lobjDiag, 11, CompState_Repaired);
		assertEquals(CompState_ToReplace, Reload(lobjDiag).getAt(11));
		assertEquals(1L, Transactions(TranType_LabRepairs, lobjDiag));

		Component lobjQC = NewComponent(11, CompState_QControl);
		assertEquals("Só pode alterar o estado para 'Operacional', 'A Repôr', 'A Repôr pelo Cliente' ou 'Para Diagnóstico'.", Refusal(lobjQC, 11, CompState_UnderRepairs));
		// From QControl, ForClient is accepted and kept as given.
		Save(lobjQC, 11, CompState_ForClient);
		assertEquals(CompState_ForClient, Reload(lobjQC).getAt(11));
	}

	@Test
	void worksheetsOfAComponent() throws Exception {
		Component lobjComp = NewComponent(0, "C1", 11, CompState_ForDiagnosis);
		// Each pair is a component state and the worksheet type it should produce; each pass
		// checks for exactly one open worksheet of that type for the admin.
		UUID[][] larrTypes = {{CompState_ForDiagnosis, WSType_Diag}, {CompState_InternalRepairs, WSType_Repairs}};
		for (UUID[] larrType : larrTypes) {
			Save(lobjComp, 11, larrType[0]);
			assertEquals("Folha de obra criada com sucesso.", Outcome(() -> lobjComp.CreateWorksheet(lobjComp.getData())));
			assertEquals(1L, Query("SELECT COUNT(*) FROM [tblWorksheet] WHERE [Owner] = ? AND [Type] = ? AND [State] = ? AND [User] = ?",
					lobjComp.getKey(), larrType[1], GenState_Open, ADMIN));
		}
		Component lobjQC = NewComponent(11, CompState_QControl);
		assertEquals("Folha de obra criada com sucesso.", Outcome(() -> lobjQC.CreateWorksheet(lobjQC.getData())));
		assertEquals(WSType_QC, Query("SELECT [Type] FROM [tblWorksheet] WHERE [Owner] = ?", lobjQC.getKey()));

		Component lobjOperational = NewComponent(0, "C2");
		assertEquals("As folhas de obra só podem ser criadas para componentes em diagnóstico, reparação interna ou controlo de qualidade.",
				Outcome(() -> lobjOperational.CreateWorksheet(lobjOperational.getData())));
		// Changing index 0 without saving gets the save-first message rather than the state
		// message, so the unsaved-changes check runs before the state check.
		Object[] larrEdited = lobjOperational.getData();
		larrEdited[0] = "C3";
		assertEquals("Deve gravar o componente antes de criar a folha de obra.", Outcome(() -> lobjOperational.CreateWorksheet(larrEdited)));
		Component lobjNew = Component.GetInstance(NS, (UUID)null);
		assertEquals("Deve gravar o componente antes de criar a folha de obra.", Outcome(() -> lobjNew.CreateWorksheet(lobjNew.getData())));
	}

	@Test
	void operationsAndClosingOfAWorksheet() throws Exception {
		Component lobjComp = NewComponent(11, CompState_ForDiagnosis);
		Outcome(() -> lobjComp.CreateWorksheet(lobjComp.getData()));
		// The query needs no filter because only one worksheet exists.
		Worksheet lobjSheet = Worksheet.GetInstance(NS, (UUID)Query("SELECT [PK] FROM [tblWorksheet]"));

		Operation lobjOp = Create(GUID_Operation, 0, lobjSheet.getKey(), 4, "Limpeza");
		// The new operation takes the admin at index 1 and gets a value at index 2.
		assertEquals(ADMIN, lobjOp.getAt(1));
		assertNotNull(lobjOp.getAt(2));

		assertEquals("Folha de obra fechada com sucesso.", Outcome(() -> lobjSheet.CloseWorksheet(lobjSheet.getData())));
		NewSession();
		Worksheet lobjClosed = Worksheet.GetInstance(NS, lobjSheet.getKey());
		// Closing sets Closed and fills index 4; closing again, or saving a new operation on the
		// sheet, is refused.
		assertEquals(GenState_Closed, lobjClosed.getAt(3));
		assertNotNull(lobjClosed.getAt(4));
		assertEquals("Esta folha de obra já está fechada.", Outcome(() -> lobjClosed.CloseWorksheet(lobjClosed.getData())));
		assertEquals("Não pode gravar esta operação. A folha de obra já está fechada.",
				Refusal(Operation.GetInstance(NS, (UUID)null), 0, lobjSheet.getKey(), 4, "Tarde demais"));
	}

	@Test
	void equipmentTakesItsOwningLocationAndBuildsItsComponents() throws Exception {
		EquipType lobjType = Create(GUID_EquipType, 0, "Coluna");
		EquipType lobjOtherType = Create(GUID_EquipType, 0, "Mural");
		UUID lidModelA = Create(GUID_CompModel, 0, "Placa").getKey();
		UUID lidModelB = Create(GUID_CompModel, 0, "Impressora").getKey();
		// The first type has three compatibility rows over two models, with the second model
		// listed twice, and the other type gets one row; two components are expected.
		Create(GUID_Compatibility, 0, lobjType.getKey(), 1, lidModelA, 2, true);
		Create(GUID_Compatibility, 0, lobjType.getKey(), 1, lidModelB, 2, true);
		Create(GUID_Compatibility, 0, lobjType.getKey(), 1, lidModelB, 2, false);
		Create(GUID_Compatibility, 0, lobjOtherType.getKey(), 1, lidModelA, 2, true);
		// The June row is found by the leading "06" of its name.
		UUID lidJune = (UUID)Query("SELECT [PK] FROM [tblMonth] WHERE [Name] LIKE '06%'");

		Equipment lobjNew = Equipment.GetInstance(NS, (UUID)null);
		assertEquals("Deve gravar a definição do equipamento antes de criar as peças.", Outcome(() -> lobjNew.BuildDefault(lobjNew.getData())));
		Equipment lobjEquip = Save(lobjNew, 0, "P-100", 1, lobjType.getKey(), 2, lidJune, 3, 2027, 10, mobjSite.getKey());
		NewSession();
		Equipment lobjSaved = Equipment.GetInstance(NS, lobjEquip.getKey());
		// The owning location at index 11 is filled from the site given at index 10 once the
		// equipment is saved and reloaded.
		assertEquals(mobjSite.getKey(), lobjSaved.getAt(11));

		assertEquals("Componentes criados com sucesso.", Outcome(() -> lobjSaved.BuildDefault(lobjSaved.getData())));
		assertEquals(2L, Query("SELECT COUNT(*) FROM [tblComponent] WHERE [Original Equipment] = ?", lobjSaved.getKey()));
		Component lobjSecond = Component.GetInstance(NS, (UUID)Query("SELECT [PK] FROM [tblComponent] WHERE [Serial Number] = 'tmp - P-100 - 2'"));
		// The second generated component has the second model and copies the equipment's month and
		// year.
		assertArrayEquals(new Object[] {lidModelB, lidJune, 2027, CompState_Operational},
				new Object[] {lobjSecond.getAt(1), lobjSecond.getAt(4), lobjSecond.getAt(5), lobjSecond.getAt(11)});
		// A second build is refused, and a type with no compatibility rows is refused too.
		assertEquals("Esta máquina já tem componentes criados.", Outcome(() -> lobjSaved.BuildDefault(lobjSaved.getData())));

		Equipment lobjBare = Create(GUID_Equipment, 0, "P-200", 1, Create(GUID_EquipType, 0, "Vazio").getKey(), 10, mobjSite.getKey());
		assertEquals("Não foram definidos componentes para criar automaticamente.", Outcome(() -> lobjBare.BuildDefault(lobjBare.getData())));
	}

	@Test
	void equipmentTypeLabel() throws Exception {
		UUID lidModel = Create(GUID_EquipModel, 0, "Strada").getKey();
		EquipType lobjType = Create(GUID_EquipType, 0, "Coluna", 1, lidModel);
		// The label joins model and type name; with only one of them, it is that one alone.
		assertEquals("Strada Coluna", lobjType.getLabel());
		UUID[] larrTypes = {lobjType.getKey(), Create(GUID_EquipType, 1, lidModel).getKey(), Create(GUID_EquipType, 0, "Coluna").getKey()};
		// A new session makes the labels come from stored rows rather than the cached objects.
		NewSession();
		assertEquals("Strada Coluna", EquipType(larrTypes[0]).getLabel());
		assertEquals("Strada", EquipType(larrTypes[1]).getLabel());
		assertEquals("Coluna", EquipType(larrTypes[2]).getLabel());
	}

	private static EquipType EquipType(UUID pidKey) throws Exception {
		// Loads the object by key through the engine's entity lookup.
		return (EquipType)Jewel.Engine.Engine.GetWorkInstance(Jewel.Engine.Engine.FindEntity(NS, GUID_EquipType), pidKey);
	}
}
