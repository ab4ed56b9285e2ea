/*
 * Checks request numbering and state changes, cancel and reactivate, invoice and cancel invoice,
 * mobile device validation, and user and client lookups. Request numbers embed the current year,
 * so YEAR supplies that part of every expected number. Refused actions return a message, which the
 * tests compare as text obtained through Outcome or Refusal.
 */
package Svc.Jewel;

import Jewel.Engine.Engine;
import Jewel.Engine.SysObjects.JewelEngineException;
import Jewel.Engine.SysObjects.ObjectBase;

import Svc.Jewel.Objects.Client;
import Svc.Jewel.Objects.MobileDevice;
import Svc.Jewel.Objects.Request;
import Svc.Jewel.Objects.UserClient;
import Svc.Jewel.Objects.UserDecoration;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static Svc.Jewel.Constants.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Service requests, mobile devices and user lookups.
 */
class RequestTest extends HostFixture {
	/**
	 * Read once when the class loads, from the default calendar.
	 */
	private static final String YEAR = Integer.toString(Calendar.getInstance().get(Calendar.YEAR));

	@Test
	void requestNumbersDefaultsAndStates() throws Exception {
		Request lobjFirst = Create(GUID_Request, 1, "Telefone");
		assertEquals("P." + YEAR + ".00.99.000001", lobjFirst.getAt(13));
		assertArrayEquals(new Object[] {false, ReqState_Created}, new Object[] {lobjFirst.getAt(15), lobjFirst.getAt(5)});
		assertNotNull(lobjFirst.getAt(0));
		// A second request takes the next counter value for the same prefix.
		assertEquals("P." + YEAR + ".00.99.000002", Create(GUID_Request).getAt(13));
		// The number follows the newest row, though an older one was stored after it.
		Create(GUID_RequestSequence, 0, Timestamp.valueOf("2020-01-01 00:00:00"), 1, "1", 2, DEFAULT_DEVICE);
		assertEquals("P." + YEAR + ".00.99.000003", Create(GUID_Request).getAt(13));
		// The assertion counts the forty results only; it does not compare them.
		assertEquals(40, Together(() -> Create(GUID_Request).getAt(13)).size());

		// With a decoration value "7" for the admin and a device with code 3, a request given that
		// IMEI gets the middle segments 03.07, and its counter starts again at 000001.
		Create(GUID_UserDecoration, 0, ADMIN, 2, "7");
		Create(GUID_MobileDevice, 0, "356938035643809", 1, 3);
		assertEquals("P." + YEAR + ".03.07.000001", Create(GUID_Request, 14, "356938035643809").getAt(13));
		// An IMEI with no registered device is refused.
		assertEquals("IMEI de dispositivo inválido.", Refusal(Request.GetInstance(NS, (UUID)null), 14, "111111111111111"));

		UUID lidTech = NewUser("Técnico");
		// Setting a technician moves the state to Allocated and clearing it returns it to Created,
		// while the number set at creation stays the same.
		assertEquals(ReqState_Allocated, Save(lobjFirst, 8, lidTech).getAt(5));
		assertEquals(ReqState_Created, Save(lobjFirst, 8, null).getAt(5));
		assertEquals("P." + YEAR + ".00.99.000001", lobjFirst.getAt(13));
		// Once the request is closed with a technician, removing the technician and cancelling are
		// both refused.
		Save(lobjFirst, 5, ReqState_Closed, 8, lidTech);
		assertEquals("Não pode retirar alocação a um técnico.", Refusal(lobjFirst, 8, null));
		assertEquals("Não pode fazer alterações a um pedido cancelado.", Refusal(lobjFirst, 5, ReqState_Cancelled));
	}

	@Test
	void cancelAndReactivate() throws Exception {
		Request lobjNew = Request.GetInstance(NS, (UUID)null);
		// On a request that was never saved, both cancel and reactivate are refused before
		// anything is written.
		assertEquals("Este pedido ainda não foi gravado e não precisa de ser cancelado.", Outcome(() -> lobjNew.CancelRequest(lobjNew.getData())));
		assertEquals("Este pedido não está cancelado.", Outcome(() -> lobjNew.ReactivateRequest(lobjNew.getData())));

		Request lobjReq = Save(lobjNew, 8, ADMIN);
		assertEquals("Este pedido não está cancelado.", Outcome(() -> lobjReq.ReactivateRequest(lobjReq.getData())));
		assertEquals("Pedido cancelado com sucesso.", Outcome(() -> lobjReq.CancelRequest(lobjReq.getData())));
		// A new session and reload prove that the cancellation was stored, with the earlier state
		// kept at index 9.
		NewSession();
		Request lobjCancelled = Request.GetInstance(NS, lobjReq.getKey());
		assertArrayEquals(new Object[] {ReqState_Cancelled, ReqState_Created}, new Object[] {lobjCancelled.getAt(5), lobjCancelled.getAt(9)});
		assertEquals("Este pedido já está cancelado.", Outcome(() -> lobjCancelled.CancelRequest(lobjCancelled.getData())));
		assertEquals("Pedido reactivado com sucesso.", Outcome(() -> lobjCancelled.ReactivateRequest(lobjCancelled.getData())));
		// Reactivation restores that earlier state and clears the stored previous state in the
		// table.
		assertEquals(ReqState_Created, Query("SELECT [State] FROM [tblRequest]"));
		assertNull(Query("SELECT [Previous State] FROM [tblRequest]"));
	}

	@Test
	void invoiceAndCancelInvoice() throws Exception {
		Request lobjNew = Request.GetInstance(NS, (UUID)null);
		assertEquals("Este pedido não está gravado.", Outcome(() -> lobjNew.InvoiceRequest(lobjNew.getData())));
		assertEquals("Este pedido não está gravado.", Outcome(() -> lobjNew.CancelInvoice(lobjNew.getData())));

		Request lobjReq = Save(lobjNew);
		assertEquals("Este pedido não foi facturado.", Outcome(() -> lobjReq.CancelInvoice(lobjReq.getData())));
		// InvoiceRequest updates the passed array itself at index 15 as well as the stored column,
		// and CancelInvoice undoes both.
		Object[] larrData = lobjReq.getData();
		lobjReq.InvoiceRequest(larrData);
		assertEquals(true, larrData[15]);
		assertEquals(1, Query("SELECT [Invoiced] FROM [tblRequest]"));
		assertEquals("Este pedido já foi facturado.", Outcome(() -> lobjReq.InvoiceRequest(lobjReq.getData())));
		lobjReq.CancelInvoice(larrData);
		assertEquals(false, larrData[15]);
		assertEquals(0, Query("SELECT [Invoiced] FROM [tblRequest]"));
	}

	@Test
	void mobileDevicesAndAppAccess() throws Exception {
		MobileDevice lobjNew = MobileDevice.GetInstance(NS, (UUID)null);
		// An IMEI must have 15 digits: 13 digits is reported as two missing, 17 as two extra, and
		// the code accepts at most two digits.
		assertEquals("Falta(m) 2 dígito(s).", Refusal(lobjNew, 0, "3569380356438", 1, 1));
		assertEquals("Existe(m) 2 dígito(s) a mais.", Refusal(lobjNew, 0, "35693803564380912", 1, 1));
		assertEquals("Existem caracteres não válidos no campo IMEI.", Refusal(lobjNew, 0, "35693803564380X", 1, 1));
		assertEquals("Código permite apenas dois dígitos.", Refusal(lobjNew, 0, "356938035643809", 1, 123));
		assertEquals("Preencha o campo IMEI do dispositivo.", Refusal(lobjNew, 0, null, 1, 1));
		assertEquals("Preencha o campo Código do dispositivo.", Refusal(lobjNew, 0, "356938035643809", 1, null));

		// After one device is saved, creating another with the same IMEI or the same code is
		// refused.
		Save(lobjNew, 0, "356938035643809", 1, 12);
		assertEquals("IMEI já registado.", assertThrows(JewelEngineException.class,
				() -> Create(GUID_MobileDevice, 0, "356938035643809", 1, 13)).getMessage());
		assertEquals("Código de dispositivo já registado.", assertThrows(JewelEngineException.class,
				() -> Create(GUID_MobileDevice, 0, "356938035643810", 1, 12)).getMessage());

		assertNotNull(Create(GUID_MobileApp).getAt(0));
	}

	@Test
	void userAndClientLookups() throws Exception {
		// Returns null while the user has no decoration.
		assertNull(UserDecoration.GetByUser(NS, ADMIN));
		UserDecoration lobjDeco = Create(GUID_UserDecoration, 0, ADMIN, 1, "T-1", 2, "5");
		assertEquals(lobjDeco.getKey(), UserDecoration.GetByUser(NS, ADMIN).getKey());
		assertEquals("Administrador", lobjDeco.getUser().getFullName());
		// A decoration created without index 0 has no user.
		assertNull(((UserDecoration)Create(GUID_UserDecoration, 1, "T-2")).getUser());

		Client lobjClient = Create(GUID_Client, 0, "Câmara Municipal");
		Client lobjOther = Create(GUID_Client, 0, "Empresa");
		Create(GUID_ClientEmail, 0, "geral@camara.pt", 1, lobjClient.getKey());
		Create(GUID_ClientEmail, 0, "obras@camara.pt", 1, lobjClient.getKey());
		Create(GUID_ClientEmail, 0, "geral@empresa.pt", 1, lobjOther.getKey());
		ObjectBase[] larrEmails = lobjClient.GetCurrentEmails();
		// Only the two addresses linked to this client come back; the other client's address is
		// excluded.
		assertArrayEquals(new Object[] {"geral@camara.pt", "obras@camara.pt"}, new Object[] {larrEmails[0].getAt(0), larrEmails[1].getAt(0)});
		assertEquals(2, larrEmails.length);

		// This entity has no named constant here, so its GUID is written out.
		UUID lidUserClient = UUID.fromString("772DD5AD-9E84-474E-BF6A-111F2233001B");
		UserClient lobjUserClient = Create(lidUserClient, 0, ADMIN, 1, lobjClient.getKey());
		assertEquals("admin@Câmara Municipal", lobjUserClient.getLabel());
		UUID lidKey = lobjUserClient.getKey();
		// The label combines user name and client name, and it is read again after a new session
		// loads the object through the engine.
		NewSession();
		assertEquals("admin@Câmara Municipal", ((UserClient)Engine.GetWorkInstance(Engine.FindEntity(NS, lidUserClient), lidKey)).getLabel());
	}
}
