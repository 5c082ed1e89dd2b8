// Stand-in for the Sign in with Apple configuration: client id, redirect URI, response type and scope.
package com.willowtreeapps.signinwithapplebutton;

public final class SignInWithAppleConfiguration {
    private final String clientId;
    private final String redirectUri;
    private final Scope scope;

    private SignInWithAppleConfiguration(Builder builder) {
        clientId = builder.clientId;
        redirectUri = builder.redirectUri;
        scope = builder.scope;
    }

    public String getClientId() {
        return clientId;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public Scope getScope() {
        return scope;
    }

    /** NAME asks for the user's name, which comes back in SignInWithAppleResult.User. */
    public enum Scope {
        NAME
    }

    /** ALL, the only type, answers with both the authorization code and the id token. */
    public enum ResponseType {
        ALL
    }

    public static final class Builder {
        private String clientId;
        private String redirectUri;
        private Scope scope;

        public Builder clientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder redirectUri(String redirectUri) {
            this.redirectUri = redirectUri;
            return this;
        }

        public Builder responseType(ResponseType responseType) {
            return this;
        }

        public Builder scope(Scope scope) {
            this.scope = scope;
            return this;
        }

        public SignInWithAppleConfiguration build() {
            return new SignInWithAppleConfiguration(this);
        }
    }
}
