/*
 * Stand-in for Simple Facebook's SimpleFacebookConfiguration (com.sromku.simple.fb, not served by
 * any registry here): holds what LoginActivity sets through its Builder.
 */
package com.sromku.simple.fb;

import com.facebook.SessionLoginBehavior;

public class SimpleFacebookConfiguration {

    private final String appId;
    private final String namespace;
    private final Permissions[] permissions;
    private final SessionLoginBehavior loginBehavior;

    private SimpleFacebookConfiguration(Builder builder) {
        appId = builder.appId;
        namespace = builder.namespace;
        permissions = builder.permissions;
        loginBehavior = builder.loginBehavior;
    }

    public static class Builder {
        private String appId;
        private String namespace;
        private Permissions[] permissions;
        private SessionLoginBehavior loginBehavior;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setNamespace(String namespace) {
            this.namespace = namespace;
            return this;
        }

        public Builder setPermissions(Permissions[] permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder setLoginBehavior(SessionLoginBehavior loginBehavior) {
            this.loginBehavior = loginBehavior;
            return this;
        }

        public SimpleFacebookConfiguration build() {
            return new SimpleFacebookConfiguration(this);
        }
    }
}
