/*
 * Wraps a client record loaded by key through the engine. GetCurrentEmails runs a member query on
 * the client-email entity and turns each row into a work instance. It then closes the result set
 * and the connection and returns the instances as an array.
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
import java.util.ArrayList;
import java.util.UUID;

@SuppressWarnings("serial")
public class Client extends ObjectBase {

	public static Client GetInstance(UUID idNameSpace, UUID idKey) throws InvocationTargetException, JewelEngineException, SQLException{
		return(Client) Engine.GetWorkInstance(Engine.FindEntity(idNameSpace, Constants.GUID_Client), idKey);
	}

	//#CustomCode.Public#
	
	//#EndCustomCode#

	public void Initialize(){}
	
	//#CustomCode.Methods#
	public ObjectBase[] GetCurrentEmails() throws AgirException {
		ArrayList<ObjectBase> larrAux = new ArrayList<ObjectBase>();
		IEntity lrefEntityEmail;
		MasterDB ldb;
		ResultSet lrsInfo;

		try{
			lrefEntityEmail = Entity.GetInstance(Engine.FindEntity(Engine.getCurrentNameSpace(), Constants.GUID_ClientEmail));
			ldb = new MasterDB();
		}
		catch(Throwable e){
			throw new AgirException(e.getMessage(), e);
		}
		try{
			// Selects email rows whose member 1 equals this client's key, resolving the entity in
			// the engine's current namespace rather than the object's own.
			lrsInfo = lrefEntityEmail.SelectByMembers(ldb, new int[] {1}, new Object[] {getKey()}, new int[] {});
		}
		catch(Throwable e){
			try {ldb.Disconnect();} catch(Throwable e1) {}
			throw new AgirException(e.getMessage(), e);
		}
		// Each step has its own try, so that on a failure whatever is still open (result set, then
		// connection) is released with its own errors swallowed, and the first error is rethrown
		// wrapped in AgirException.
		try {
			while(lrsInfo.next())
				larrAux.add(Engine.GetWorkInstance(lrefEntityEmail.getKey(), lrsInfo));
		}
		catch(Throwable e) {
			try { lrsInfo.close(); } catch(Throwable e1) {}
			try { ldb.Disconnect(); } catch(Throwable e1) {}
			throw new AgirException(e.getMessage(), e);
		}
		try {
			lrsInfo.close();
		}
		catch(Throwable e) {
			try {ldb.Disconnect();} catch(Throwable e1) {}
			throw new AgirException(e.getMessage(), e);
		}
		try {
			ldb.Disconnect();
		}
		catch(Throwable e) {
			throw new AgirException(e.getMessage(), e);
		}
		// With no matching rows the array is empty, never null.
		return larrAux.toArray(new ObjectBase[larrAux.size()]);
	}
	//#EndCustomCode#
	
}
