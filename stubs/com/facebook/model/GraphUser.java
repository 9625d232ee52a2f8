// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): only what WebAuthentication calls.
package com.facebook.model;

/**
 * Unlike the SDK's, declares no getters.
 */
public interface GraphUser extends GraphObject {
}
