/*
 * Operation record that belongs to a worksheet. OnValidate loads the worksheet named in field 0
 * and refuses the save when that worksheet is closed. It fills an empty field 1 with the current
 * user and an empty field 2 with the current time. It returns an empty string when the save may go
 * ahead, otherwise the message to show.
 */
package Svc.Jewel.Objects;

import Jewel.Engine.Engine;
import Jewel.Engine.SysObjects.JewelEngineException;
import Jewel.Engine.SysObjects.ObjectBase;

import Svc.Jewel.Constants;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;

public class Operation extends ObjectBase {

    public static Operation GetInstance(java.util.UUID pidNameSpace, java.util.UUID pidKey) throws InvocationTargetException, JewelEngineException, SQLException {
        return (Operation)Engine.GetWorkInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_Operation), pidKey);
    }

    public void Initialize() {
    }

    public String OnValidate(Object[] parrData) {
        Worksheet lobjWSheet = null;

        try {
            lobjWSheet = Worksheet.GetInstance(getNameSpace(), (UUID)parrData[0]);
        }
        catch (Throwable e) {
            Throwable e1;

            // Procura a causa original do erro
            for(e1 = e ; e1.getCause() != null ; e1 = e1.getCause());
            // If the innermost cause has no message, null or empty, the generic text below is
            // returned instead.
            if(e1.getMessage() != null && !e1.getMessage().isEmpty())
                return e1.getMessage();

            return "Unknown error.";
        }

        if(((UUID)lobjWSheet.getAt(3)).equals(Constants.GenState_Closed)) {
            // A folha de obra está fechada e não é possível gravar esta operação
            return "Não pode gravar esta operação. A folha de obra já está fechada.";
        }

        // Defaults are applied only after the closed check, so a refused save leaves the array
        // untouched.
        if(parrData[1] == null) parrData[1] = Engine.getCurrentUser();
        if(parrData[2] == null) parrData[2] = new Timestamp(new Date().getTime());

        return "";

    }
}
