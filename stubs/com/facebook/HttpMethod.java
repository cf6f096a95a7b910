// Stand-in for the Facebook SDK (not served here).
package com.facebook;

public enum HttpMethod {
	GET, POST
}
