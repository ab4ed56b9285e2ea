/*
 * Holds a mobile device record for the Jewel engine, fetched by key or from a result-set row.
 * OnValidate checks the IMEI in field 0 and the code in field 1 before a save. It returns an empty
 * string when both pass, otherwise the message to show. SaveToDb turns a database error that names
 * either uniqueness constraint below into a readable message.
 */
package Svc.Jewel.Objects;

import Jewel.Engine.DataAccess.SQLServer;
import Jewel.Engine.Engine;
import Jewel.Engine.SysObjects.JewelEngineException;
import Jewel.Engine.SysObjects.ObjectBase;

import Svc.Jewel.Constants;

import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

public class MobileDevice extends ObjectBase {
    public static final int IMEI_TOTAL_CHECK = 15;
    /**
     * Text searched for in a failed save's error message; when found, the save is reported as a
     * repeated IMEI. CODE_ALREADY_EXISTS does the same for the device code.
     */
    public static final String IMEI_ALREADY_EXISTS = "UQ__tblMobil__8DF371FD50A23787";
    public static final String CODE_ALREADY_EXISTS = "UQ__tblMobil__AFFB3E954DC5CADC";


    public static MobileDevice GetInstance(java.util.UUID pidNameSpace, java.util.UUID pidKey) throws InvocationTargetException, JewelEngineException, SQLException {
        return (MobileDevice)Engine.GetWorkInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_MobileDevice), pidKey);
    }

    public static MobileDevice GetInstance(java.util.UUID pidNameSpace, ResultSet prsRecords) throws SQLException, JewelEngineException {
        return (MobileDevice)Engine.GetWorkInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_MobileDevice), prsRecords);
    }

    public void Initialize() throws JewelEngineException {
    }

    public String OnValidate(Object[] parrData) {
        String tempImei = (parrData[0] == null ? null : parrData[0].toString());
        String tempCode = (parrData[1] == null ? null : parrData[1].toString());

        if(tempImei == null) return "Preencha o campo IMEI do dispositivo.";
        else {
            // Signed gap to the required length. A 13-character IMEI gives 2, reported as 2
            // missing digits; 17 characters give -2, which the message negates to report 2 extra
            // digits.
            int val = IMEI_TOTAL_CHECK - tempImei.length();

            if(tempImei.length() == IMEI_TOTAL_CHECK)
                try {
                    // Only rejects non-numeric text; the parsed value is discarded. The code is
                    // checked only after the IMEI passes, and it must be present with at most two
                    // characters.
                    Double.parseDouble(tempImei);
                    if(tempCode != null)
                        if(tempCode.length() > 2)
                            return "Código permite apenas dois dígitos.";
                        else return "";
                    else return "Preencha o campo Código do dispositivo.";
                } catch(NumberFormatException ex) { return "Existem caracteres não válidos no campo IMEI."; }
            else return (val > 0) ? "Falta(m) " + val + " dígito(s)." : "Existe(m) " + -val + " dígito(s) a mais.";
        }
    }

    @Override
    public void SaveToDb(SQLServer pdb) throws JewelEngineException, SQLException {
        try {
            super.SaveToDb(pdb);
        }catch (Exception e){
            if(e.getMessage().contains(IMEI_ALREADY_EXISTS)) throw new JewelEngineException("IMEI já registado.");
            else if (e.getMessage().contains(CODE_ALREADY_EXISTS)) throw new JewelEngineException("Código de dispositivo já registado.");
            else throw new JewelEngineException(e);
        }
    }
}
