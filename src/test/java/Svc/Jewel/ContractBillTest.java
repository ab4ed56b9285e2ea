/*
 * Tests maintenance contracts and supplier repair bills through the host's path, saving records
 * with Validate then SaveToDb and reading each action's result as the AgirException message it
 * ends with. Every test starts from a client with two sites plus an unrelated client's site. The
 * contract tests cover linking locations, spreading generated service requests over a year and
 * closing overdue ones. The bill tests build suppliers, models and a malfunction subtype with
 * NewBill, then check the line defaults, sending, the printed bill and marking lines repaired or
 * destroyed.
 */
package Svc.Jewel;

import Svc.Jewel.Objects.Bill;
import Svc.Jewel.Objects.BillComponent;
import Svc.Jewel.Objects.Client;
import Svc.Jewel.Objects.Component;
import Svc.Jewel.Objects.Contract;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.UUID;

import org.apache.ecs.html.Div;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static Svc.Jewel.Constants.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Maintenance contracts and supplier repair bills.
 */
class ContractBillTest extends HostFixture {
	private Client mobjClient;
	private UUID mlidSiteA, mlidSiteB;

	@BeforeEach
	void ClientSites() throws Exception {
		// Runs before each test on the fixture's fresh database, so every test sees exactly these
		// clients and locations.
		mobjClient = Create(GUID_Client, 0, "Câmara");
		mlidSiteA = Create(GUID_Location, 0, "Avenida", 1, mobjClient.getKey()).getKey();
		mlidSiteB = Create(GUID_Location, 0, "Rossio", 1, mobjClient.getKey()).getKey();
		// A location of a second client, so the AutoLocations tests can show that only this
		// client's two sites get linked.
		Create(GUID_Location, 0, "Sede", 1, Create(GUID_Client, 0, "Empresa").getKey());
	}

	/**
	 * Both timestamps go through Timestamp.valueOf, so they need the yyyy-mm-dd hh:mm:ss form;
	 * plngDates goes into member 5, and GenerateDates refuses a contract whose member 5 is zero.
	 */
	private Contract NewContract(int plngDates, String pstrFrom, String pstrTo) throws Exception {
		return Create(GUID_Contract, 0, "C12", 1, mobjClient.getKey(), 2, GenState_Open, 3, Timestamp.valueOf(pstrFrom),
				4, Timestamp.valueOf(pstrTo), 5, plngDates);
	}

	private interface ContractAction {
		void Run(Contract pobjContract, Object[] parrData) throws AgirException;
	}

	/**
	 * Passes the contract's own data array as the second argument, matching the Contract methods
	 * used as method references, and returns the message of the AgirException that ends the call.
	 */
	private static String Run(Contract pobjContract, ContractAction prefAction) {
		return Outcome(() -> prefAction.Run(pobjContract, pobjContract.getData()));
	}

	@Test
	void autoLocationsLinksTheClientsLocations() throws Exception {
		Contract lobjNew = Contract.GetInstance(NS, (UUID)null);
		// An unsaved instance has no key, and AutoLocations refuses it before reading any
		// location.
		assertEquals("Deve gravar o contrato antes de preencher as localizações.", Run(lobjNew, Contract::AutoLocations));

		Contract lobjContract = NewContract(1, "2000-01-01 00:00:00", "2000-12-31 00:00:00");
		assertEquals("Localizações preenchidas com sucesso. Rever as localizações do contrato e apagar as que estão a mais.",
				Run(lobjContract, Contract::AutoLocations));
		// The two linked rows are the client's own sites; the total count below shows the other
		// client's site was left out.
		assertEquals(2L, Query("SELECT COUNT(*) FROM [tblContractLocation] WHERE [Contract] = ? AND [Location] IN (?, ?)",
				lobjContract.getKey(), mlidSiteA, mlidSiteB));
		assertEquals(2L, Query("SELECT COUNT(*) FROM [tblContractLocation]"));

		// Only member 1, the client, is set, and that client has no locations.
		Contract lobjBare = Create(GUID_Contract, 1, Create(GUID_Client, 0, "Sem locais").getKey());
		assertEquals("Não existem localizações neste cliente.", Run(lobjBare, Contract::AutoLocations));
		// The refusal linked nothing, so the total stays at the two rows from the first contract.
		assertEquals(2L, Query("SELECT COUNT(*) FROM [tblContractLocation]"));
	}

	@Test
	void generateDatesSpreadsTheDatesOverTheYear() throws Exception {
		// The dates go into next year, or into this one during January.
		Calendar ldtNow = Calendar.getInstance();
		// From February on, one is added so the contract covers next year; during January the
		// current year is used, matching the rule stated above.
		int llngYear = ldtNow.get(Calendar.YEAR) + (ldtNow.get(Calendar.MONTH) == Calendar.JANUARY ? 0 : 1);
		Contract lobjContract = NewContract(4, llngYear + "-01-01 00:00:00", llngYear + "-12-31 23:59:59");
		// Links both client sites, so each generated date gives two requests.
		Run(lobjContract, Contract::AutoLocations);

		// Four dates over two sites make 8 requests; the loop checks they fall in pairs on the
		// first day of months 03, 06, 09 and 12, one every three months, each created with source
		// Auto Contrato and described as the contract name and year.
		assertEquals("Foram gerados 8 pedidos de assistência.", Run(lobjContract, Contract::GenerateDates));
		for (String lstrMonth : new String[] {"03", "06", "09", "12"})
			assertEquals(2L, Query("SELECT COUNT(*) FROM [tblRequest] WHERE [Source] = 'Auto Contrato' AND [State] = ? AND [Description] = ?"
					+ " AND CAST([Intervention Deadline] AS DATE) = ?", ReqState_Created, "C12 " + llngYear, llngYear + "-" + lstrMonth + "-01"));

		Contract lobjOnce = NewContract(1, llngYear + "-01-01 00:00:00", llngYear + "-12-31 23:59:59");
		Run(lobjOnce, Contract::AutoLocations);
		// One date over the same two sites makes 2 requests.
		assertEquals("Foram gerados 2 pedidos de assistência.", Run(lobjOnce, Contract::GenerateDates));

		Contract lobjPast = NewContract(4, "2000-01-01 00:00:00", "2000-12-31 00:00:00");
		Run(lobjPast, Contract::AutoLocations);
		// A contract whose period lies wholly in the past generates nothing, though it has dates
		// and linked locations.
		assertEquals("Não foram encontrados contratos preenchidos para gerar os pedidos de assistência.", Run(lobjPast, Contract::GenerateDates));
	}

	@Test
	void generateDatesRefusals() throws Exception {
		Contract lobjNew = Contract.GetInstance(NS, (UUID)null);
		assertEquals("Deve gravar o contrato antes de gerar as datas.", Run(lobjNew, Contract::GenerateDates));
		assertEquals("Não há número de datas para gerar.", Run(NewContract(0, "2000-01-01 00:00:00", "2000-12-31 00:00:00"), Contract::GenerateDates));
		Contract lobjClosed = NewContract(4, "2000-01-01 00:00:00", "2000-12-31 00:00:00");
		// Save sets member 2 to closed and stores it; that refusal is reached even though the
		// contract has four dates.
		assertEquals("Este contrato está fechado.", Run(Save(lobjClosed, 2, GenState_Closed), Contract::GenerateDates));
	}

	@Test
	void closeRequestsClosesTheOverdueOnes() throws Exception {
		Contract lobjNew = Contract.GetInstance(NS, (UUID)null);
		// Refused because the instance was never saved.
		assertEquals("Este contrato não está gravado.", Run(lobjNew, Contract::CloseRequests));
		Contract lobjContract = NewContract(1, "2000-01-01 00:00:00", "2000-12-31 00:00:00");
		// Only site A is linked to this contract, so requests on site B are outside it.
		Create(GUID_ContractLocation, 0, lobjContract.getKey(), 1, mlidSiteA);
		// 86400000 ms is one day, giving deadlines one day before and one day after now.
		Timestamp ldtYesterday = new Timestamp(System.currentTimeMillis() - 86400000L);
		Timestamp ldtTomorrow = new Timestamp(System.currentTimeMillis() + 86400000L);
		// Overdue, contract source, linked site: expected to close.
		UUID lidOverdue = Create(GUID_Request, 1, "Auto Contrato", 2, mlidSiteA, 10, ldtYesterday).getKey();
		// No deadline set in member 10, yet it is expected to close like the overdue one.
		UUID lidUndated = Create(GUID_Request, 1, "Auto Contrato", 2, mlidSiteA).getKey();
		// Deadline still ahead, so it stays open.
		UUID lidAhead = Create(GUID_Request, 1, "Auto Contrato", 2, mlidSiteA, 10, ldtTomorrow).getKey();
		// Overdue on the linked site but from another source, so it stays open.
		UUID lidOther = Create(GUID_Request, 1, "Telefone", 2, mlidSiteA, 10, ldtYesterday).getKey();
		// Overdue contract request on site B, which this contract does not link, so it stays open.
		UUID lidElsewhere = Create(GUID_Request, 1, "Auto Contrato", 2, mlidSiteB, 10, ldtYesterday).getKey();

		assertEquals("Foram fechados 2 pedidos de assistência.", Run(lobjContract, Contract::CloseRequests));
		for (UUID lidReq : new UUID[] {lidOverdue, lidUndated, lidAhead, lidOther, lidElsewhere})
			assertEquals(lidReq == lidOverdue || lidReq == lidUndated ? ReqState_Closed : ReqState_Created,
					Query("SELECT [State] FROM [tblRequest] WHERE [PK] = ?", lidReq));
		// Closed requests are not counted again, so a second call finds nothing to close.
		assertEquals("Não foram encontrados pedidos abertos para fechar.", Run(lobjContract, Contract::CloseRequests));
	}

	/**
	 * A bill of supplier A by the signed-in user, and components of A's and B's models.
	 */
	private UUID mlidSupplierA, mlidModelA, mlidModelB, mlidMalf;

	/**
	 * Sets the supplier, model and malfunction fields afresh on each call; the subtype's member 2
	 * holds the text the printed bill shows, and the bill takes supplier A in member 1 and the
	 * signed-in user in member 2.
	 */
	private Bill NewBill() throws Exception {
		mlidSupplierA = Create(GUID_Manufacturer, 0, "Fornecedor A").getKey();
		mlidModelA = Create(GUID_CompModel, 0, "IMP-1", 2, mlidSupplierA).getKey();
		mlidModelB = Create(GUID_CompModel, 0, "MOE-1", 2, Create(GUID_Manufacturer, 0, "Fornecedor B").getKey()).getKey();
		mlidMalf = Create(GUID_MalfSubtype, 0, "Papel encravado", 2, "Papier coincé").getKey();
		return Create(GUID_Bill, 1, mlidSupplierA, 2, ADMIN);
	}

	private static UUID Month(Calendar pdtWhen) throws Exception {
		// Calendar.MONTH counts from zero, so one is added and padded to two digits; in March,
		// MONTH is 2 and the pattern becomes 03%, where %% yields the LIKE wildcard; a month with
		// no row yields null.
		return (UUID)Query("SELECT [PK] FROM [tblMonth] WHERE [Name] LIKE ?", String.format("%02d%%", pdtWhen.get(Calendar.MONTH) + 1));
	}

	@Test
	void billLinesTakeSupplierMalfunctionAndWarranty() throws Exception {
		Bill lobjBill = NewBill();
		Component lobjOtherSupplier = Create(GUID_Component, 0, "M-1", 1, mlidModelB);
		// The component's model belongs to supplier B, so the line is refused for a bill of
		// supplier A.
		assertEquals("A peça especificada não corresponde ao fornecedor indicado na guia.",
				Refusal(BillComponent.GetInstance(NS, (UUID)null), 0, lobjBill.getKey(), 1, lobjOtherSupplier.getKey()));
		assertEquals("Deve especificar a peça a incluir na guia.", Refusal(BillComponent.GetInstance(NS, (UUID)null), 0, lobjBill.getKey()));

		Calendar ldtLastMonth = Calendar.getInstance();
		ldtLastMonth.add(Calendar.MONTH, -1);
		Calendar ldtThisMonth = Calendar.getInstance();
		// Each case holds month and year for component members 4 and 5 and the expected line
		// members 3 and 4: none set gives false and false, last month gives true and false, this
		// month gives true and true.
		Object[][] larrCases = {{null, null, false, false}, {Month(ldtLastMonth), ldtLastMonth.get(Calendar.YEAR), true, false},
				{Month(ldtThisMonth), ldtThisMonth.get(Calendar.YEAR), true, true}};
		for (Object[] larrCase : larrCases) {
			// Member 12 carries the malfunction the line is expected to copy into its member 2;
			// member 5 of each line is expected false.
			Component lobjComp = Create(GUID_Component, 0, "I-1", 1, mlidModelA, 4, larrCase[0], 5, larrCase[1], 12, mlidMalf);
			BillComponent lobjLine = Create(GUID_BillComponent, 0, lobjBill.getKey(), 1, lobjComp.getKey());
			assertArrayEquals(new Object[] {mlidMalf, larrCase[2], larrCase[3], false},
					new Object[] {lobjLine.getAt(2), lobjLine.getAt(3), lobjLine.getAt(4), lobjLine.getAt(5)});
		}
	}

	@Test
	void sendingAndPrintingABill() throws Exception {
		Bill lobjBill = NewBill();
		// A bill with no lines cannot be sent, and the failed send leaves Sent Date null.
		assertEquals("Não existem peças para enviar para esse fornecedor.", Outcome(() -> lobjBill.Send(lobjBill.getData())));
		assertNull(Query("SELECT [Sent Date] FROM [tblBill]"));
		Calendar ldtNow = Calendar.getInstance();
		Component lobjFirst = Create(GUID_Component, 0, "I-1", 1, mlidModelA, 4, Month(ldtNow), 5, ldtNow.get(Calendar.YEAR), 12, mlidMalf);
		// No month, year or malfunction here, which is what the second printed line reflects.
		Component lobjSecond = Create(GUID_Component, 0, "I-2", 1, mlidModelA);
		Create(GUID_BillComponent, 0, lobjBill.getKey(), 1, lobjFirst.getKey());
		Create(GUID_BillComponent, 0, lobjBill.getKey(), 1, lobjSecond.getKey());

		Bill lobjNew = Bill.GetInstance(NS, (UUID)null);
		// An unsaved bill is refused before any lines are read.
		assertEquals("Deve gravar a guia antes de a enviar.", Outcome(() -> lobjNew.Send(lobjNew.getData())));
		assertEquals("Guia enviada com sucesso.", Outcome(() -> lobjBill.Send(lobjBill.getData())));
		// Sending moves both listed components to UnderRepairs and writes one SentToSupplier
		// transaction each for the signed-in user.
		assertEquals(2L, Query("SELECT COUNT(*) FROM [tblComponent] WHERE [State] = ?", CompState_UnderRepairs));
		assertEquals(2L, Query("SELECT COUNT(*) FROM [tblTransaction] WHERE [Type] = ? AND [User] = ?", TranType_SentToSupplier, ADMIN));
		Timestamp ldtSent = (Timestamp)Query("SELECT [Sent Date] FROM [tblBill]");
		assertNotNull(ldtSent);
		assertEquals("Esta guia já foi marcada como enviada.", Outcome(() -> lobjBill.Send(lobjBill.getData())));
		// Once sent, validation refuses any change to the bill, here clearing member 1.
		assertEquals("Esta guia já foi marcada como enviada e não pode ser alterada.", Refusal(lobjBill, 1, null));

		Div ldiv = new Div();
		// PrintBill writes its HTML into the Div passed in; the key is given in the Object array
		// with no member indices.
		Bill.PrintBill(NS, new int[0], new Object[] {lobjBill.getKey()}, null, ldiv);
		// Tags become spaces and runs of spaces collapse to one, so the checks below match plain
		// text between single spaces.
		String lstrText = ldiv.toString().replaceAll("<[^>]*>", " ").replaceAll(" +", " ");
		assertTrue(lstrText.contains(" COMMANDE DE REPARATION DE MATERIEL "), lstrText);
		assertTrue(lstrText.contains(" Fornecedor A "), lstrText);
		// The signed-in user's full name is followed by the first ten characters of the sent
		// Timestamp, its yyyy-mm-dd date part.
		assertTrue(lstrText.contains(" Administrador " + ldtSent.toString().substring(0, 10) + " "), lstrText);
		// The line with this month's fields shows V and the subtype's member 2 text; the line
		// without shows X and a non-breaking space.
		assertTrue(lstrText.contains(" IMP-1 I-1 V Papier coincé IMP-1 I-2 X &nbsp; "), lstrText);
	}

	@Test
	void markingLinesRepairedOrDestroyed() throws Exception {
		Bill lobjBill = NewBill();
		Component lobjRepaired = Create(GUID_Component, 0, "I-1", 1, mlidModelA);
		Component lobjDestroyed = Create(GUID_Component, 0, "I-2", 1, mlidModelA);
		BillComponent lobjLineR = Create(GUID_BillComponent, 0, lobjBill.getKey(), 1, lobjRepaired.getKey());
		BillComponent lobjLineD = Create(GUID_BillComponent, 0, lobjBill.getKey(), 1, lobjDestroyed.getKey());

		assertEquals("Peça passada para Controlo de Qualidade.", Outcome(() -> lobjLineR.MarkRepaired(lobjLineR.getData())));
		assertEquals("Peça marcada como Destruída.", Outcome(() -> lobjLineD.MarkDestroyed(lobjLineD.getData())));
		// Each case pairs a component and line with the component state, transaction type and line
		// state expected after its mark.
		Object[][] larrCases = {{lobjRepaired, CompState_QControl, TranType_SentBySupplier, lobjLineR, BillCompState_Repaired},
				{lobjDestroyed, CompState_Destroyed, TranType_Destroyed, lobjLineD, BillCompState_Destroyed}};
		for (Object[] larrCase : larrCases) {
			UUID lidComp = ((Component)larrCase[0]).getKey();
			assertEquals(larrCase[1], Query("SELECT [State] FROM [tblComponent] WHERE [PK] = ?", lidComp));
			assertEquals(1L, Query("SELECT COUNT(*) FROM [tblTransaction] WHERE [Type] = ? AND [Component] = ?", larrCase[2], lidComp));
			// Both marks also open one external repairs worksheet owned by the component.
			assertEquals(1L, Query("SELECT COUNT(*) FROM [tblWorksheet] WHERE [Owner] = ? AND [Type] = ? AND [State] = ?", lidComp, WSType_RepairsExternal, GenState_Open));
			assertEquals(larrCase[4], Query("SELECT [State] FROM [tblBillComponent] WHERE [PK] = ?", ((BillComponent)larrCase[3]).getKey()));
		}
		// Only the repaired line is checked for a Repair Date.
		assertNotNull(Query("SELECT [Repair Date] FROM [tblBillComponent] WHERE [PK] = ?", lobjLineR.getKey()));
		// A line already marked either way refuses the other mark; the two messages differ only in
		// spacing and are matched exactly as written.
		assertEquals("Peça já reparada / abatida.", Outcome(() -> lobjLineD.MarkRepaired(lobjLineD.getData())));
		assertEquals("Peça já reparada/abatida.", Outcome(() -> lobjLineR.MarkDestroyed(lobjLineR.getData())));
	}
}
