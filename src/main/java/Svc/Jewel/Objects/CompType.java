/*
 * Wraps a component type record, fetched by key as a work instance of the entity registered under
 * Constants.GUID_Component_Type in the given namespace; Initialize does nothing and no other
 * behaviour is added.
 */
package Svc.Jewel.Objects;

import Jewel.Engine.Engine;
import Jewel.Engine.SysObjects.JewelEngineException;
import Jewel.Engine.SysObjects.ObjectBase;

import Svc.Jewel.Constants;

import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.UUID;

@SuppressWarnings("serial")
public class CompType extends ObjectBase {

	public static CompType GetInstance(UUID idNameSpace, UUID idKey) throws InvocationTargetException, JewelEngineException, SQLException{
		return(CompType) Engine.GetWorkInstance(Engine.FindEntity(idNameSpace, Constants.GUID_Component_Type), idKey);
	}

	//#CustomCode.Public#
	
	//#EndCustomCode#

	public void Initialize(){}
	
	//#CustomCode.Methods#
	//#EndCustomCode#
	
}
