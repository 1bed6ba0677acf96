/*
 * Enumerates the login providers, each pairing a lowercase label with whether it needs an account;
 * fromLabel maps a label back to its constant.
 */
package com.pelverix.android.common;

public enum LoginProvider
{
	GUEST("guest", false),
	NEXTPEER("nextpeer", true),
	FACEBOOK("facebook", true);
	
	private final String label;
	private final boolean requiresAccount;
	
	private LoginProvider(String label, boolean requiresAccount)
	{
		this.label = label;
		this.requiresAccount = requiresAccount;
	}
	
	public final String getLabel()
	{
		return this.label;
	}
	
	public final boolean getRequiresAccount()
	{
		return this.requiresAccount;
	}
	
	public static LoginProvider fromLabel(String label)
	{
		if (null == label)
		{
			return null;
		}
		
		for (LoginProvider provider : values())
		{
			// The match is exact and case-sensitive, so both null and "Guest" yield null.
			if (provider.label.compareTo(label) == 0)
			{
				return provider;
			}
		}
		
		return null;
	}
}
