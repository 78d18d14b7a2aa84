/*
 * Answers whether any network interface is up and not loopback, returning at the first match; it
 * answers false when none qualifies or the interfaces cannot be listed.
 */
package com.Syvevio.Sounds.Notification.Effects.Music.Ringtones;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class ConnectivityChecker
{
	static boolean isAvailable()
	{
		try
		{
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
				if (networkInterface.isUp() && !networkInterface.isLoopback())
					return true;
		}
		catch (SocketException e)
		{
			// No interface can be read: no connectivity
		}
		return false;
	}
}
