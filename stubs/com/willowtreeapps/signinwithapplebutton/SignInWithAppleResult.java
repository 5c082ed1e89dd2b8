// Stand-in for the Sign in with Apple result types: the signed-in user and their name.
package com.willowtreeapps.signinwithapplebutton;

public final class SignInWithAppleResult {

    private SignInWithAppleResult() {
    }

    public static final class User {
        private final Name name;

        public User(Name name) {
            this.name = name;
        }

        public Name getName() {
            return name;
        }
    }

    public static final class Name {
        private final String firstName;

        public Name(String firstName) {
            this.firstName = firstName;
        }

        public String getFirstName() {
            return firstName;
        }
    }
}
