/* Stand-in for the platform's HTTP helper service: the registered aliases and the redirect page. */
package com.zalnoren.mbs.services.http;

public interface HttpHelper {
	AliasProperties[] getAliases();

	/** @return the redirect page, or null when there is none. */
	String getRedirectPage();

	/** @param page the redirect page, or null to clear it. */
	void setRedirectPage(String page);
}
