/*
 * Builds two clients, three sites with one machine each, three requests and five incidents before
 * every test. It then checks the incident, invoicing and repairs spreadsheets and the two HTML
 * incident reports against that data. Each spreadsheet generator gets a form array whose last slot
 * starts null and holds a FileXfer afterwards. Rows opens that as an XLSX workbook and reads its
 * first sheet as strings, and Column drops the header and picks one cell per row. The HTML reports
 * write into a Div that Text flattens, so assertions match word sequences with regular expressions
 * or substrings.
 */
package Svc.Jewel;

import Jewel.Engine.SysObjects.FileXfer;

import Svc.Jewel.Forms.ExcelInvoicingReport;
import Svc.Jewel.Forms.ExcelReport;
import Svc.Jewel.Forms.RepairsExcelList;
import Svc.Jewel.Objects.Incident;

import java.io.ByteArrayInputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.ecs.html.Div;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static Svc.Jewel.Constants.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The spreadsheets and the incident reports, on two clients with three sites, a machine on each.
 */
class ReportsTest extends HostFixture {
	/**
	 * Set afresh by Clients before every test; the tests use these keys as filter values and as
	 * expected owners of rows.
	 */
	private UUID mlidTech, mlidCamara, mlidEmpresa, mlidAvenida, mlidRossio, mlidSede;
	private UUID mlidReqAvenida, mlidReqRossio, mlidReqSede;
	private UUID mlidImpressora, mlidSupplierA;

	/**
	 * Timestamp.valueOf needs the seconds part, so callers pass text down to the minute and this
	 * appends ":00"; text without hours and minutes makes valueOf throw IllegalArgumentException.
	 */
	private static Timestamp At(String pstrWhen) {
		return Timestamp.valueOf(pstrWhen + ":00");
	}

	/**
	 * The first site's request gets three incidents created out of date order. The expected rows
	 * then show that the report sorts them, first by component and then by date, rather than
	 * keeping insertion order.
	 */
	@BeforeEach
	void Clients() throws Exception {
		mlidTech = NewUser("Bruno Técnico");
		mlidCamara = Create(GUID_Client, 0, "Câmara").getKey();
		mlidEmpresa = Create(GUID_Client, 0, "Empresa").getKey();
		mlidAvenida = Create(GUID_Location, 0, "Avenida", 1, mlidCamara).getKey();
		mlidRossio = Create(GUID_Location, 0, "Rossio", 1, mlidCamara).getKey();
		mlidSede = Create(GUID_Location, 0, "Sede", 1, mlidEmpresa).getKey();
		mlidSupplierA = Create(GUID_Manufacturer, 0, "Fornecedor A").getKey();
		mlidImpressora = Create(GUID_Component_Type, 0, "Impressora").getKey();
		UUID lidModel = Create(GUID_CompModel, 0, "IMP-1", 1, mlidImpressora, 2, mlidSupplierA).getKey();
		// The malfunction type is created inline first, because the subtype refers to its key.
		UUID lidMalf = Create(GUID_MalfSubtype, 0, "Papel", 1, Create(GUID_MalfType, 3, mlidImpressora).getKey(), 4, "Papel encravado").getKey();
		// Only this machine gets a value at index 8, which later shows as "N-1 / P-1"; the other
		// machines show "-" in its place.
		UUID lidP1 = Create(GUID_Equipment, 0, "P-1", 8, "N-1", 10, mlidAvenida).getKey();
		UUID lidP2 = Create(GUID_Equipment, 0, "P-2", 10, mlidRossio).getKey();
		UUID lidP3 = Create(GUID_Equipment, 0, "P-3", 10, mlidSede).getKey();
		UUID lidK1 = Create(GUID_Component, 0, "K-1", 1, lidModel, 3, lidP1).getKey();
		mlidReqAvenida = Create(GUID_Request, 0, At("2026-03-01 09:00"), 2, mlidAvenida, 4, "Avaria", 8, ADMIN, 11, 90, 12, "G-1").getKey();
		mlidReqRossio = Create(GUID_Request, 0, At("2026-03-02 09:00"), 2, mlidRossio, 8, mlidTech, 15, true).getKey();
		mlidReqSede = Create(GUID_Request, 0, At("2026-04-01 09:00"), 2, mlidSede, 8, mlidTech).getKey();
		// Of the five incidents, only this one carries a malfunction subtype and a value at index
		// 3. Its spreadsheet row is the only one that fills the last three columns.
		Create(GUID_Incident, 11, mlidReqAvenida, 1, At("2026-03-10 10:00"), 2, lidP1, 4, lidK1, 5, lidMalf, 3, 1, 8, "Não imprime");
		Create(GUID_Incident, 11, mlidReqAvenida, 1, At("2026-03-05 10:00"), 2, lidP1, 4, lidK1, 6, "Visor");
		// No component is given here, so this incident is listed under "(nenhum)", ahead of the
		// component groups.
		Create(GUID_Incident, 11, mlidReqAvenida, 1, At("2026-03-07 10:00"), 2, lidP1, 13, Action_ReloadTape);
		Create(GUID_Incident, 11, mlidReqRossio, 1, At("2026-03-20 10:00"), 2, lidP2, 6, "Moedas", 0, mlidTech);
		Create(GUID_Incident, 11, mlidReqSede, 1, At("2026-04-02 10:00"), 2, lidP3, 6, "Chave", 0, mlidTech);
	}

	/**
	 * getStringCellValue throws IllegalStateException on a numeric cell, so the assertions depend
	 * on the generator writing every value as text, counts included. The row iterator also visits
	 * only cells that exist, so each expected empty string means an empty text cell was written; a
	 * missing cell would shorten the list.
	 */
	private static List<List<String>> Rows(Object pobjFile) throws Exception {
		List<List<String>> larrRows = new ArrayList<List<String>>();
		// The try-with-resources block closes the workbook even when a cell read throws.
		try (XSSFWorkbook lwb = new XSSFWorkbook(new ByteArrayInputStream(((FileXfer)pobjFile).getData()))) {
			for (Row lrow : lwb.getSheetAt(0)) {
				List<String> larrCells = new ArrayList<String>();
				for (Cell lcell : lrow)
					larrCells.add(lcell.getStringCellValue());
				larrRows.add(larrCells);
			}
		}
		return larrRows;
	}

	/**
	 * subList(1, …) skips the header row; a data row shorter than plngColumn makes get throw
	 * IndexOutOfBoundsException.
	 */
	private static List<String> Column(List<List<String>> parrRows, int plngColumn) {
		List<String> larrResult = new ArrayList<String>();
		for (List<String> larrRow : parrRows.subList(1, parrRows.size()))
			larrResult.add(larrRow.get(plngColumn));
		return larrResult;
	}

	private static List<List<String>> Incidents(Object pobjFrom, Object pobjTo, Object pobjClient, Object pobjLocations) throws Exception {
		// Slots 0 to 3 are from, to, client and locations, with null meaning no filter; slot 4
		// receives the generated file.
		Object[] larrForm = {pobjFrom, pobjTo, pobjClient, pobjLocations, null};
		ExcelReport.Generate(NS, larrForm);
		return Rows(larrForm[4]);
	}

	@Test
	void incidentSpreadsheet() throws Exception {
		List<List<String>> larrRows = Incidents(null, null, null, null);
		assertEquals(List.of("Cliente", "Instalação", "Nº Cliente / Máquina", "Componente", "Técnico", "Data", "Avaria", "Rolo", "Descrição do Cliente"), larrRows.get(0));
		assertEquals(List.of("Câmara", "Avenida", "N-1 / P-1", "(nenhum)", "Administrador", "2026-03-07 10:00", "", "", ""), larrRows.get(1));
		assertEquals(List.of("Câmara", "Avenida", "N-1 / P-1", "K-1", "Administrador", "2026-03-05 10:00", "Visor", "", ""), larrRows.get(2));
		assertEquals(List.of("Câmara", "Avenida", "N-1 / P-1", "K-1", "Administrador", "2026-03-10 10:00", "Papel encravado", "1", "Não imprime"), larrRows.get(3));
		// Column indexes data rows from zero, so positions 3 and 4 are spreadsheet rows 4 and 5,
		// the second and third clients' sites after the three first-site incidents.
		assertEquals(List.of("Rossio", "Sede"), Column(larrRows, 1).subList(3, 5));
		assertEquals(List.of("- / P-2", "Bruno Técnico"), List.of(larrRows.get(4).get(2), larrRows.get(4).get(4)));
	}

	@Test
	void incidentSpreadsheetFilters() throws Exception {
		// The lower bound drops the two earlier first-site incidents. The incident ten hours after
		// the upper bound's midnight still appears, so the upper bound covers its whole day.
		assertEquals(List.of("Papel encravado", "Moedas"), Column(Incidents(At("2026-03-08 00:00"), At("2026-03-20 00:00"), null, null), 6));
		assertEquals(List.of("Avenida", "Avenida", "Avenida", "Rossio"), Column(Incidents(null, null, mlidCamara, null), 1));
		// A client is given together with a site of the other client, and only that site's row
		// comes back, so the location filter takes precedence over the client filter.
		assertEquals(List.of("Rossio"), Column(Incidents(null, null, mlidEmpresa, mlidRossio), 1));
		// The locations slot also takes a UUID array, and rows from sites of both clients are
		// returned.
		assertEquals(List.of("Avenida", "Avenida", "Avenida", "Sede"), Column(Incidents(null, null, mlidEmpresa, new UUID[] {mlidAvenida, mlidSede}), 1));
	}

	private static List<List<String>> Requests(Object pobjClient, Object pobjInvoiced) throws Exception {
		// Unlike the incident form, slot 4 is the invoiced filter and slot 5 receives the file.
		Object[] larrForm = {null, null, pobjClient, null, pobjInvoiced, null};
		ExcelInvoicingReport.Generate(NS, larrForm);
		return Rows(larrForm[5]);
	}

	@Test
	void invoicingSpreadsheet() throws Exception {
		List<List<String>> larrRows = Requests(null, null);
		// The "3" is the number of incidents on the first site's request; the second request has
		// one, and a request with none shows "0" further down.
		assertEquals(List.of("Câmara", "2026-03-01 09:00", "Avenida", "Avaria", "admin", "90", "3", "G-1", "Não"), larrRows.get(1));
		assertEquals(List.of("Câmara", "2026-03-02 09:00", "Rossio", "", "bruno técnico", "", "1", "", "Sim"), larrRows.get(2));
		assertEquals(List.of("Empresa", "Sede"), List.of(larrRows.get(3).get(0), larrRows.get(3).get(2)));
		// One header row plus one row per request; nothing has been filtered out.
		assertEquals(4, larrRows.size());
		// Passing true keeps only the request created with true at index 15; passing false with
		// the first client keeps only its other request.
		assertEquals(List.of("Rossio"), Column(Requests(null, true), 2));
		assertEquals(List.of("Avenida"), Column(Requests(mlidCamara, false), 2));
		// The lower bound is midnight of the second request's day, which excludes the first
		// request, and the upper bound excludes the later request of the other client.
		Object[] larrDates = {At("2026-03-02 00:00"), At("2026-03-31 00:00"), null, null, null, null};
		ExcelInvoicingReport.Generate(NS, larrDates);
		assertEquals(List.of("Rossio"), Column(Rows(larrDates[5]), 2));

		// A request without technician or incidents shows empty cells and a "0" count; it is row 2
		// because the header and the client's older request come first.
		Create(GUID_Request, 0, At("2026-04-03 09:00"), 2, mlidSede);
		assertEquals(List.of("Empresa", "2026-04-03 09:00", "Sede", "", "", "", "0", "", "Não"), Requests(mlidEmpresa, null).get(2));
	}

	@Test
	void repairsSpreadsheet() throws Exception {
		// Adds a second component type and supplier so the filters below can tell the two
		// components apart.
		UUID lidMoedeiro = Create(GUID_Component_Type, 0, "Moedeiro").getKey();
		UUID lidSupplierB = Create(GUID_Manufacturer, 0, "Fornecedor B").getKey();
		UUID lidK2 = Create(GUID_Component, 0, "M-2", 1, Create(GUID_CompModel, 1, lidMoedeiro, 2, lidSupplierB).getKey()).getKey();
		// The component key was local to Clients, so it is read back by serial number.
		UUID lidK1 = (UUID)Query("SELECT [PK] FROM [tblComponent] WHERE [Serial Number] = 'K-1'");
		UUID lidClean = Create(GUID_OperationType, 0, "Limpeza").getKey();
		UUID lidSwap = Create(GUID_OperationType, 0, "Troca").getKey();
		// Created before lidW1 yet listed after it, because the listing follows worksheet dates.
		// Its value at index 4 fills the fifth column, where lidW1, which has none, shows a single
		// space.
		UUID lidW2 = Create(GUID_Worksheet, 0, lidK2, 1, WSType_Repairs, 2, At("2026-03-03 10:00"), 3, GenState_Open, 4, At("2026-03-04 11:00"), 5, mlidTech).getKey();
		UUID lidW1 = Create(GUID_Worksheet, 0, lidK1, 1, WSType_Diag, 2, At("2026-03-02 10:00"), 3, GenState_Open, 5, ADMIN).getKey();
		// This later worksheet has no operations and yields no row, which keeps the total at four
		// rows.
		Create(GUID_Worksheet, 0, lidK1, 1, WSType_QC, 2, At("2026-05-01 10:00"), 3, GenState_Open, 5, ADMIN);
		Create(GUID_Operation, 0, lidW1, 3, lidClean, 4, "Rolos limpos");
		Create(GUID_Operation, 0, lidW1, 3, lidSwap, 4, "Sensor trocado");
		Create(GUID_Operation, 0, lidW2, 3, lidSwap, 4, "Moedeiro novo");

		Object[] larrForm = {null, null, null, null, null, null};
		RepairsExcelList.Generate(NS, larrForm);
		List<List<String>> larrRows = Rows(larrForm[5]);
		// The first of a worksheet's operations carries the worksheet columns; the next
		// operation's row, asserted below, leaves those six cells empty.
		assertEquals(List.of("Impressora", "Administrador", "K-1", "2026-03-02 10:00", " ", "Diagnóstico", "Limpeza", "Rolos limpos"), larrRows.get(1));
		assertEquals(List.of("", "", "", "", "", "", "Troca", "Sensor trocado"), larrRows.get(2));
		assertEquals(List.of("Moedeiro", "Bruno Técnico", "M-2", "2026-03-03 10:00", "2026-03-04 11:00", "Reparação", "Troca", "Moedeiro novo"), larrRows.get(3));
		assertEquals(4, larrRows.size());

		// Each filter row covers slots 0 to 4: the date window, component type, supplier and
		// worksheet type. The supplier filter returns the first component's worksheet because its
		// model belongs to the first supplier, and the date window drops that same earlier
		// worksheet.
		Object[][] larrFilters = {{null, null, lidMoedeiro, null, null}, {null, null, null, mlidSupplierA, null}, {null, null, null, null, WSType_Repairs},
				{At("2026-03-03 00:00"), At("2026-03-31 00:00"), null, null, null}};
		String[] larrExpected = {"Moedeiro novo", "Rolos limpos", "Moedeiro novo", "Moedeiro novo"};
		for (int i = 0; i < larrFilters.length; i++) {
			// Arrays.copyOf pads to six with null, so slot 5 is free for the output file.
			Object[] larrFiltered = java.util.Arrays.copyOf(larrFilters[i], 6);
			RepairsExcelList.Generate(NS, larrFiltered);
			assertEquals(larrExpected[i], Rows(larrFiltered[5]).get(1).get(7));
		}
	}

	private static String Text(Div pobjDiv) {
		// Tags become spaces and runs of spaces collapse to one, while entities such as &nbsp;
		// stay literal, which the regular expressions match.
		return pobjDiv.toString().replaceAll("<[^>]*>", " ").replaceAll(" +", " ");
	}

	@Test
	void incidentReportGroupsByClientSiteMachineAndComponent() throws Exception {
		Div ldiv = new Div();
		// Empty index and value arrays apply no filters, so all five incidents are grouped by
		// client, site, machine and component.
		Incident.PrintReport(NS, new int[0], new Object[0], null, ldiv);
		String lstrText = Text(ldiv);
		assertTrue(lstrText.matches(".* Relatório de Intervenções Câmara Instalação: Avenida Máquina: N-1 / P-1 Componente: \\(nenhum\\) .*"
				+ " Administrador 2026-03-07 10:00 &nbsp; S &nbsp; &nbsp; Componente: K-1 .* 2026-03-05 10:00 Visor .* 2026-03-10 10:00 Papel encravado 1 Não imprime"
				+ " .* Instalação: Rossio Máquina: - / P-2 .* Moedas .* Total de rolos para o cliente Câmara: 2"
				+ " .* Relatório de Intervenções Empresa Instalação: Sede .* Chave .* Total de rolos para o cliente Empresa: 0 .*"), lstrText);

		ldiv = new Div();
		// The index array says which filter slots the values fill. The lower bound removes the
		// "Visor" incident, and the client value removes the other client entirely.
		Incident.PrintReport(NS, new int[] {1, 2, 3}, new Object[] {At("2026-03-06 00:00"), At("2026-03-31 00:00"), mlidCamara}, null, ldiv);
		lstrText = Text(ldiv);
		assertFalse(lstrText.contains("Visor") || lstrText.contains("Empresa"), lstrText);
		assertTrue(lstrText.contains(" Moedas "), lstrText);

		// The new client names share a prefix with an existing client, and one site name extends
		// an existing site name. Filtering by the site array at index 4 must still keep each
		// client's group and roll total apart.
		UUID[] larrSites = {Create(GUID_Location, 0, "Parque Sul", 1, Create(GUID_Client, 0, "Câmara de Lisboa").getKey()).getKey(),
				Create(GUID_Location, 0, "Avenida Central", 1, Create(GUID_Client, 0, "Câmara do Porto").getKey()).getKey()};
		for (UUID lidSite : larrSites)
			Create(GUID_Incident, 11, Create(GUID_Request, 0, At("2026-05-01 09:00"), 2, lidSite).getKey(), 1, At("2026-05-02 10:00"), 3, 1, 6, "Sem talão");
		ldiv = new Div();
		Incident.PrintReport(NS, new int[] {4}, new Object[] {larrSites}, null, ldiv);
		lstrText = Text(ldiv);
		assertTrue(lstrText.matches(".* Câmara de Lisboa Instalação: Parque Sul .* Total de rolos para o cliente Câmara de Lisboa: 1"
				+ " .* Câmara do Porto Instalação: Avenida Central .* Total de rolos para o cliente Câmara do Porto: 1 .*"), lstrText);
	}

	@Test
	void incidentsByTechnician() throws Exception {
		Div ldiv = new Div();
		// Unfiltered, the administrator has the three first-site incidents and the technician the
		// other two.
		Incident.PrintByTech(NS, new int[0], new Object[0], null, ldiv);
		assertTrue(Text(ldiv).contains(" Administrador Total de intervenções: 3 Bruno Técnico Total de intervenções: 2 "), Text(ldiv));
		ldiv = new Div();
		// With the window, the administrator keeps only the incident at midnight of the lower
		// bound's day, so that bound is inclusive, and the technician keeps the incident inside
		// the month.
		Incident.PrintByTech(NS, new int[] {1, 2}, new Object[] {At("2026-03-10 00:00"), At("2026-03-31 00:00")}, null, ldiv);
		assertTrue(Text(ldiv).contains(" Administrador Total de intervenções: 1 Bruno Técnico Total de intervenções: 1 "), Text(ldiv));
	}
}
