/*
 * Static device helpers: the local IPv4 address as text, a progress percentage, platform version
 * checks, a duration computed from a byte count, and the installing store. getLocalIpAddress keeps
 * the last Wi-Fi address and its dotted text in static fields, so the string is only rebuilt when
 * the address changes. getInstallSource maps the installer package name to a StoreSource, which
 * OpenStoreListener uses to choose a store link.
 */
package com.norrirex.android.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.norrirex.android.core.StoreSource;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class DeviceInfo
{
	/**
	 * Last nonzero Wi-Fi address and its formatted text, kept so formatting runs only when the
	 * address changes.
	 */
	private static int cachedIpAddress = 0;
	private static String cachedIpText = null;
	
	//==============================================
	// IP Address
	//==============================================

	public static String getLocalIpAddress(WifiManager wifiManager)
	{
		int address = 0;
		
		if (wifiManager != null)
		{
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	
			if ( wifiInfo != null )
			{
				// Zero is treated as no Wi-Fi address, which sends the method to the interface
				// scan below.
				address = wifiInfo.getIpAddress();
				
				if ( address != 0 && address != cachedIpAddress)
				{
					cachedIpAddress = address;
					// The int holds the first octet in its lowest byte, so the bytes are read from
					// low to high: 0x0101A8C0 becomes 192.168.1.1.
					cachedIpText = String.format(
							"%d.%d.%d.%d",
							(address & 0xff),
							(address >> 8 & 0xff),
							(address >> 16 & 0xff),
							(address >> 24 & 0xff) );
				}
			}
		}
		
		if ( address != 0 )
		{
		    return cachedIpText;
		}
		else
		{
			// With no Wi-Fi address, the interfaces are scanned for the first non-loopback IPv4
			// address that starts with 192.168. The method returns null if nothing matches or the
			// enumeration throws.
			try 
			{
	            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
	            
	            while ( interfaces.hasMoreElements() ) 
	            {
	                NetworkInterface networkInterface = interfaces.nextElement();
	                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
	                
	                while ( addresses.hasMoreElements() ) 
	                {
	                    InetAddress inetAddress = addresses.nextElement();
	                    
	                    if ( inetAddress.isLoopbackAddress() == false && inetAddress instanceof Inet4Address ) 
	                    {
	                    	String ipAddress = inetAddress.getHostAddress();
	                    	
	                    	if ( ipAddress.startsWith( "192.168." ) )
	                    	{
	                    		return ipAddress;
	                    	}
	                    }
	                }
	            }
	        } 
	        catch (SocketException e) 
	        {
	            e.printStackTrace();
	        }
			catch ( NullPointerException e ) 
			{
			}
			
			return null;
		}
	}
	
	//==============================================
	// Progress
	//==============================================
	
	public static int getPercent(long currentPosition, long duration)
	{
		int percent = 0;
		
		if ( duration != 0 )
		{
			// Multiplying before dividing keeps integer precision: position 30 of 120 gives 3000 /
			// 120 = 25. A zero duration returns 0 instead of dividing by zero.
			percent = (int)( 100 * currentPosition / duration ); 
		}
		
		return percent;
	}

	//==============================================
	// Operating System Versions
	//==============================================
	
	public static boolean isFroyoOrLater()
	{
		// Each version check compares the running API level with a platform version code, so it is
		// true on that release and every later one.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	public static boolean isGingerbreadOrLater()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	public static boolean isHoneycombOrLater()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
	
	public static boolean isHoneycombMr1OrLater()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	public static boolean isIceCreamSandwichOrLater()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean isJellyBeanOrLater()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean isKitKatOrLater()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
	
	//==============================================
	// Helpers
	//==============================================
	
	public static long calculateDurationMs(long byteCount, int channelCount, int sampleRate, int bitsPerSample)
	{
		// Bits divided by bits per second gives seconds, which 1000 scales to milliseconds. For
		// 176400 bytes of 16-bit, 2-channel data at 44100 Hz: 1000 * 176400 * 8 / 16 / 2 / 44100 =
		// 1000 ms. The 8.0 turns the arithmetic into double, and the result is truncated to long.
		return (long)( 1000L * byteCount * 8.0 / bitsPerSample / channelCount / sampleRate );
	}
	
	public static StoreSource getInstallSource(Context context)
	{
		StoreSource result = StoreSource.None;
		PackageManager pm = context.getPackageManager();
		// An installer name starting with com.amazon. maps to Amazon and com.android.vending maps
		// to Google. Any other name maps to Unknown, and a null installer name leaves None.
		String packageName = pm.getInstallerPackageName( context.getPackageName() );
		
		if ( packageName != null )
		{
			if ( packageName.startsWith( "com.amazon." ) )
			{
				result = StoreSource.Amazon;
			}
			else
			{
				if ( packageName.equals( "com.android.vending" ) )
				{
					result = StoreSource.Google;
				}
				else
				{
					result = StoreSource.Unknown;
				}
			}
		}
		
		return result;
	}
}
