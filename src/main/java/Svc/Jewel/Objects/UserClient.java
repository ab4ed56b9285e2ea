/*
 * Links an engine user in field 0 to a client in field 1 and labels the link with both. Initialize
 * loads the two referenced objects once and wraps any load failure in a JewelEngineException.
 * getLabel then builds the label from them without further lookups.
 */
package Svc.Jewel.Objects;

import Jewel.Engine.Implementation.User;
import Jewel.Engine.Interfaces.IUser;
import Jewel.Engine.SysObjects.JewelEngineException;
import Jewel.Engine.SysObjects.ObjectBase;

import java.util.UUID;

public class UserClient extends ObjectBase {

    private IUser mrefUser;
    private Client mrefClient;

    /**
     * Loads the user of field 0 and the client of field 1, so getLabel can use them.
     */
    public void Initialize() throws JewelEngineException {
        try {
            if (getAt(0) != null)
                mrefUser = User.GetInstance(getNameSpace(), (UUID)getAt(0));
            if (getAt(1) != null)
                mrefClient = Client.GetInstance(getNameSpace(), (UUID)getAt(1));
        } catch (Throwable e) {
            throw new JewelEngineException(e.getMessage(), e);
        }
    }

    @Override
    public String getLabel() {
        // A display name D and client label C give "D@C"; if either field was null at Initialize,
        // the label is null.
        if (mrefUser != null && mrefClient != null) {
            return mrefUser.getDisplayName() + "@" + mrefClient.getLabel();
        }

        return null;
    }
}
