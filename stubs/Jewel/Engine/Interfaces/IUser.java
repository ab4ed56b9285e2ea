// Stand-in for the host engine that loads this plug-in (not the real engine): a user of the host.
package Jewel.Engine.Interfaces;

import java.util.UUID;

public interface IUser
{
	UUID getKey();

	String getFullName();

	String getDisplayName();
}
