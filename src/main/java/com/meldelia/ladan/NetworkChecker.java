/*
 * Decides whether a download is worth trying by looking for any network interface that is up and
 * not loopback.
 */
package com.meldelia.ladan;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network to download over
 */
public class NetworkChecker
{
  /**
   * @return True while a network interface other than loopback is up
   */
  public static boolean isNetworkAvailable()
  {
    try
    {
      // An interface being up says nothing of whether a server can be reached. A SocketException
      // or a null list reads as no network.
      Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
      while( interfaces != null && interfaces.hasMoreElements() )
      {
        NetworkInterface networkInterface = interfaces.nextElement();
        if( networkInterface.isUp() && !networkInterface.isLoopback() )
          return true;
      }
    } catch( SocketException socketException )
    {
    }
    return false;
  }
}
