/*
 * Tests verification records: serial numbering and defaults, Calculate filling fields from the
 * operator, the machine and its main board, the approve, reprove, reopen, declare and issue rules,
 * and the printed reports, certificates, monthly listings and short lists. Machines runs before
 * each test and builds the shared records. Verify creates a verification from a fixed set of
 * member pairs plus the caller's overrides. Act runs one action on a record's own data and returns
 * its message through Outcome. Fields are addressed by member index through getAt and getData.
 */
package Svc.Jewel;

import Svc.Jewel.Objects.Verification;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.UUID;

import org.apache.ecs.html.Div;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static Svc.Jewel.Constants.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Metrological verifications of machines of two models, owned by a client and by a client whose
 * verifications are grouped.
 */
class VerificationTest extends HostFixture {
	/**
	 * Stored as member 3 of each user decoration; the report test expects these bytes embedded in
	 * the report as a base64 PNG data URI.
	 */
	private static final byte[] SIGNATURE = {(byte)0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13};

	/**
	 * Keys of the fixture records, assigned anew by Machines before each test so that no test sees
	 * another's changes to them.
	 */
	private UUID mlidManager, mlidCamara, mlidGrupo, mlidAvenida, mlidRossio, mlidSede;
	private UUID mlidStrada, mlidAlpha, mlidE1, mlidE2, mlidE3, mlidE4, mlidBoard;

	/**
	 * Decorations give ADMIN CR-7 with operator number 12 and the manager CR-1 with 01; Calculate
	 * and the reports read CR-7 and 12, so they take ADMIN's decoration.
	 */
	@BeforeEach
	void Machines() throws Exception {
		mlidManager = NewUser("Diretor Técnico");
		Create(GUID_UserDecoration, 0, ADMIN, 1, "CR-7", 2, "12", 3, SIGNATURE);
		Create(GUID_UserDecoration, 0, mlidManager, 1, "CR-1", 2, "01", 3, SIGNATURE);
		UUID lidMarca = Create(GUID_Manufacturer, 0, "Marca X").getKey();
		UUID lidDispatch = Create(GUID_Dispatch, 0, "Despacho 123/2010").getKey();
		// The Strada type carries a name as member 0 and its model as member 1; the Alpha type has
		// only the model, and the listings group machines under "Modelo: Strada" and "Modelo:
		// Alpha".
		mlidStrada = Create(GUID_EquipType, 0, "Coluna", 1, Create(GUID_EquipModel, 0, "Strada", 2, lidMarca, 3, lidDispatch).getKey()).getKey();
		mlidAlpha = Create(GUID_EquipType, 1, Create(GUID_EquipModel, 0, "Alpha", 2, lidMarca, 3, lidDispatch).getKey()).getKey();
		// Member 6 marks a grouped client: listings show Grupo's rows with "-" in place of a
		// location and merge its machines, while the short list names Câmara with the location in
		// brackets.
		mlidCamara = Create(GUID_Client, 0, "Câmara", 3, "Praça do Município", 5, "1000-001 Lisboa", 6, false).getKey();
		mlidGrupo = Create(GUID_Client, 0, "Grupo", 6, true).getKey();
		mlidAvenida = Create(GUID_Location, 0, "Avenida", 1, mlidCamara).getKey();
		mlidRossio = Create(GUID_Location, 0, "Rossio", 1, mlidCamara).getKey();
		mlidSede = Create(GUID_Location, 0, "Sede", 1, mlidGrupo).getKey();
		// Only P-1 has a serial (member 8) and a street and postcode (members 12 and 14), which
		// the report expects as N-1 and "MORADA: Avenida da Liberdade".
		mlidE1 = Create(GUID_Equipment, 0, "P-1", 1, mlidStrada, 8, "N-1", 10, mlidAvenida, 12, "Avenida da Liberdade", 14, "1250-001").getKey();
		mlidE2 = Create(GUID_Equipment, 0, "P-2", 1, mlidAlpha, 10, mlidRossio).getKey();
		mlidE3 = Create(GUID_Equipment, 0, "P-3", 1, mlidStrada, 10, mlidSede).getKey();
		mlidE4 = Create(GUID_Equipment, 0, "P-4", 1, mlidStrada, 10, mlidSede).getKey();
		// The PB model has the main-board component type and IMP has no type, so of P-1's two
		// components Calculate picks PB-1 as the main board.
		UUID lidBoardModel = Create(GUID_CompModel, 0, "PB", 1, CompType_MainBoard).getKey();
		Create(GUID_Component, 0, "IMP-1", 1, Create(GUID_CompModel, 0, "IMP").getKey(), 3, mlidE1);
		mlidBoard = Create(GUID_Component, 0, "PB-1", 1, lidBoardModel, 3, mlidE1).getKey();
		// Saved fees are always active; a bill takes the fees in force before its date.
		for (String lstrFrom : new String[] {"2020-01-01", "2026-03-01"})
			Create(GUID_VerificationFees, 0, false, 1, new BigDecimal(lstrFrom.startsWith("2020") ? "2" : "3"), 2, new BigDecimal("3"),
					3, new BigDecimal("4"), 4, new BigDecimal("10"), 5, new BigDecimal("5"), 6, 2, 7, new BigDecimal("1.5"),
					8, Timestamp.valueOf(lstrFrom + " 00:00:00"));
	}

	/**
	 * A verification of the machine on the date, 900 s tested in 899 s and 1800 s in 1799 s, with the
	 * pairs given after.
	 */
	private static Verification Verify(UUID pidEquip, String pstrDate, Object... parrPairs) throws Exception {
		// A null date leaves member 7 empty; the serial test shows it is then filled with a date
		// in the current year.
		Timestamp ldtDate = pstrDate == null ? null : Timestamp.valueOf(pstrDate + " 00:00:00");
		// Members 9 and 10 span 900000 ms, that is 900 s, and members 36 and 37 span 1800000 ms,
		// that is 1800 s. The saved record holds 900 in member 11 and 1800 in member 38, next to
		// the measured 899 and 1799 in members 12 and 35.
		long llngStart = Timestamp.valueOf("2016-01-01 09:00:00").getTime();
		Object[] larrPairs = {1, pidEquip, 2, "obra a", 3, "EP-9", 5, false, 6, true, 7, ldtDate, 8, true, 9, new Timestamp(llngStart),
				10, new Timestamp(llngStart + 900000), 12, 899, 14, "S-77", 18, true, 19, false, 20, true, 21, false, 35, 1799,
				36, new Timestamp(llngStart), 37, new Timestamp(llngStart + 1800000)};
		// The caller's pairs go after the defaults, so a member such as 2 or 5 can appear twice;
		// the listing tests expect the later value, for example "obra b", to be the one stored.
		Object[] larrAll = new Object[larrPairs.length + parrPairs.length];
		System.arraycopy(larrPairs, 0, larrAll, 0, larrPairs.length);
		System.arraycopy(parrPairs, 0, larrAll, larrPairs.length, parrPairs.length);
		return Create(GUID_Verification, larrAll);
	}

	/**
	 * Any action other than the four named ones issues the report. Each call passes the record's
	 * current data rather than an edited copy.
	 */
	private static String Act(Verification pobjVer, String pstrAction) {
		return Outcome(() -> {
			switch (pstrAction) {
				case "approve": pobjVer.doVerificationApproval(pobjVer.getData()); break;
				case "reprove": pobjVer.doVerificationReproval(pobjVer.getData()); break;
				case "reopen": pobjVer.doVerificationReopen(pobjVer.getData()); break;
				case "declare": pobjVer.doVerificationDeclaration(pobjVer.getData()); break;
				default: pobjVer.IssueReport(pobjVer.getData());
			}
		});
	}

	@Test
	void verificationSerialsAndDefaults() throws Exception {
		// Serials are the year of member 7 and a four-digit count within that year. The two
		// undated records get 0001 and 0002 of the current year, and the 2015 record starts its
		// own count at 0001.
		String lstrYear = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));
		Verification lobjFirst = Verify(mlidE1, null);
		assertArrayEquals(new Object[] {lstrYear + "/0001", ADMIN, VerifState_Pending, false, 900, 1800},
				new Object[] {lobjFirst.getAt(0), lobjFirst.getAt(4), lobjFirst.getAt(23), lobjFirst.getAt(25), lobjFirst.getAt(11), lobjFirst.getAt(38)});
		assertTrue(((Timestamp)lobjFirst.getAt(7)).toString().startsWith(lstrYear));
		assertEquals(lstrYear + "/0002", Verify(mlidE2, null).getAt(0));
		assertEquals("2015/0001", Verify(mlidE2, "2015-06-01").getAt(0));
		// Giving member 24 makes member 25 true, while the first record, which has none, keeps
		// false.
		assertEquals(true, Verify(mlidE3, "2015-06-02", 24, Timestamp.valueOf("2015-07-01 00:00:00")).getAt(25));

		assertEquals("Relatório aprovado com sucesso.", Act(lobjFirst, "approve"));
		// Once approved, the record refuses a save of new values for members 3 and 23.
		assertEquals("Uma vez aprovada ou reprovada, a verificação não pode ser alterada.", Refusal(lobjFirst, 3, "EP-10", 23, VerifState_Approved));
	}

	@Test
	void calculateFillsFromUserMachineAndMainBoard() throws Exception {
		// MD-1's model has no component type, so it does not replace PB-1 as the main board.
		Create(GUID_Component, 0, "MD-1", 1, Create(GUID_CompModel, 0, "MD").getKey(), 3, mlidE1);
		Verification lobjVer = Verify(mlidE1, "2016-05-05");
		Object[] larrData = lobjVer.getData();
		lobjVer.Calculate(larrData);
		// Calculate fills 16 and 40 from ADMIN's decoration, 42 from the machine serial, 39 and 17
		// from the model name and dispatch, and 41 and 15 with the main board's key and name.
		assertArrayEquals(new Object[] {"CR-7", "12", "N-1", "Strada", "Despacho 123/2010", mlidBoard, "PB-1"},
				new Object[] {larrData[16], larrData[40], larrData[42], larrData[39], larrData[17], larrData[41], larrData[15]});
		Create(GUID_Component, 0, "PR-5555", 1, Create(GUID_CompModel, 0, "PR").getKey(), 3, mlidE2);
		Object[] larrNoBoard = Verify(mlidE2, "2016-05-05").getData();
		// Calculate is run on a new, unsaved instance with another record's data. P-2's only
		// component has an untyped model, so no main board is found and 41 and 15 stay null.
		Verification.GetInstance(NS, (UUID)null).Calculate(larrNoBoard);
		assertArrayEquals(new Object[] {null, null}, new Object[] {larrNoBoard[41], larrNoBoard[15]});

		Act(lobjVer, "approve");
		Act(lobjVer, "issue");
		// After the report is issued, Calculate is refused even on the record's own data.
		assertEquals("Uma vez o relatório emitido, a verificação não pode ser alterada.", Outcome(() -> lobjVer.Calculate(lobjVer.getData())));
	}

	@Test
	void approvalReprovalReopenDeclarationAndIssue() throws Exception {
		Verification lobjVer = Verify(mlidE1, "2016-05-05");
		assertEquals("Verificação não aprovada.", Act(lobjVer, "issue"));
		assertEquals("O relatório ainda não foi aprovado/reprovado.", Act(lobjVer, "reopen"));
		// The edited copy differs from the stored record in member 3, so approval is refused until
		// the change is saved.
		Object[] larrEdited = lobjVer.getData();
		larrEdited[3] = "EP-10";
		assertEquals("Deve gravar a verificação antes aprovar.", Outcome(() -> lobjVer.doVerificationApproval(larrEdited)));

		assertEquals("Relatório aprovado com sucesso.", Act(lobjVer, "approve"));
		assertEquals("O relatório já foi aprovado/reprovado.", Act(lobjVer, "reprove"));
		assertEquals("Relatório emitido com sucesso.", Act(lobjVer, "issue"));
		assertEquals("O relatório desta verificação já foi emitido.", Act(lobjVer, "issue"));
		// A new session drops the cached instances, so the next line reads what approval and issue
		// actually stored.
		NewSession();
		Verification lobjIssued = Verification.GetInstance(NS, lobjVer.getKey());
		// Approval stores the state and ADMIN in member 22, and issuing fills member 13.
		assertArrayEquals(new Object[] {VerifState_Approved, ADMIN}, new Object[] {lobjIssued.getAt(23), lobjIssued.getAt(22)});
		assertNotNull(lobjIssued.getAt(13));

		assertEquals("Relatório reaberto com sucesso.", Act(lobjIssued, "reopen"));
		// Reopening appends a letter to the serial and clears the approver and the issue field. A
		// second reopen gives B, and the next new 2016 record still gets 0002.
		assertArrayEquals(new Object[] {"2016/0001A", VerifState_Pending, null, null},
				new Object[] {lobjIssued.getAt(0), lobjIssued.getAt(23), lobjIssued.getAt(22), lobjIssued.getAt(13)});
		assertEquals("Relatório reprovado com sucesso.", Act(lobjIssued, "reprove"));
		assertEquals(VerifState_Rejected, Query("SELECT [State] FROM [tblVerification]"));
		Act(lobjIssued, "reopen");
		assertEquals("2016/0001B", Query("SELECT [Serial] FROM [tblVerification]"));
		assertEquals("2016/0002", Verify(mlidE2, "2016-05-06").getAt(0));

		assertEquals("Verificação declarada.", Act(lobjIssued, "declare"));
		// Declaring sets the flag and the declaration date together, and a second declaration is
		// refused.
		assertEquals(1, Query("SELECT [Is Declared] FROM [tblVerification] WHERE [Declaration Date] IS NOT NULL AND [PK] = ?", lobjIssued.getKey()));
		assertEquals("Esta verificação já foi declarada.", Act(lobjIssued, "declare"));
	}

	/**
	 * Tags become spaces and runs of spaces or &nbsp; collapse to one space, so expected phrases
	 * match with single spaces; other entities such as &plusmn; stay as written.
	 */
	private static String Text(Div pobjDiv) {
		return pobjDiv.toString().replaceAll("<[^>]*>", " ").replaceAll("(&nbsp;| )+", " ");
	}

	@Test
	void reportAndCertificateAcrossTheCutOffs() throws Exception {
		// With neither a selected report nor a key, printing is refused.
		assertEquals("Deve seleccionar o relatório a imprimir.", Outcome(() -> Verification.PrintReport(NS, new int[0], new Object[0], null, new Div())));
		// Each case gives a verification date, the logo file, the report references and the
		// certificate references expected for that date's period.
		String[][] larrCases = {
			{"2014-01-15", "ipac.JPG", "IMP-7.5.38 Rev.8", "PO-7.5-20 Rev. 12", "PO 7.5-20 Rev. 12", "IMP-7.5.51 Rev.1"},
			{"2016-05-05", "ipac.JPG", "IMP-7.5.38 Rev.9", "PO-7.5-20 Rev. 13", "PO 7.5-20 Rev. 13", "IMP-7.5.51 Rev.1"},
			{"2018-06-01", "ipac_2018.JPG", "IMP-7.5.38 Rev.12", "PO-7.5-20 Rev. 14", "PO 7.5-20 Rev. 14", "IMP-7.5.51 Rev.2"}};
		for (String[] larrCase : larrCases) {
			Verification lobjVer = Verify(mlidE1, larrCase[0], 22, mlidManager);
			Object[] larrData = lobjVer.getData();
			lobjVer.Calculate(larrData);
			// Members 15 and 16, found by Calculate, are saved so that the report shows PB-1 and
			// CR-7.
			Save(lobjVer, 15, larrData[15], 16, larrData[16]);
			String lstrSerial = (String)lobjVer.getAt(0);
			// A selection on member 1 refuses a report that is not yet issued, yet passing the key
			// directly prints it.
			assertEquals("O relatório desta verificação ainda não foi emitido.",
					Outcome(() -> Verification.PrintReport(NS, new int[] {1}, new Object[] {lobjVer.getKey()}, null, new Div())));

			Div ldiv = new Div();
			Verification.PrintReport(NS, new int[0], new Object[0], lobjVer.getKey(), ldiv);
			String lstrText = Text(ldiv);
			for (String lstrExpected : new String[] {"RELATÓRIO DE ENSAIO Nº " + lstrSerial, "MARCA: Marca X", "MODELO: Strada",
					"MODELO: Despacho 123/2010", "LOCAL DE INSTALAÇÃO: Avenida", "MORADA: Avenida da Liberdade", "CLIENTE: Câmara",
					"ENTIDADE PROPRIETÁRIA: Câmara MORADA: Praça do Município 1000-001 Lisboa", "DOC. REFº: obra a", " P-1 N-1 PB-1 ",
					"Cronómetro nº CR-7", "Nº DE OPERADOR: 12 (diretor técnico)", larrCase[2], larrCase[3]})
				assertTrue(lstrText.contains(lstrExpected), lstrExpected + " in " + lstrText);
			assertTrue(ldiv.toString().contains("src='../images/" + larrCase[1] + "'"));
			assertTrue(ldiv.toString().contains("src='data:image/png;base64,iVBORw0KGgoAAAAN'"), ldiv.toString());
			// Only the 2018 case prints the 1800 s test and the ±1% text.
			assertEquals(larrCase[0].startsWith("2018"), lstrText.contains("O ensaio aos 1800s"));
			assertEquals(larrCase[0].startsWith("2018"), lstrText.contains("&plusmn;1% de acordo com a Portaria n&ordm; 978/2009"));

			Act(lobjVer, "approve");
			Act(lobjVer, "issue");
			ldiv = new Div();
			// The certificate is printed only after the record is approved and issued.
			Verification.PrintCertificateReport(NS, new int[] {1}, new Object[] {lobjVer.getKey()}, null, ldiv);
			lstrText = Text(ldiv);
			for (String lstrExpected : new String[] {"CERTIFICADO N.º: " + lstrSerial, "Relatório de origem de certificado nº " + lstrSerial,
					"cronómetro CR-7", larrCase[4], larrCase[5], "Marca X"})
				assertTrue(lstrText.contains(lstrExpected), lstrExpected + " in " + lstrText);
		}
	}

	@Test
	void monthlyListingsAndShortList() throws Exception {
		Timestamp ldtMarch = Timestamp.valueOf("2026-03-15 00:00:00");
		// Member 5 true puts a machine in the Novos section, whose second amount is 0. The March
		// 2026 figures are 10 + 20 + 10 = 40 and 60 + 69 + 0 = 129, so T = 169.00 and 20% of T is
		// 33.80.
		Verify(mlidE1, "2026-03-02", 5, true, 24, ldtMarch);
		Verify(mlidE2, "2026-03-02", 2, "obra b", 24, ldtMarch);
		Verify(mlidE3, "2026-03-03", 2, "obra c", 24, ldtMarch);
		Verify(mlidE4, "2026-03-03", 2, "obra c", 24, ldtMarch);
		Verify(mlidE4, "2026-04-03", 24, Timestamp.valueOf("2026-04-15 00:00:00"));
		UUID lidMarch = (UUID)Query("SELECT [PK] FROM [tblMonth] WHERE [Name] LIKE '03%'");
		// Without the year, member 2, the listing is refused.
		assertEquals("Deve indicar o mês e ano que pretende visualizar.", Outcome(() -> Verification.PrintListings(NS, new int[] {1}, new Object[] {lidMarch}, null, new Div())));

		Div ldiv = new Div();
		Verification.PrintListings(NS, new int[] {1, 2}, new Object[] {lidMarch, 2026}, null, ldiv);
		String lstrText = Text(ldiv);
		assertTrue(lstrText.contains(" VERIFICAÇÕES DO MÊS DE MARÇO 2026 PARCÓMETROS COLECTIVOS Modelo: Alpha Reparados "), lstrText);
		assertTrue(lstrText.contains(" Câmara Rossio P-2 1 2026-03-02 10.00 60.00 Modelo: Strada Reparados "), lstrText);
		assertTrue(lstrText.contains(" Grupo - P-3, P-4 2 2026-03-03 20.00 69.00 Modelo: Strada Novos "), lstrText);
		assertTrue(lstrText.contains(" Câmara Avenida P-1 1 2026-03-02 10.00 0 Totais 4 40.00 129.00 T = Ts + Td = \"169.00 20% x T = \"33.80\" "), lstrText);

		ldiv = new Div();
		Verification.PrintShortList(NS, new int[] {1, 2}, new Object[] {lidMarch, 2026}, null, ldiv);
		lstrText = Text(ldiv);
		// The short list values sum to the listing's 20% x T: 2.00 + 14.00 + 17.80 = 33.80.
		assertTrue(lstrText.contains(" Entidade Obra Quantidade Valor Câmara (Avenida) OBRA A 1 2.00 Câmara (Rossio) OBRA B 1 14.00 Grupo OBRA C 2 17.80 Total 4 33.80 "), lstrText);

		Verify(mlidE3, "2023-05-10", 24, Timestamp.valueOf("2023-05-20 00:00:00"));
		Verify(mlidE4, "2023-05-10", 5, true, 2, "obra d", 24, Timestamp.valueOf("2023-05-20 00:00:00"));
		Verify(mlidE1, "2023-06-01", 24, Timestamp.valueOf("2023-06-20 00:00:00"));
		Verify(mlidE2, "2023-06-01", 24, Timestamp.valueOf("2023-06-20 00:00:00"));
		// A machine type with no model, used for P-5 to P-10, whose July 2023 rows appear without
		// a "Modelo" heading.
		UUID lidNoModel = Create(GUID_EquipType, 0, "Mural").getKey();
		for (Object[] larrMeter : new Object[][] {{"P-5", mlidAvenida, false}, {"P-6", mlidAvenida, false}, {"P-8", mlidSede, false}, {"P-10", mlidAvenida, true}})
			Verify(Create(GUID_Equipment, 0, larrMeter[0], 1, lidNoModel, 10, larrMeter[1]).getKey(), "2023-07-03", 5, larrMeter[2], 24, Timestamp.valueOf("2023-07-20 00:00:00"));
		// A client after the grouped one with a meter of the same model on the same day; two models at one place on one day.
		UUID lidNorte = Create(GUID_Location, 0, "Norte", 1, Create(GUID_Client, 0, "Parque", 6, false).getKey()).getKey();
		Verify(mlidE3, "2024-09-10", 24, Timestamp.valueOf("2024-09-20 00:00:00"));
		Verify(Create(GUID_Equipment, 0, "P-7", 1, mlidStrada, 10, lidNorte).getKey(), "2024-09-10", 24, Timestamp.valueOf("2024-09-20 00:00:00"));
		Verify(mlidE1, "2024-10-15", 24, Timestamp.valueOf("2024-10-20 00:00:00"));
		Verify(Create(GUID_Equipment, 0, "P-9", 1, mlidAlpha, 10, mlidAvenida).getKey(), "2024-10-15", 24, Timestamp.valueOf("2024-10-20 00:00:00"));
		// Each case holds a year, a month prefix, a pattern for the listing text and an optional
		// pattern for the short list.
		String[][] larrCases = {{"2023", "05", " Modelo: Strada Reparados .* Grupo - P-3 1 2023-05-10 10.00 40.00 Modelo: Strada Novos .* Grupo - P-4 1 2023-05-10 10.00 0 Totais .*", " Grupo OBRA A 1 10.00 Grupo OBRA D 1 2.00 "},
				{"2023", "06", " Modelo: Alpha Reparados .* Câmara Rossio P-2 1 .* Modelo: Strada Reparados .* Câmara Avenida P-1 1 2023-06-01 10.00 40.00 Totais .*"},
				{"2023", "07", " Câmara Avenida P-5, P-6 2 2023-07-03 .* Grupo - P-8 1 2023-07-03 .* Novos .* Câmara Avenida P-10 1 2023-07-03 .* Totais .*",
					" Câmara \\(Avenida\\) OBRA A 3 15.20 Grupo OBRA A 1 10.00 "},
				{"2024", "09", " Grupo - P-3 1 2024-09-10 10.00 40.00 Parque Norte P-7 1 2024-09-10 10.00 40.00 Totais .*",
					" Grupo OBRA A 1 10.00 Parque \\(Norte\\) OBRA A 1 10.00 "},
				{"2024", "10", " Modelo: Alpha .* Câmara Avenida P-9 1 .* Modelo: Strada .* Câmara Avenida P-1 1 .* 20% x T = \"20.00\" "}};
		for (String[] larrCase : larrCases) {
			Object[] larrMonth = {Query("SELECT [PK] FROM [tblMonth] WHERE [Name] LIKE ?", larrCase[1] + "%"), Integer.valueOf(larrCase[0])};
			ldiv = new Div();
			Verification.PrintListings(NS, new int[] {1, 2}, larrMonth, null, ldiv);
			assertTrue(Text(ldiv).matches(".*" + larrCase[2]), Text(ldiv));
			// The short list values each verification from the listing's groups: its total is the listing's 20% x T.
			String lstrTotal = Text(ldiv).replaceAll(".* Totais (\\d+) .*20% x T = \"([0-9.]+)\" .*", "Total $1 $2 ");
			ldiv = new Div();
			Verification.PrintShortList(NS, new int[] {1, 2}, larrMonth, null, ldiv);
			// The short list must end with the listing's count of verifications and its 20% x T
			// value.
			assertTrue(Text(ldiv).endsWith(lstrTotal) && Text(ldiv).matches(".*" + (larrCase.length > 3 ? larrCase[3] : "") + ".*"), lstrTotal + " in " + Text(ldiv));
		}
	}
}
