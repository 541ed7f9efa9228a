/*
 * Receives a message addressed by object name and method name.
 */
package com.selterix.sdk;

public interface UnityMessageListener { 
	public void RecvMsg(String ObjectName, String MethodName, String Msg);
}
