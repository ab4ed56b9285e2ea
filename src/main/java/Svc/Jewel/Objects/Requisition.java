package Svc.Jewel.Objects;

import Jewel.Engine.DataAccess.MasterDB;
import Jewel.Engine.Engine;
import Jewel.Engine.SysObjects.JewelEngineException;
import Jewel.Engine.SysObjects.ObjectBase;

import Svc.Jewel.AgirException;
import Svc.Jewel.Constants;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;

public class Requisition extends ObjectBase {

    public static Requisition GetInstance(java.util.UUID pidNameSpace, java.util.UUID pidKey)
            throws InvocationTargetException, JewelEngineException, SQLException {
        return (Requisition)Engine.GetWorkInstance(Engine.FindEntity(pidNameSpace, Constants.GUID_Requisition),
                pidKey);
    }

    public void Initialize() {
    }

    /**
     * Delivery closes the requisition, records a stock withdrawal and places the component at the
     * requisition's location. The three saves share one database transaction.
     */
    public void Deliver(Object[] parrParams) throws AgirException {
        // Field 6 must hold a state UUID. A closed requisition cannot be delivered twice.
        if(((UUID)getAt(6)).equals(Constants.GenState_Closed)) {
            throw new AgirException("Esta requisição já foi entregue.");
        }
        else {
            // Estado a repor se a entrega falhar
            UUID lidState = (UUID)this.getAt(6);
            try {
                // Marca a requisição como entregue
                this.setAt(6, Constants.GenState_Closed);

                // Prepara uma transacção para tirar a peça do stock
                Transaction lobjTran = Transaction.GetInstance(this.getNameSpace(), null);

                lobjTran.setAt(0, new Timestamp(new Date().getTime()));
                lobjTran.setAt(1, Constants.TranType_WithdrawFromStock);

                // Retira o componente do stock
                // this.getAt(1) - Localização (objectUUID)
                // this.getAt(2) - Componente (objectUUID)
                lobjTran.setAt(2, (java.util.UUID) this.getAt(1));
                lobjTran.setAt(3, (java.util.UUID) this.getAt(2));

                // Associa este componente à localização
                Component lobjComp = Component.GetInstance(this.getNameSpace(), (java.util.UUID) this.getAt(2));
                // Clears component fields 3 and 10 before linking it to the location in field 8.
                lobjComp.setAt(3, null);
                lobjComp.setAt(10, null);
                lobjComp.setAt(8, (java.util.UUID)this.getAt(1));
                lobjComp.setAt(11, Constants.CompState_Operational); // Ponho o estado do componente a operacional

                MasterDB ldb = new MasterDB();
                ldb.BeginTrans(1);

                try {
                    lobjComp.SaveToDb(ldb);
                    lobjTran.SaveToDb(ldb);
                    this.SaveToDb(ldb);
                    ldb.Commit();
                } catch (Exception e) {
                    // Rolls back so none of the three saves persist when any one fails, and puts the
                    // state back so the delivery can be tried again. The outer catch then wraps the
                    // error.
                    ldb.Rollback();
                    ldb.Disconnect();
                    this.setAt(6, lidState);
                    throw e;
                }

                ldb.Disconnect();
            }
            catch (Throwable e) {
                throw new AgirException(e.getMessage(), e);
            }

            // Success is signalled by throwing AgirException with the confirmation text.
            throw new AgirException("Requisição entregue.");
        }
    }
}
