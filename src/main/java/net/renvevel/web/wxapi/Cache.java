/*
 * Static holders for the main activity and the server base URL.
 */
package net.renvevel.web.wxapi;

import net.renvevel.web.MainActivity;

public class Cache {
	public static MainActivity ma = null;
	public static String _path = "http://app.example";
}
