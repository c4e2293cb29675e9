/*
 * Callback with one method that receives an OAuthData value.
 */
package io.oauth;

public interface OAuthCallback {
    void onFinished(OAuthData data);
}
