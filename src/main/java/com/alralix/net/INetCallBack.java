/*
 * Callback with one abstract method that receives a result object and an error string.
 */
package com.alralix.net;

public abstract class INetCallBack {
	public abstract void onComplete(Object obj, String errorString);
}
