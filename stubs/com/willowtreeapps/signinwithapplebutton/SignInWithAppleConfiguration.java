// Stand-in for the Sign in with Apple configuration: client id, redirect URI, response type and scope.
package com.willowtreeapps.signinwithapplebutton;

/** Only the scope changes the stand-in sign-in; the other settings are accepted as given. */
public final class SignInWithAppleConfiguration {
    private final Scope scope;

    private SignInWithAppleConfiguration(Scope scope) {
        this.scope = scope;
    }

    public Scope getScope() {
        return scope;
    }

    /** NAME asks for the user's name, which comes back in SignInWithAppleResult.User. */
    public enum Scope {
        NAME
    }

    public enum ResponseType {
        ALL
    }

    public static final class Builder {
        private Scope scope;

        public Builder clientId(String clientId) {
            return this;
        }

        public Builder redirectUri(String redirectUri) {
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
            return new SignInWithAppleConfiguration(scope);
        }
    }
}
