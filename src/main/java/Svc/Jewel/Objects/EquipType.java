/*
 * Equipment subtype whose label is prefixed by the label of the EquipModel referenced in field 1,
 * which is loaded once at initialization.
 */
package Svc.Jewel.Objects;

import Jewel.Engine.Engine;
import Jewel.Engine.SysObjects.JewelEngineException;
import Jewel.Engine.SysObjects.ObjectBase;

import Svc.Jewel.Constants;

import java.util.UUID;

/**
 * Subtipos de equipamentos
 */
public class EquipType extends ObjectBase {
	private ObjectBase mrefModel;
	
	public void Initialize() throws JewelEngineException {
		try {
			if (getAt(1) != null)
				mrefModel = Engine.GetWorkInstance(Engine.FindEntity(getNameSpace(), Constants.GUID_EquipModel), (UUID)getAt(1));
		} catch (Throwable e) {
			// Any lookup failure is rethrown as JewelEngineException.
			throw new JewelEngineException(e.getMessage(), e);
		}
	}

	@Override
	public String getLabel() {
		String lstrName = (String)getAt(0);
		if (mrefModel == null)
			return lstrName;
		if (lstrName == null)
			return mrefModel.getLabel();
		// With model label "X" and name "Y" the label is "X Y".
		return mrefModel.getLabel() + " " + lstrName;
	}
}
