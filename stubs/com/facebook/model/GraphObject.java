// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): only what WebAuthentication calls.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
	JSONObject getInnerJSONObject();
}
