/*
 * Wraps a component model record, fetched by key as a work instance of the entity found under
 * Constants.GUID_CompModel in the given namespace; it adds no logic, and BillComponent's
 * OnValidate reads its member 2.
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
public class CompModel extends ObjectBase {

	public static CompModel GetInstance(UUID idNameSpace, UUID idKey) throws InvocationTargetException, JewelEngineException, SQLException{
		return(CompModel) Engine.GetWorkInstance(Engine.FindEntity(idNameSpace, Constants.GUID_CompModel), idKey);
	}

	//#CustomCode.Public#
	
	//#EndCustomCode#

	public void Initialize(){}
	
	//#CustomCode.Methods#
	//#EndCustomCode#
	
}
