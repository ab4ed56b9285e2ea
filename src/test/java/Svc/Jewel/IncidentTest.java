/*
 * Tests the incident report on a service request, checking its defaults and running number, the
 * validation rules on machine, components, malfunction and action, and what Confirm does to the
 * components for each action. Every test starts from a machine at a client's site with installed,
 * held and loose components of two types, each type with its own malfunction. Incidents are saved
 * through OnRequest, so each one belongs to the same request and machine unless a case overrides
 * them. The last test runs the locally detected malfunction form, which opens and closes a request
 * together with its incident.
 */
package Svc.Jewel;

import Svc.Jewel.Forms.NewAutoMalfunction;
import Svc.Jewel.Objects.Component;
import Svc.Jewel.Objects.Equipment;
import Svc.Jewel.Objects.Incident;
import Svc.Jewel.Objects.Request;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static Svc.Jewel.Constants.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Incidents on a service request: their rules, their confirmation and the locally detected
 * malfunction form.
 */
class IncidentTest extends HostFixture {
	/**
	 * The current year as text, matching the year field of incident numbers.
	 */
	private static final String YEAR = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));

	private UUID mlidSite, mlidMalf, mlidOtherMalf;
	private Request mobjRequest;
	private Equipment mobjEquip, mobjElsewhere;
	// Broken: installed in the machine. Spare, OtherSpare, OwnSpare: held by the technician, the
	// second of another type, the third of the machine's own record. Loose: held by nobody.
	private Component mobjBroken, mobjSpare, mobjOtherSpare, mobjOwnSpare, mobjLoose;

	/**
	 * Runs before each test on a fresh database, so the first incident number of every test ends
	 * in 000001.
	 */
	@BeforeEach
	void Machine() throws Exception {
		UUID lidClient = Create(GUID_Client, 0, "Câmara").getKey();
		mlidSite = Create(GUID_Location, 0, "Avenida", 1, lidClient).getKey();
		UUID lidElsewhere = Create(GUID_Location, 0, "Rossio", 1, lidClient).getKey();
		UUID lidTypeA = Create(GUID_Component_Type, 0, "Impressora").getKey();
		UUID lidTypeB = Create(GUID_Component_Type, 0, "Moedeiro").getKey();
		UUID lidModelA = Create(GUID_CompModel, 0, "IMP-1", 1, lidTypeA).getKey();
		UUID lidModelB = Create(GUID_CompModel, 0, "MOE-1", 1, lidTypeB).getKey();
		// Each malfunction type is tied to one component type in member 3, and each subtype to its
		// type in member 1, which lets validation compare a malfunction with the broken
		// component's type.
		mlidMalf = Create(GUID_MalfSubtype, 0, "Papel encravado", 1, Create(GUID_MalfType, 0, "Papel", 3, lidTypeA).getKey()).getKey();
		mlidOtherMalf = Create(GUID_MalfSubtype, 0, "Moeda presa", 1, Create(GUID_MalfType, 0, "Moedas", 3, lidTypeB).getKey()).getKey();
		// The request stands at mlidSite, the location the incident is expected to take as its
		// member 14.
		mobjRequest = Create(GUID_Request, 2, mlidSite);
		mobjEquip = Create(GUID_Equipment, 0, "P-1", 10, mlidSite);
		// A machine at the client's other site, for the rule that the machine must be at the
		// request's location.
		mobjElsewhere = Create(GUID_Equipment, 0, "P-2", 10, lidElsewhere);
		// Members 2 and 3 both name the machine.
		mobjBroken = Create(GUID_Component, 0, "IMP-A", 1, lidModelA, 2, mobjEquip.getKey(), 3, mobjEquip.getKey());
		// Member 8 holds the signed-in user and member 11 starts as ToReplace.
		mobjSpare = Create(GUID_Component, 0, "IMP-B", 1, lidModelA, 8, ADMIN, 11, CompState_ToReplace);
		mobjOtherSpare = Create(GUID_Component, 0, "MOE-B", 1, lidModelB, 8, ADMIN);
		// Member 2 names the machine while member 8 names the technician, so it is held by the
		// technician yet belongs to the machine's record.
		mobjOwnSpare = Create(GUID_Component, 0, "IMP-C", 1, lidModelA, 2, mobjEquip.getKey(), 8, ADMIN);
		mobjLoose = Create(GUID_Component, 0, "IMP-D", 1, lidModelA);
	}

	/**
	 * Incident members on the request and its machine, then the pairs given.
	 */
	private Object[] OnRequest(Object... parrPairs) {
		// Request and machine come first and the caller's pairs after, and Save applies pairs in
		// order, so a case may override either one, as in setting member 2 to null.
		Object[] larrPairs = new Object[parrPairs.length + 4];
		System.arraycopy(new Object[] {11, mobjRequest.getKey(), 2, mobjEquip.getKey()}, 0, larrPairs, 0, 4);
		System.arraycopy(parrPairs, 0, larrPairs, 4, parrPairs.length);
		return larrPairs;
	}

	private Incident Report(Object... parrPairs) throws Exception {
		// Saves a new incident through the fixture's Create, so validation runs before the write.
		return Create(GUID_Incident, OnRequest(parrPairs));
	}

	private static String Confirm(Incident pobjIncident) {
		// Returns the message of the AgirException that ends Confirm, success message included.
		return Outcome(() -> pobjIncident.Confirm(pobjIncident.getData()));
	}

	private static long Transactions(UUID pidType, Component pobjComp) throws Exception {
		// Counts transactions of one type on one component made by the signed-in user; COUNT comes
		// back as a Long.
		return (Long)Query("SELECT COUNT(*) FROM [tblTransaction] WHERE [Type] = ? AND [Component] = ? AND [User] = ?", pidType, pobjComp.getKey(), ADMIN);
	}

	@Test
	void incidentDefaultsAndNumber() throws Exception {
		// Only component, malfunction and the OnRequest pairs are given, so every member checked
		// below is filled in on save.
		Incident lobjIncident = Report(4, mobjBroken.getKey(), 5, mlidMalf);
		Calendar ldtToday = Calendar.getInstance();
		ldtToday.set(Calendar.HOUR_OF_DAY, 0);
		ldtToday.set(Calendar.MINUTE, 0);
		ldtToday.set(Calendar.SECOND, 0);
		ldtToday.set(Calendar.MILLISECOND, 0);
		// Expected defaults: member 0 the signed-in user, member 1 today at midnight, member 12
		// open, member 14 the request's location, member 19 the first number of the year.
		assertArrayEquals(new Object[] {ADMIN, new Timestamp(ldtToday.getTimeInMillis()), GenState_Open, mlidSite, "A." + YEAR + ".00.99.000001"},
				new Object[] {lobjIncident.getAt(0), lobjIncident.getAt(1), lobjIncident.getAt(12), lobjIncident.getAt(14), lobjIncident.getAt(19)});
		// Each new incident takes the next number in turn.
		assertEquals("A." + YEAR + ".00.99.000002", Report(6, "Visor apagado").getAt(19));
		// The number follows the newest row, though an older one was stored after it.
		Create(GUID_TSDSequence, 0, DEFAULT_DEVICE, 1, "1", 2, Timestamp.valueOf("2020-01-01 00:00:00"));
		assertEquals("A." + YEAR + ".00.99.000003", Report(6, "Visor apagado").getAt(19));
		// Forty saves on eight threads at once must give forty different numbers, with no
		// duplicates.
		assertEquals(40, Together(() -> Report(6, "Visor apagado").getAt(19)).size());
	}

	@Test
	void incidentRules() throws Exception {
		UUID lidBroken = mobjBroken.getKey(), lidSpare = mobjSpare.getKey(), lidOwn = mobjOwnSpare.getKey();
		// Each case pairs the expected refusal with the members it sets on top of request and
		// machine.
		Object[][] larrCases = {
			{"Novas avarias devem ser registadas nos seus pedidos de assistência respectivos, através da opção Pedidos de Assistência.", new Object[] {11, null, 6, "x"}},
			{"Esse equipamento não se encontra actualmente nesta instalação.", new Object[] {2, mobjElsewhere.getKey()}},
			{"Não pode especificar uma peça avariada sem especificar a máquina.", new Object[] {2, null, 4, lidBroken}},
			{"Essa peça não se encontra actualmente instalada nessa máquina.", new Object[] {4, mobjLoose.getKey()}},
			{"Não pode especificar uma avaria sem especificar a peça avariada.", new Object[] {5, mlidMalf}},
			{"O tipo da avaria seleccionada não corresponde ao tipo da peça seleccionada.", new Object[] {4, lidBroken, 5, mlidOtherMalf}},
			{"Essa peça de substituição não se encontra actualmente na posse do técnico.", new Object[] {7, mobjLoose.getKey()}},
			{"O tipo de peça de substituição não corresponde ao tipo da peça avariada.", new Object[] {4, lidBroken, 7, mobjOtherSpare.getKey()}},
			{"A acção Nenhuma Acção não pode incluir peça de substituição.", new Object[] {13, Action_None, 7, lidSpare}},
			{"Não pode especificar a acção Correção Local sem indicar a peça avariada.", new Object[] {13, Action_Local}},
			{"A acção Correção Local não pode incluir peça de substituição.", new Object[] {13, Action_Local, 4, lidBroken, 7, lidSpare}},
			{"Não pode especificar a acção Remoção Simples sem indicar a peça avariada.", new Object[] {13, Action_Removed}},
			{"A acção Remoção Simples não pode incluir peça de substituição.", new Object[] {13, Action_Removed, 4, lidBroken, 7, lidSpare}},
			{"Não pode especificar a acção Remoção com Substituição sem indicar a peça avariada.", new Object[] {13, Action_Replaced, 7, lidSpare}},
			{"Não pode especificar a acção Remoção com Substituição sem indicar a peça de substituição.", new Object[] {13, Action_Replaced, 4, lidBroken}},
			{"A peça de substituição pertence ao cadastro da máquina. Deve especificar a acção Devolução à Máquina.", new Object[] {13, Action_Replaced, 4, lidBroken, 7, lidOwn}},
			{"Não pode especificar a acção Devolução com Substituição sem indicar a peça a remover.", new Object[] {13, Action_Returned, 7, lidOwn}},
			{"Não pode especificar a acção Devolução com Substituição sem indicar a peça a repôr.", new Object[] {13, Action_Returned, 4, lidBroken}},
			{"A peça a devolver não pertence ao cadastro da máquina. Não pode especificar a acção Devolução com Substituição.", new Object[] {13, Action_Returned, 4, lidBroken, 7, lidSpare}},
			{"A acção Devolução Simples não pode incluir peça a remover.", new Object[] {13, Action_ReturnOnly, 4, lidBroken, 7, lidOwn}},
			{"Não pode especificar a acção Devolução Simples sem indicar a peça a instalar.", new Object[] {13, Action_ReturnOnly}},
			{"A peça a devolver não pertence ao cadastro da máquina. Não pode especificar a acção Devolução Simples.", new Object[] {13, Action_ReturnOnly, 7, lidSpare}},
			{"A peça a devolver não pertence ao cadastro da máquina. Não pode especificar a acção Devolução Simples.", new Object[] {2, null, 13, Action_ReturnOnly, 7, lidOwn}},
			{"A acção Manutenção não pode incluir peça de substituição.", new Object[] {13, Action_Maintenance, 7, lidSpare}},
			{"Deve especificar o campo Avaria ou o campo Avaria Misc, ou especificar as acções Devolução com Substituição, Nenhuma, Devolução Simples, Substituição de Rolo ou Manutenção.",
				new Object[] {13, Action_Local, 4, lidBroken}},
		};
		// A fresh instance for each case, so no case's members carry over to the next.
		for (Object[] larrCase : larrCases)
			assertEquals(larrCase[0], Refusal(Incident.GetInstance(NS, (UUID)null), OnRequest((Object[])larrCase[1])));
		// No refused case stored a row.
		assertEquals(0L, Query("SELECT COUNT(*) FROM [tblIncident]"));
	}

	@Test
	void confirmWithoutMovingAComponentAndItsRefusals() throws Exception {
		Incident lobjNew = Incident.GetInstance(NS, (UUID)null);
		// An unsaved incident is refused before its action is read.
		assertEquals("Deve gravar o relatório de avaria antes de confirmar a acção.", Confirm(lobjNew));
		Incident lobjNoAction = Report(6, "Sem acção");
		assertEquals("Deve especificar a acção a confirmar.", Confirm(lobjNoAction));

		Incident lobjMaintenance = Report(13, Action_Maintenance);
		// Maintenance closes the incident and moves no component, so no transaction is written.
		assertEquals("Acção confirmada com sucesso.", Confirm(lobjMaintenance));
		assertEquals(GenState_Closed, Query("SELECT [State] FROM [tblIncident] WHERE [PK] = ?", lobjMaintenance.getKey()));
		assertEquals(0L, Query("SELECT COUNT(*) FROM [tblTransaction]"));
		// A confirmed incident refuses a second Confirm, and validation then refuses any change to
		// it.
		assertEquals("A acção deste relatório de avaria já foi confirmada.", Confirm(lobjMaintenance));
		assertEquals("Uma vez confirmada, a avaria não pode ser alterada.", Refusal(lobjMaintenance, 6, "Outra"));

		Incident lobjLocal = Report(13, Action_Local, 4, mobjBroken.getKey(), 5, mlidMalf);
		assertEquals("Acção confirmada com sucesso.", Confirm(lobjLocal));
		// A local fix writes one LocalRepairs transaction and leaves the component installed in
		// the machine, member 3.
		assertEquals(1L, Transactions(TranType_LocalRepairs, mobjBroken));
		// Reload opens a new session, so the value comes from the database rather than from a
		// cached instance.
		assertEquals(mobjEquip.getKey(), Reload(mobjBroken).getAt(3));
	}

	@Test
	void confirmRemoved() throws Exception {
		// Removal takes the component out of member 3, gives it to the technician in member 8,
		// sets it ForDiagnosis and copies the malfunction into member 12.
		assertEquals("Acção confirmada com sucesso.", Confirm(Report(13, Action_Removed, 4, mobjBroken.getKey(), 5, mlidMalf)));
		Component lobjRemoved = Reload(mobjBroken);
		assertArrayEquals(new Object[] {null, ADMIN, CompState_ForDiagnosis, mlidMalf},
				new Object[] {lobjRemoved.getAt(3), lobjRemoved.getAt(8), lobjRemoved.getAt(11), lobjRemoved.getAt(12)});
		assertEquals(1L, Transactions(TranType_RemoveForRepairs, lobjRemoved));
	}

	@Test
	void confirmReplaced() throws Exception {
		// The broken component leaves as in a simple removal, and the spare goes into the machine,
		// leaves the technician and turns Operational.
		assertEquals("Acção confirmada com sucesso.", Confirm(Report(13, Action_Replaced, 4, mobjBroken.getKey(), 5, mlidMalf, 7, mobjSpare.getKey())));
		assertEquals(CompState_ForDiagnosis, Reload(mobjBroken).getAt(11));
		assertEquals(1L, Transactions(TranType_RemoveForRepairs, mobjBroken));
		Component lobjPlaced = Reload(mobjSpare);
		assertArrayEquals(new Object[] {mobjEquip.getKey(), null, CompState_Operational},
				new Object[] {lobjPlaced.getAt(3), lobjPlaced.getAt(8), lobjPlaced.getAt(11)});
		assertEquals(1L, Transactions(TranType_PlaceReplacement, lobjPlaced));
	}

	@Test
	void confirmReturnedAndReturnOnly() throws Exception {
		// With no malfunction, the free text in member 6 lets this Returned action pass
		// validation.
		assertEquals("Acção confirmada com sucesso.", Confirm(Report(13, Action_Returned, 4, mobjBroken.getKey(), 6, "Troca", 7, mobjOwnSpare.getKey())));
		Component lobjOut = Reload(mobjBroken);
		// The component taken out stays Operational and goes to the technician, with a
		// RemoveReplacement transaction.
		assertArrayEquals(new Object[] {null, ADMIN, CompState_Operational}, new Object[] {lobjOut.getAt(3), lobjOut.getAt(8), lobjOut.getAt(11)});
		assertEquals(1L, Transactions(TranType_RemoveReplacement, lobjOut));
		assertEquals(mobjEquip.getKey(), Reload(mobjOwnSpare).getAt(3));
		assertEquals(1L, Transactions(TranType_ReturnRepaired, mobjOwnSpare));

		// The component that came out is the technician's now, and goes back on its own.
		assertEquals("Acção confirmada com sucesso.", Confirm(Report(13, Action_ReturnOnly, 7, mobjBroken.getKey())));
		Component lobjBack = Reload(mobjBroken);
		assertArrayEquals(new Object[] {mobjEquip.getKey(), null}, new Object[] {lobjBack.getAt(3), lobjBack.getAt(8)});
		assertEquals(1L, Transactions(TranType_ReturnRepaired, lobjBack));
	}

	@Test
	void locallyDetectedMalfunction() throws Exception {
		// The form array has fourteen slots; this test fills slot 1 with the machine, 2 the
		// action, 3 the malfunction, 5 the broken component and 12 the text.
		Object[] larrForm = new Object[14];
		larrForm[1] = mobjEquip.getKey();
		larrForm[2] = Action_Removed;
		larrForm[3] = mlidMalf;
		larrForm[5] = mobjBroken.getKey();
		larrForm[12] = "Detectada no laboratório";
		// Sets the machine's member 11 to the site; the second call below, on a machine saved
		// without it, is refused for want of a location.
		Save(mobjEquip, 11, mlidSite);

		// The success message carries the new incident's number, the first of the year on this
		// fresh database.
		assertEquals("Avaria registada com ATE: A." + YEAR + ".00.99.000001", Outcome(() -> NewAutoMalfunction.CreateIncidentWithRequest(NS, larrForm)));
		// The request is created with source Detecção Local at the machine's location and ends
		// closed.
		assertEquals(ReqState_Closed, Query("SELECT [State] FROM [tblRequest] WHERE [Source] = 'Detecção Local' AND [Equipment] = ? AND [Location] = ?", mobjEquip.getKey(), mlidSite));
		assertEquals(GenState_Closed, Query("SELECT i.[State] FROM [tblIncident] i JOIN [tblRequest] r ON r.[PK] = i.[Request] WHERE r.[Source] = 'Detecção Local'"));
		// The removal action was confirmed, so the broken component is left ForDiagnosis.
		assertEquals(CompState_ForDiagnosis, Reload(mobjBroken).getAt(11));

		larrForm[1] = Create(GUID_Equipment, 0, "Sem local").getKey();
		assertEquals("Não foi possivel obter a localização do equipamento.", Outcome(() -> NewAutoMalfunction.CreateIncidentWithRequest(NS, larrForm)));
	}
}
