package Svc.Jewel.Objects;

import Jewel.Engine.Interfaces.IUser;
import Jewel.Engine.SysObjects.JewelEngineException;
import Jewel.Engine.SysObjects.ObjectBase;

public class UserClient extends ObjectBase {

    private IUser mrefUser;
    private Client mrefClient;

    public void Initialize() throws JewelEngineException {
    }

    @Override
    public String getLabel() {
        // The label is the user display name and client label joined by @, or null until both are
        // set.
        if (mrefUser != null && mrefClient != null) {
            return mrefUser.getDisplayName() + "@" + mrefClient.getLabel();
        }

        return null;
    }
}
