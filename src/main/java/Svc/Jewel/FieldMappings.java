/*
 * Gives each stored entity a nested holder of int constants naming the zero-based position of each
 * of its fields, so code can read a field by index while still showing which field it means. The
 * nested classes are independent of one another, so the same name can map to different positions
 * in different entities: DEVICE_IMEI is 14 for requests but 20 for incidents. The values are
 * compile-time constants, so they are copied into the classes that use them and can serve as
 * switch case labels. After any renumbering, every caller must be recompiled to pick up the new
 * positions.
 */
package Svc.Jewel;

/**
 * Classe com definição dos índices dos campos das entidades da base de dados.
 * <p>
 * Permite aceder aos campos do esquema pelo índice sem perder a legibilidade do código.
 */
public class FieldMappings
{
	// Request fields mappings
	public static final class RequestFieldsMapping
	{
		/**
		 * Request indices run from 0 to 14 with no gaps, one per field in schema order. Inserting
		 * a field in the middle means shifting every later index up by one.
		 */
		public static final int REQUEST_DATE = 0;
		public static final int SOURCE = 1;
		public static final int LOCATION = 2;
		public static final int CONTACT = 3;
		public static final int DESCRIPTION = 4;
		public static final int REQUEST_STATE = 5;
		public static final int REQUEST_EQUIP = 6;
		public static final int REQUEST_MALFUNCTION = 7;
		public static final int TECHINICIAN = 8;
		public static final int PRE_STATE = 9;
		public static final int INTERVENTION_DEADLINE = 10;
		public static final int TOTAL_TIME = 11;
		public static final int TRANSPORT_DOC = 12; // Transport guide document
		public static final int REQ_GEN_SEQUENCE = 13;
		public static final int DEVICE_IMEI = 14;
	}

	// Incident fields mappings
	public static final class IncidentFieldsMapping
	{
		/**
		 * Incident indices run from 0 to 20 without gaps. LOCATION is 14 and DESCRIPTION is 6
		 * here, not the 2 and 4 used by the request mapping above.
		 */
		public static final int USER = 0;
		public static final int TIMESTAMP = 1;
		public static final int EQUIPMENT = 2;
		public static final int TICKET_TAPE = 3;
		public static final int COMPONENT = 4;
		public static final int MALFUNCTION = 5;
		public static final int DESCRIPTION = 6;
		public static final int REPLACEMENT = 7;
		public static final int CLIENT_DESCRIPTION = 8;
		public static final int NOTES = 9;
		public static final int REQUEST_NUMBER = 10;
		public static final int REQUEST = 11;
		public static final int REPORT_STATE = 12;
		public static final int ACTION = 13;
		public static final int LOCATION = 14;
		public static final int TSD_NUMBER = 15;
		public static final int AUX_DATE = 16;
		public static final int LENGHT_HOURS = 17;
		public static final int TICKET_TAPE_DEFECT = 18;
		public static final int GEN_SEQUENCE_NUMBER = 19;
		public static final int DEVICE_IMEI = 20;
	}
	
	// Equipment fields mappings
	public static final class EquipmentFieldsMapping
	{
		/**
		 * Equipment fields run from 0 to 14. ADDRESS1 and ADDRESS2 sit at 12 and 13 here, while
		 * LocationFieldsMapping places its own ADDRESS1 and ADDRESS2 at 2 and 3.
		 */
		public static final int SERIAL_NBR = 0;
		public static final int EQUIP_TYPE = 1;
		public static final int WARRANTY_MONTH = 2;
		public static final int WARRANTY_YEAR = 3;
		public static final int CLIENT = 4;
		public static final int DOOR_KEY_NBR = 5;
		public static final int VAULT_KEY_NBR = 6;
		public static final int CLIENT_ZONE_NBR = 7;
		public static final int CLIENT_NBR = 8;
		public static final int STOCK = 9;
		public static final int OWNING_LOCATION = 10;
		public static final int CURRENT_LOCATION = 11;
		public static final int ADDRESS1 = 12;
		public static final int ADDRESS2 = 13;	
		public static final int ZIP_CODE = 14;
	}

	// Component fields mappings
	public static final class ComponentFieldsMapping
	{
		/**
		 * Component fields run from 0 to 12. SERIAL_NBR is 0 here just as in the equipment
		 * mapping, but the two indices point into different entities' schemas.
		 */
		public static final int SERIAL_NBR = 0;
		public static final int COMP_MODEL = 1;
		public static final int ORIG_EQUIP = 2;
		public static final int CURRENT_EQUIP = 3;
		public static final int WARRANTY_MONTH = 4;
		public static final int WARRANT_YEAR = 5;
		public static final int CURRENT_STOCK = 6;
		public static final int ORIG_STOCK = 7;
		public static final int TECHNICIAN = 8;
		public static final int OWNING_LOCATION = 9;
		public static final int CURRENT_LOCATION = 10;
		public static final int COMP_STATE = 11;
		public static final int COMP_MALFCT = 12;
	}
	
	// Component model fields mappings
	public static final class ComponentModelFieldsMapping
	{
		public static final int MODEL = 0;
		public static final int COMP_TYPE = 1;
		public static final int COMP_SUPPLIER = 2;
	}
	
	// Malfunction subtype fields mappings
	public static final class MalfunctionSubtypeFieldsMapping
	{
		/**
		 * Malfunction subtype indices run from 0 to 5. FR_DESCRIPTION is 2, the same position it
		 * has in the malfunction type mapping below, while the CL_ fields appear only in this
		 * mapping.
		 */
		public static final int DESCRIPTION = 0;
		public static final int PARENT_MALFUNC = 1;
		public static final int FR_DESCRIPTION = 2;
		public static final int FR_RESOLUTION = 3;
		public static final int CL_DESCRIPTION = 4;
		public static final int CL_RESOLUTION = 5;
	}
	
	// Malfunction type fields mappings
	public static final class MalfunctionTypeFieldsMapping
	{
		public static final int DESCRIPTION = 0;
		public static final int SUPLLIER_CODE = 1;
		public static final int FR_DESCRIPTION = 2;
		public static final int EQUIP_TYPE = 3;
	}
	
	// Verification fields mappings
	public static final class VerificationFieldsMapping
	{
		/**
		 * Verification is the widest mapping, with named indices 0 to 25 in one unbroken run and
		 * four more further on.
		 */
		public static final int SERIAL = 0;
		public static final int EQUIPEMENT = 1;
		public static final int REF_DOC = 2;
		public static final int EPROM = 3;
		public static final int VERIF_USER = 4;
		public static final int ISNEW = 5;
		public static final int LABCHECK = 6;
		public static final int DATE = 7;
		public static final int PAYABLES = 8;
		public static final int START_TIME = 9;
		public static final int END_TIME = 10;
		public static final int NOMINAL_TIME = 11;
		public static final int REAL_TIME = 12;
		public static final int REPORT_DATE = 13;
		public static final int SEAL = 14;
		public static final int MAIN_BOARD = 15;
		public static final int TIMER = 16;
		public static final int DISPATCH = 17;
		public static final int SCHEDULED = 18;
		public static final int SUBSCRIPTION = 19;
		public static final int PRINTER_VALIDATION = 20;
		public static final int CARD_READER = 21;
		public static final int TECHNICAL_MANAGER = 22;
		public static final int VERIFICATION_STATE = 23;
		public static final int DECLARATION_DATE = 24;
		public static final int IS_DECLARED = 25;
		
		// Indexes outside the sequence of the fields above
		public static final int START_TIME_1800 = 36;
		public static final int END_TIME_1800 = 37;
		public static final int REAL_TIME_1800 = 35;
		public static final int NOMINAL_TIME_1800 = 38;
	}
	
	
	// Mobile Device fields mappings
	public static final class MobileDeviceFieldsMapping
	{
		public static final int IMEI = 0;
		public static final int DEVICE_CODE = 1;
	}
	
	// TSDSequence fields mappings
	public static final class TSDSequenceFieldsMapping
	{
		/**
		 * TSD sequences hold DEVICE, SEQUENCE and DATE at 0, 1 and 2. ReqSequenceFieldsMapping
		 * holds the same three names in reverse order, so an index from one mapping cannot be
		 * reused for the other.
		 */
		public static final int DEVICE = 0;
		public static final int SEQUENCE = 1;
		public static final int DATE = 2;
	}
	
	// User decoration fields mappings
	public static final class UserDecorationFieldsMapping
	{
		/**
		 * User decoration fields run from 0 to 4.
		 */
		public static final int USER = 0;
		public static final int TIMER = 1;
		public static final int OPERATOR_NBR = 2;
		public static final int SIGNATURE = 3;
		public static final int SUPERVISOR = 4;
	}

	// Worksheet fields mapping
	public static final class WorksheetFieldsMapping
	{
		/**
		 * Worksheet fields run from 0 to 5, with USER last at 5, whereas OperationFieldsMapping
		 * puts its USER at 1.
		 */
		public static final int OWNER = 0;
		public static final int TYPE = 1;
		public static final int DATE_CREATED = 2;
		public static final int STATE = 3;
		public static final int DATE_CLOSED = 4;
		public static final int USER = 5;
	}
	
	// Operation fields mapping
	public static final class OperationFieldsMapping
	{
		/**
		 * Operation fields run from 0 to 4, with SHEET first.
		 */
		public static final int SHEET = 0;
		public static final int USER = 1;
		public static final int TIMESTAMP = 2;
		public static final int OP_TYPE = 3;
		public static final int COMMENTS = 4;
	}
	
	// RequestGenerationSequence field mapping
	public static final class ReqSequenceFieldsMapping
	{
		/**
		 * Here DATE is 0 and DEVICE is 2, the reverse of the TSD sequence mapping; only SEQUENCE
		 * keeps the same index, 1, in both.
		 */
		public static final int DATE = 0;
		public static final int SEQUENCE = 1;
		public static final int DEVICE = 2;
	}
	
	// VerificationFees field mapping
	public static final class VerificationFeesFieldsMapping
	{
		/**
		 * Verification fee fields run from 0 to 7 with no gaps.
		 */
		public static final int ACTIVEROW = 0;
		public static final int RATEBASE = 1;
		public static final int FIXEDCOEF = 2;
		public static final int TRAVELCOEF = 3;
		public static final int SERVICERATE = 4;
		public static final int AVERAGEDISTANCE = 5;
		public static final int INSTANCETHRESHOLD = 6;
		public static final int SCALEFACTOR = 7;
	}	
	
	// Location fields mapping
	public static final class LocationFieldsMapping
	{
		/**
		 * Location fields run from 0 to 10 with no gaps.
		 */
		public static final int NAME = 0;
		public static final int ENTITY = 1;
		public static final int ADDRESS1 = 2;
		public static final int ADDRESS2 = 3;
		public static final int CONTACT = 4;
		public static final int NOTES = 5;
		public static final int TYPE = 6;
		public static final int TECHNICIAN = 7;
		public static final int DISTANCE = 8;
		public static final int TRAVELTIME = 9;
		public static final int PROJECT = 10;
	}
}
