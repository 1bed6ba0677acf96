package com.pelverix.android.common;

import com.google.gson.annotations.SerializedName;
import com.pelverix.android.open.NPGsonSerializable;

/**
 * An enumeration that defines the possible type of an ad object that can appear in an event stream.
 *
 */
public enum NPAdObjectType implements NPGsonSerializable
{
	/**
	 * Regular user post
	 */
	@SerializedName(value = "0")
	STREAM_USER_POST(0),
	
	/**
	 * Direct ad
	 */
	@SerializedName(value = "1")
	STREAM_DIRECT_AD(1);
	
	private int value;
	
	NPAdObjectType(int value) 
	{
		this.value = value;
	}
	
	/**
	 * Get the integer stored representation of the NPAdObjectType.
	 * 
	 * @return The integer value representing the type of the object.
	 */
	public final int getValue()
	{
		return value;
	}
}
