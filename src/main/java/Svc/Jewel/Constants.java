/*
 * Holds the application's fixed identifiers as public static final fields of a holder that cannot
 * be instantiated. Most are UUID keys, grouped by table and by the state, transaction, action,
 * location, component, file and worksheet kinds named above each group, followed by a few plain
 * String and int constants. Each UUID field is built by UUID.fromString while the class is
 * initialised, which happens the first time one of them is read, so one malformed literal would
 * make that initialisation fail with an ExceptionInInitializerError and leave the whole class
 * unusable. Callers share these instances, so identifiers obtained elsewhere must be compared with
 * equals rather than ==.
 */
package Svc.Jewel;

import java.util.UUID;

/**
 * Definição de todos os identificadores (GUID) das entidades da base de dados (UUID) e respectivos enumerados usados nas mesmas.
 */
public class Constants
{
	/**
	 * The private constructor stops the class being instantiated from outside, so every member is
	 * reached through the class name.
	 */
	private Constants(){}
	// TABLE CONSTANTS GUIDs
	public static final UUID GUID_Client = UUID.fromString("9D8E85E3-1F80-412D-BACE-040EBAEAADCE");
	public static final UUID GUID_Location = UUID.fromString("1EAE6E94-0A9B-4690-8CC2-0F72719BDF32");
	public static final UUID GUID_Equipment = UUID.fromString("87663035-625C-450D-97FC-ED5EAA1A3730");
	public static final UUID GUID_EquipType = UUID.fromString("32BDDCAA-F755-4BCB-926F-563D5EAFA285");
	public static final UUID GUID_EquipModel = UUID.fromString("A67A8734-80F0-4059-8A67-9FC000C11EBC");
	public static final UUID GUID_Component = UUID.fromString("A352AB26-27A4-4E2E-B6AF-9A22F7E55624");
	public static final UUID GUID_Requisition = UUID.fromString("BAF48466-127B-411B-84C1-38422BBBDFBB");
	public static final UUID GUID_Transaction = UUID.fromString("366B8F06-F800-4EB8-AFEF-C880700FA069");
	public static final UUID GUID_Incident = UUID.fromString("6A982AF8-0D0C-4710-8EEB-30722076973C");
	public static final UUID GUID_Request = UUID.fromString("8CF76683-21DB-4BCA-BE78-F8D21C4982B8");
	public static final UUID GUID_MalfSubtype = UUID.fromString("FB780AB6-57EB-4F0A-B37F-EEEDEE1DEEE2");
	public static final UUID GUID_MalfType = UUID.fromString("28F62812-54D4-44DF-B651-B0D854498919");
	public static final UUID GUID_CompModel = UUID.fromString("F226542B-D52F-4139-ACBB-7A11D6AAD5D5");
	public static final UUID GUID_Bill = UUID.fromString("1B279F3F-CF44-40E0-9246-0AE45F1E4EA1");
	public static final UUID GUID_BillComponent = UUID.fromString("87C66924-F253-4B2E-A38B-3C88E2A52AB4");
	public static final UUID GUID_Manufacturer = UUID.fromString("5A66A96A-909B-46C9-8480-4CBE6E7C6769");
	public static final UUID GUID_Month = UUID.fromString("E41CE0CA-B474-4B04-AAF2-6635EF6B115C");
	public static final UUID GUID_Compatibility = UUID.fromString("74706907-4B98-4ED3-9E6E-33DE06C47D1E");
	public static final UUID GUID_Worksheet = UUID.fromString("A8A8282D-E128-4FE8-8A64-2B7D9CAC6073");
	public static final UUID GUID_Operation = UUID.fromString("D3FF9617-5915-4B47-984E-FE4650E37747");
	public static final UUID GUID_Contract = UUID.fromString("0DCB9610-55DF-4433-82D6-59A5C674C588");
	public static final UUID GUID_ContractLocation = UUID.fromString("69D678EA-FE2E-4280-91C3-BCEA5E5C00D9");
	public static final UUID GUID_ClientEmail = UUID.fromString("492BD743-148F-40F2-AAFB-9FBF00D0D20B");
	public static final UUID GUID_Verification = UUID.fromString("50FD5497-CEC0-4119-83CA-A01B00BB394A");
	public static final UUID GUID_UserDecoration = UUID.fromString("F6CA88FC-5066-449B-83D4-A01B0111BEFC");
	public static final UUID GUID_Dispatch = UUID.fromString("EB7DF9E5-6E00-4492-941E-A01A010B5F0B");
	public static final UUID GUID_MobileDevice = UUID.fromString("B6A85CCF-57CE-415F-BFFB-A13B00C543CD");
	public static final UUID GUID_TSDSequence = UUID.fromString("A5CDB2E9-0450-41A0-AB7C-A13B00FA8166");
	public static final UUID GUID_Worksheet_Type = UUID.fromString("1097351A-C0C9-47E2-8E0B-E51328FDE927");
	public static final UUID GUID_Component_Type = UUID.fromString("AF6D1FDD-EAD2-4209-8516-B1EA89D04F54");
	public static final UUID GUID_OperationType = UUID.fromString("4C231798-5CDB-4B01-8111-FE2EA221147A");
	public static final UUID GUID_RequestSequence = UUID.fromString("7EAC0AF8-8B46-43F0-B49A-A1C5011A1481");
	public static final UUID GUID_MobileApp = UUID.fromString("8156408F-DFC7-4B5D-801F-A23700FB1555");
	public static final UUID GUID_VerificationFees = UUID.fromString("5A5A086A-5653-4874-81DE-A2FF00AF5A02");
	// Entity state IDs
	public static final UUID GenState_Open = UUID.fromString("37E4C70A-C91E-427B-BFB1-BC689EE49D78");
	/**
	 * Open and Closed are the only two generic state keys here. The request, component,
	 * verification and bill-component states below are kept as separate groups.
	 */
	public static final UUID GenState_Closed = UUID.fromString("D6707361-410E-4D6D-B21D-4B2233D5B303");
	// Request states
	public static final UUID ReqState_Created = UUID.fromString("17e83ec7-f824-42bd-ac80-85321c6477f8");
	/**
	 * These two literals are written in lower case, unlike the rest of the file. UUID.fromString
	 * parses both cases alike, so each value equals the one parsed from the upper-case spelling of
	 * the same digits.
	 */
	public static final UUID ReqState_Allocated = UUID.fromString("21a97a2e-ad9b-4503-95c5-9a8ff4c822ca");
	public static final UUID ReqState_Cancelled = UUID.fromString("864FF2E7-B6F8-4970-B0F2-CD513A76B423");
	public static final UUID ReqState_Closed = UUID.fromString("EAEB2F13-6A2A-4438-9632-65CE08F6F16A");
	// Component states
	public static final UUID CompState_ForDiagnosis = UUID.fromString("5DA6FF8A-B5BD-4363-B8DD-F5FB517C7B96");
	/**
	 * Component states form the largest state group, with eleven keys.
	 */
	public static final UUID CompState_Repaired = UUID.fromString("6FA58D45-CABC-4494-8BE4-8C0B5A328265");
	public static final UUID CompState_Operational = UUID.fromString("A9503893-933B-4B80-BA04-D4A55884EA33");
	public static final UUID CompState_ForSupplier = UUID.fromString("80BE5A1A-8C56-4670-85A1-4A7E986E79EC");
	public static final UUID CompState_UnderRepairs = UUID.fromString("DDA70BA4-40FD-461D-8000-CE581A3C548A");
	public static final UUID CompState_QControl = UUID.fromString("5FED1BD0-CF01-4676-9BC6-B381CAC28F52");
	/**
	 * Destroyed also appears as a transaction type and as a bill-component state, but the three
	 * fields hold different literals. A component-state key therefore never equals the transaction
	 * or bill key of the same name.
	 */
	public static final UUID CompState_Destroyed = UUID.fromString("C8295D67-202C-4357-8CC9-972DBFF057DA");
	public static final UUID CompState_Requested = UUID.fromString("5E6C2978-8265-40AD-9048-839C1BFC2B52");
	public static final UUID CompState_ToReplace = UUID.fromString("96770958-2BAC-4CDB-A8B2-42CFBE08D594");
	public static final UUID CompState_ForClient = UUID.fromString("D8909BFD-D4E7-4C42-BD78-CFD355B1159F");
	public static final UUID CompState_InternalRepairs = UUID.fromString("FED8158B-789F-4FAF-B71E-DB325BCB40E4");
	// Transaction types
	public static final UUID TranType_RemoveForRepairs = UUID.fromString("C3D9C41E-AF30-4583-B62A-66DD4624481B");
	/**
	 * There are fifteen transaction-type keys. Names that echo a component state, such as
	 * Destroyed, are still separate UUIDs and do not compare equal to that state.
	 */
	public static final UUID TranType_RemoveReplacement = UUID.fromString("068619DF-F5F2-4AD7-88F8-E91767624B71");
	public static final UUID TranType_WithdrawFromStock = UUID.fromString("0D826090-BB72-46FD-AA07-8A624FBE24F0");
	public static final UUID TranType_ReturnRepaired = UUID.fromString("F3B805F5-DA53-41F2-98FF-D5FF80D21A13");
	public static final UUID TranType_PlaceReplacement = UUID.fromString("B7E9A333-ABE7-43A2-ACDF-89712CAC6E10");
	public static final UUID TranType_LocalRepairs = UUID.fromString("19316ADD-6A74-474F-A348-67190AA106A6");
	public static final UUID TranType_ReturnToStock = UUID.fromString("E4B08B78-AE0D-482E-8C19-58329C74D9BB");
	public static final UUID TranType_Transfer = UUID.fromString("55F186F9-E331-4F80-A1A0-A7B19AE258C2");
	public static final UUID TranType_Creation = UUID.fromString("28F01998-A743-4E7F-B960-A7F058DB59C8");
	public static final UUID TranType_LabRepairs = UUID.fromString("75D25824-7387-4DB7-99C8-54978ED981EF");
	public static final UUID TranType_SentToSupplier = UUID.fromString("3766FC31-780B-4D1E-B672-B20244FF9816");
	public static final UUID TranType_Destroyed = UUID.fromString("46FCD965-9E84-41F7-84AB-468D3D1B7B61");
	public static final UUID TranType_SentBySupplier = UUID.fromString("D3A49B9E-60CC-46CC-9B17-47AC7F2EABBE");
	public static final UUID TranType_LeftByClient = UUID.fromString("BA9519A0-D4ED-44B0-B3F0-4F00D0E4214F");
	public static final UUID TranType_GivenToClient = UUID.fromString("80AAB595-79B0-4C85-9373-CB24F37657F7");
	// Malf Actions
	public static final UUID Action_None = UUID.fromString("BACE6C24-BF43-44A9-A1AB-AB9385C6D35B");
	/**
	 * The malfunction-action group has eight keys, including Action_None, so an action field can
	 * hold an explicit key for the case where nothing was done.
	 */
	public static final UUID Action_Local = UUID.fromString("544599A9-B77D-4EA3-ABFC-FD958F26517D");
	public static final UUID Action_Removed = UUID.fromString("E2681054-D51F-446C-AAFE-55D723B70CCE");
	public static final UUID Action_Replaced = UUID.fromString("1F469CA5-27C9-42FC-B95E-7C69BAEB44F1");
	public static final UUID Action_Returned = UUID.fromString("AB739F13-6E57-49F6-9F31-11F8BE461EA9");
	public static final UUID Action_ReturnOnly = UUID.fromString("73A613BE-26CD-42A0-AF99-B6BB8FDCA501");
	public static final UUID Action_Maintenance = UUID.fromString("B0C34213-B7A2-4684-A271-39AEBB3D88A0");
	public static final UUID Action_ReloadTape = UUID.fromString("F93577F1-C6BF-4024-8393-9D769BA05D03");
	// Location types
	public static final UUID LocType_Stock = UUID.fromString("044AAC30-4ABC-497A-9F30-72D00B259523");
	// Component types
	public static final UUID CompType_MainBoard = UUID.fromString("2CDBA4E4-D7A9-4613-96EF-739C9B001F62");
	//Files Spec. Type
	public static final UUID FileSpec_Report = UUID.fromString("A193607C-B52A-458E-BF40-64624840F89F");
	/**
	 * The three file-spec keys are independent of the worksheet types that follow, even though
	 * both groups mention repairs.
	 */
	public static final UUID FileSpec_RepairReport = UUID.fromString("8E28465F-DC99-47BF-B1B1-A1AC00CA1478");
	public static final UUID FileSpec_InvoiceReport = UUID.fromString("296FD9CE-F1C3-4F4B-A4C7-A28B00F4C304");	
	//WorkSheet Type
	public static final UUID WSType_Diag = UUID.fromString("406389DD-4A3D-4899-8653-02555A17EF3C");
	/**
	 * There are four worksheet-type keys; the external repairs type is a distinct UUID from the
	 * plain repairs type.
	 */
	public static final UUID WSType_Repairs = UUID.fromString("0F1BC2C0-9A32-47E5-850F-70AE1730FACB");
	public static final UUID WSType_RepairsExternal = UUID.fromString("FC7C2185-D08B-4028-9763-A1B20127A63D");
	public static final UUID WSType_QC = UUID.fromString("BE52D91B-076A-4DE5-BC74-2AD2BB38B172");
	// Verification states
	public static final UUID VerifState_Approved = UUID.fromString("911FD160-CBC8-47CB-BEFC-A12700CCC49E"); 
	/**
	 * Verification states are Approved, Pending and Rejected, kept apart from the generic Open and
	 * Closed pair.
	 */
	public static final UUID VerifState_Pending = UUID.fromString("60A4E062-D3FE-4D5B-B411-A12700CCCE7A");
	public static final UUID VerifState_Rejected = UUID.fromString("656DDE06-BE8E-47FB-9930-A12700CCD6B3");
	// Bill comp state
	public static final UUID BillCompState_Undifined = UUID.fromString("854F4111-73B6-4335-A4D7-A1AA00E0A2D7");	
	/**
	 * Bill-component states are three keys, one of them for the undefined case, so a bill
	 * component can carry an explicit key even before it is classified.
	 */
	public static final UUID BillCompState_Destroyed = UUID.fromString("E7E9914B-22EB-4DC6-873F-A1AA00E08CA6");
	public static final UUID BillCompState_Repaired = UUID.fromString("953AD103-69EB-45BD-B6D4-A1AA00E09906");
	
	// GENERAL CONSTANTS
	public static final String REQUEST_ORIGIN_STUB = "Detecção Local";
	/**
	 * This is an int compile-time constant, so javac copies its value into every class that reads
	 * it. A change takes effect only after those classes are recompiled, and the same holds for
	 * the String constants around it.
	 */
	public static final int DEFAULT_OPERATOR_NUMBER = 99;
	/**
	 * The separator is a one-character String rather than a char, so it joins directly through
	 * string concatenation. If it were passed to a regex-based method such as String.split it
	 * would need quoting, because a bare dot there matches any character.
	 */
	public static final String TSD_SEPARATOR = ".";
	/**
	 * The sequence start is text, not a number, so numeric work on it needs an explicit parse such
	 * as Integer.parseInt.
	 */
	public static final String START_SEQUENCE_NUMBER = "1";
	/**
	 * As a compile-time String constant this value is interned, but strings built at run time are
	 * separate objects. Comparisons against it therefore need equals rather than ==.
	 */
	public static final String AGIR_WEBAPP_IMEI = "00000000000000";

}
