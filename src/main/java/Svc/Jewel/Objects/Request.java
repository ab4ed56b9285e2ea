/*
 * Service request record with its own numbering and state handling. OnValidate runs before a save
 * and builds the request number in field 13. That number comes from the device found by the IMEI
 * in field 14 (or the web app's IMEI), the current user's operator number and a per-device
 * sequence. OnValidate then sets the creation time and moves the state in field 5 between created
 * and allocated according to field 8. CancelRequest, ReactivateRequest, InvoiceRequest and
 * CancelInvoice each change the state or the invoiced flag in field 15, save through a new
 * MasterDB connection, and undo the change in memory if the save fails.
 */
package Svc.Jewel.Objects;

import Jewel.Engine.DataAccess.MasterDB;
import Jewel.Engine.Engine;
import Jewel.Engine.Implementation.Entity;
import Jewel.Engine.Interfaces.IEntity;
import Jewel.Engine.SysObjects.JewelEngineException;
import Jewel.Engine.SysObjects.ObjectBase;

import Svc.Jewel.AgirException;
import Svc.Jewel.Constants;

import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class Request extends ObjectBase {

    public static Request GetInstance(java.util.UUID pidNameSpace, java.util.UUID pidKey)
            throws InvocationTargetException, JewelEngineException, SQLException {
        return (Request)Engine.GetWorkInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_Request),
                pidKey);
    }

    public static Request GetInstance(java.util.UUID pidNameSpace, ResultSet prsRecords)
            throws SQLException, JewelEngineException {
        return (Request)Engine.GetWorkInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_Request),
                prsRecords);
    }

    public void Initialize() {
    }

    public String OnValidate(Object[] parrData){
        // Field 15 is the invoiced flag; InvoiceRequest and CancelInvoice unbox it, so it must not
        // stay null.
        if(parrData[15] == null) parrData[15] = false;

        // A number is generated only while field 13 is empty. getNextSequence saves its sequence
        // row here, before the request itself is saved. Errors from the device lookup or the
        // sequence come back as the validation message.
        if(parrData[13] == null){
            try {
                MobileDevice lobjMobDevice;

                if(parrData[14] != null)
                    lobjMobDevice = getMobileDevice(parrData[14].toString());
                else lobjMobDevice = getMobileDevice(Constants.AGIR_WEBAPP_IMEI);

                parrData[13] = generateNumberForRequest((Integer) lobjMobDevice.getAt(1), getNextSequence(lobjMobDevice));
            } catch (InvocationTargetException e) {
                return e.getMessage();
            } catch (SQLException e) {
                return e.getMessage();
            } catch (JewelEngineException e){
                return e.getMessage();
            } catch (AgirException e){
                return e.getMessage();
            }
        }

        if(parrData[0] == null) parrData[0] = new Timestamp(new Date().getTime());
        // A request with no state is new: it starts as created and skips the rules below, even if
        // field 8 is already set.
        if(parrData[5] == null) {
            parrData[5] = Constants.ReqState_Created;
            return "";
        }

        if(((UUID)parrData[5]).equals(Constants.ReqState_Cancelled))
            return "Não pode fazer alterações a um pedido cancelado.";

        // Created and allocated follow field 8: setting it moves created to allocated, and
        // clearing it moves allocated back to created. Cancelled is refused above, and any other
        // state is refused when field 8 is empty.
        if(((UUID)parrData[5]).equals(Constants.ReqState_Created)){
                if(parrData[8] != null)
                    parrData[5] = Constants.ReqState_Allocated;
                return "";
            }

        if(((UUID)parrData[5]).equals(Constants.ReqState_Allocated)){
            if (parrData[8] == null)
                parrData[5] = Constants.ReqState_Created;
            return "";
        }

        if(parrData[8] == null) return "Não pode retirar alocação a um técnico.";

        return "";
    }

    /**
     * Builds the request number. Example: device code 3, operator number 7 and sequence 42 give P,
     * the current year, 03, 07 and 000042, joined by TSD_SEPARATOR. The widths are minimums, so a
     * device code of 123 stays three digits.
     */
    private String generateNumberForRequest(int deviceCode, int nextSequence) throws AgirException {
        int operatornumber;
        UUID current = Engine.getCurrentUser();
        UserDecoration userDecor = UserDecoration.GetByUser(Engine.getCurrentNameSpace(),current);

        // Field 2 of the user's decoration must hold an integer; a user with no decoration gets
        // the default operator number.
        if(userDecor != null) operatornumber = Integer.parseInt(userDecor.getAt(2).toString());
        else operatornumber = Constants.DEFAULT_OPERATOR_NUMBER;

        StringBuilder builder = new StringBuilder();

        builder.append("P")
                .append(Constants.TSD_SEPARATOR)
                .append(Calendar.getInstance().get(Calendar.YEAR))
                .append(Constants.TSD_SEPARATOR)
                .append(String.format("%02d", deviceCode))
                .append(Constants.TSD_SEPARATOR)
                .append(String.format("%02d", operatornumber))
                .append(Constants.TSD_SEPARATOR)
                .append(String.format("%06d", nextSequence));

        return builder.toString();
    }

    /**
     * Reads every sequence row for the device in date order, takes the last (newest) row, adds 1,
     * and saves that as a new row. A device with no rows starts at 1. Stored values must parse as
     * integers. One caller at a time, so requests saved together never share a number.
     */
    private static synchronized int getNextSequence(MobileDevice lobjMobDevice) throws InvocationTargetException, JewelEngineException, SQLException, AgirException {
        // Stored in field 0, which later calls sort by, so the new row becomes the newest one.
        Timestamp time = new Timestamp(new Date().getTime());
        IEntity lrefEntitySequence;
        MasterDB ldb;
        ArrayList<ObjectBase> larrAux = new ArrayList<>();
        ResultSet lrsInfo;
        int nextSequenceInt;

        try{
            lrefEntitySequence = Entity.GetInstance(Engine.FindEntity(Engine.getCurrentNameSpace(), Constants.GUID_RequestSequence));
            ldb = new MasterDB();
        } catch (Throwable e) {
            throw new AgirException(e.getMessage(), e);
        }

        try {
            // A tabela RequestSequence têm no campo 2 a referência para o MobileDevice que descreve a sequencia do pedido
            lrsInfo = lrefEntitySequence.SelectByMembers(ldb, new int[]{2}, new Object[]{lobjMobDevice.getKey()}, new int[]{0});
        } catch (Throwable e) {
            try {
                ldb.Disconnect();
            } catch (Throwable e1) { }

            throw new AgirException(e.getMessage(), e);
        }

        try {
            while(lrsInfo.next()){
                larrAux.add(Engine.GetWorkInstance(lrefEntitySequence.getKey(), lrsInfo));
            }

            // A null key gives a row to fill in: field 2 links it to the device, and field 1 holds
            // the number as text.
            ReqSequence newSequence = ReqSequence.GetInstance(Engine.getCurrentNameSpace(), (UUID) null);
            newSequence.setAt(2, lobjMobDevice.getKey());
            newSequence.setAt(0, time);

            if(larrAux.size() == 0) {
                newSequence.setAt(1, Constants.START_SEQUENCE_NUMBER);
                nextSequenceInt = Integer.parseInt(Constants.START_SEQUENCE_NUMBER);
            }
            else {
                ReqSequence lobjSequence = (ReqSequence)larrAux.get(larrAux.size()-1);
                // The stored value is text; a last value of "41" gives the new row "42", and 42 is
                // returned.
                int temp = Integer.parseInt((String)lobjSequence.getAt(1)) + 1;
                newSequence.setAt(1, String.valueOf(temp));
                nextSequenceInt = temp;
            }

            // Saved on the same connection used for the read, which is disconnected only after the
            // cursor is closed.
            newSequence.SaveToDb(ldb);
        }
        catch (Throwable e) {
            // Cleanup errors are swallowed so that the exception wrapped and thrown is the
            // original failure.
            try {
                lrsInfo.close();
            } catch (Throwable e1) { }

            try {
                ldb.Disconnect();
            } catch (Throwable e1) { }

            throw new AgirException(e.getMessage(), e);
        }

        try {
            lrsInfo.close();
        } catch (Throwable e) {
            try {
                ldb.Disconnect();
            } catch (Throwable e1) { }

            throw new AgirException(e.getMessage(), e);
        }

        try {
            ldb.Disconnect();
        } catch (Throwable e) {
            throw new AgirException(e.getMessage(), e);
        }

        return nextSequenceInt;
    }

    /**
     * Finds the device whose field 0 equals the given IMEI. Rows are read in full, then the cursor
     * and connection are released on every path before the result is checked. With several matches
     * the first row read is used; with none, an AgirException is thrown.
     */
    private MobileDevice getMobileDevice(String imei)throws AgirException{
        IEntity lrefEntityMobileDevice;
        MasterDB ldb;
        ArrayList<ObjectBase> larrAux = new ArrayList<>();
        ResultSet lrsInfo;

        try{
            lrefEntityMobileDevice = Entity.GetInstance(Engine.FindEntity(Engine.getCurrentNameSpace(), Constants.GUID_MobileDevice));
            ldb = new MasterDB();
        }catch (Throwable e){
            throw new AgirException(e.getMessage(), e);
        }

        try {
            // O MobileDevice têm no campo 0 o IMEI
            lrsInfo = lrefEntityMobileDevice.SelectByMembers(ldb, new int[]{0}, new Object[]{imei}, new int[]{});
        } catch (Throwable e) {
            try {
                ldb.Disconnect();
            } catch (Throwable e1) { }

            throw new AgirException(e.getMessage(), e);
        }

        try {
            while(lrsInfo.next()){
                larrAux.add(Engine.GetWorkInstance(lrefEntityMobileDevice.getKey(), lrsInfo));
            }
        }
        catch (Throwable e) {
            try {
                lrsInfo.close();
            } catch (Throwable e1) { }

            try {
                ldb.Disconnect();
            } catch (Throwable e1) { }

            throw new AgirException(e.getMessage(), e);
        }

        try {
            lrsInfo.close();
        } catch (Throwable e) {
            try {
                ldb.Disconnect();
            } catch (Throwable e1) { }

            throw new AgirException(e.getMessage(), e);
        }

        try {
            ldb.Disconnect();
        } catch (Throwable e) {
            throw new AgirException(e.getMessage(), e);
        }

        if(larrAux.size() == 0) throw new AgirException("IMEI de dispositivo inválido.");
        MobileDevice lobjMobDevice = (MobileDevice) larrAux.get(0);

        return lobjMobDevice;
    }

    /**
     * Keeps the current state in field 9 so ReactivateRequest can restore it, then marks the
     * request cancelled and saves. Even on success it throws an AgirException carrying the
     * confirmation text, which is how the outcome reaches the caller.
     */
    public void CancelRequest(Object[] parrParams) throws AgirException {
        if(this.getKey() == null) throw new AgirException("Este pedido ainda não foi gravado e não precisa de ser cancelado.");
        else if(((UUID)this.getAt(5)).equals(Constants.ReqState_Cancelled)) throw new AgirException("Este pedido já está cancelado.");
        else {
            MasterDB ldb = null;
            // The old field 9 is kept so that a failed save can restore both fields exactly.
            Object lobjKept = this.getAt(9);
            try {
                this.setAt(9, this.getAt(5));
                this.setAt(5, Constants.ReqState_Cancelled);

                ldb = new MasterDB();
                SaveToDb(ldb);
                ldb.Disconnect();
            }  catch (Throwable e) {
                // A failed save leaves the request as it was.
                this.setAt(5, this.getAt(9));
                this.setAt(9, lobjKept);
                if (ldb != null)
                    try { ldb.Disconnect(); } catch (Throwable e1) { }
                throw new AgirException(e.getMessage(), e);
            }

            throw new AgirException("Pedido cancelado com sucesso.");
        }
    }

    /**
     * Restores the state that CancelRequest saved in field 9, then clears field 9. If the save
     * fails, both fields go back to their cancelled values. Success is also reported as an
     * AgirException with a confirmation message.
     */
    public void ReactivateRequest(Object[] parrParams) throws AgirException {
        if(this.getKey() == null) throw new AgirException("Este pedido não está cancelado.");
        else if(!(((UUID)this.getAt(5)).equals(Constants.ReqState_Cancelled))) throw new AgirException("Este pedido não está cancelado.");
        else {
            MasterDB ldb = null;
            try {
                this.setAt(5, this.getAt(9));
                this.setAt(9, null);

                ldb = new MasterDB();
                SaveToDb(ldb);
                ldb.Disconnect();
            }  catch (Throwable e) {
                this.setAt(9, this.getAt(5));
                this.setAt(5, Constants.ReqState_Cancelled);
                if (ldb != null)
                    try { ldb.Disconnect(); } catch (Throwable e1) { }
                throw new AgirException(e.getMessage(), e);
            }

            throw new AgirException("Pedido reactivado com sucesso.");
        }
    }

    /**
     * Sets the invoiced flag in field 15 and saves; the flag goes back to false if the save fails.
     * After a successful save the caller's array gets the same value at index 15, so it must have
     * at least 16 elements.
     */
    public void InvoiceRequest(Object[] parrParams) throws AgirException {
        if(this.getKey() == null) throw new AgirException("Este pedido não está gravado.");
        else if((Boolean) this.getAt(15)) throw new AgirException("Este pedido já foi facturado.");
        else {
            MasterDB ldb = null;
            try {
                this.setAt(15, true);

                ldb = new MasterDB();
                SaveToDb(ldb);
                ldb.Disconnect();
            }  catch (Throwable e) {
                this.setAt(15, false);
                if (ldb != null)
                    try { ldb.Disconnect(); } catch (Throwable e1) { }
                throw new AgirException(e.getMessage(), e);
            }

            parrParams[15] = true;
        }
    }

    /**
     * Mirror of InvoiceRequest: clears field 15, puts it back to true if the save fails, and
     * copies false into the caller's array at index 15.
     */
    public void CancelInvoice(Object[] parrParams) throws AgirException {
        if(this.getKey() == null) throw new AgirException("Este pedido não está gravado.");
        else if(!((Boolean) this.getAt(15))) throw new AgirException("Este pedido não foi facturado.");
        else {
            MasterDB ldb = null;
            try {
                this.setAt(15, false);

                ldb = new MasterDB();
                SaveToDb(ldb);
                ldb.Disconnect();
            }  catch (Throwable e) {
                this.setAt(15, true);
                if (ldb != null)
                    try { ldb.Disconnect(); } catch (Throwable e1) { }
                throw new AgirException(e.getMessage(), e);
            }

            parrParams[15] = false;
        }
    }
}
