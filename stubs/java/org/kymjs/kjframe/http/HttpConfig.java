/*
 * Stand-in for KJFrame's HttpConfig (org.kymjs.kjframe.http), a library that no registry serves:
 * the cache settings the app sets. The stand-in KJHttp keeps no cache, so they are only held.
 */
package org.kymjs.kjframe.http;

public class HttpConfig {
	public int cacheTime;
	public int delayTime;
	public boolean useDelayCache;
}
