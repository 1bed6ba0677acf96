/*
 * Adds "[tag] " to the front of each message and passes it to the matching static NPLog method.
 * The Object constructor uses the object's simple class name as the tag, for example "[NPTile] ".
 */
package com.pelverix.android.open;

public class NPLogPrefixWrapper {
	private final String prefix;
	
	public NPLogPrefixWrapper(String prefix) {		
		this.prefix = "[" + prefix + "] ";
	}
	
	public NPLogPrefixWrapper(Object object) {
		this(object.getClass().getSimpleName());
	}
	
	public void i(String msg) {
		NPLog.i(withPrefix(msg));
	}
	
	public void e(String msg) {
		NPLog.e(withPrefix(msg));
	}
	
	public void w(String msg) {
		NPLog.w(withPrefix(msg));
	}
	
	public void d(String msg) {
		NPLog.d(withPrefix(msg));
	}
	
	public void v(String msg) {
		NPLog.v(withPrefix(msg));
	}
	
	private String withPrefix(String msg) {
		return prefix + msg;
	}
}
