/* Stand-in for the InMobi SDK's request status (see InMobiSdk). */
package com.inmobi.ads;

/**
 * Holds only a message; InMobi's class also carries a status code.
 */
public class InMobiAdRequestStatus
{
	final String mMessage;

	InMobiAdRequestStatus(String message)
	{
		mMessage = message;
	}

	public String getMessage()
	{
		return mMessage;
	}
}
