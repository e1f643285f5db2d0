/*
 * Checks only the local interfaces, opening no connection, so an interface being up does not show
 * that any host is reachable.
 */
package com.fennorex.pabllovittar.music;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkChecker
{
	/**
	 * True when this machine has a network interface that is up and is not the loopback.
	 */
	public static boolean isAvailable()
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// A null enumeration is treated as having no interfaces.
			while ((interfaces != null) && interfaces.hasMoreElements())
			{
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback())
				{
					return true;
				}
			}
		}
		catch (SocketException exception)
		{
			// no interfaces to be read counts as no network
		}
		return false;
	}
}
