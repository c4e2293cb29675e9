/*
 * Stand-in for OAuth.io's OAuthData (io.oauth, not served by any registry here). Only
 * io.oauth.OAuthCallback (first commit) names it, and nothing calls either, so it is empty.
 */
package io.oauth;

public class OAuthData {
}
