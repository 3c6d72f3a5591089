// Stand-in for a saved-credential request: whether passwords are wanted and which account types.
package com.google.android.gms.auth.api.credentials;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class CredentialRequest {
    private final boolean passwordLoginSupported;
    private final List<String> accountTypes;

    private CredentialRequest(boolean passwordLoginSupported, List<String> accountTypes) {
        this.passwordLoginSupported = passwordLoginSupported;
        this.accountTypes = accountTypes;
    }

    public boolean isPasswordLoginSupported() {
        return passwordLoginSupported;
    }

    /**
     * Gives an unmodifiable list of the account types, where the Play services CredentialRequest
     * gives a String array.
     */
    public List<String> getAccountTypes() {
        return accountTypes;
    }

    public static final class Builder {
        private boolean passwordLoginSupported;
        private List<String> accountTypes = Collections.emptyList();

        public Builder setPasswordLoginSupported(boolean supported) {
            this.passwordLoginSupported = supported;
            return this;
        }

        public Builder setAccountTypes(String... accountTypes) {
            this.accountTypes = Collections.unmodifiableList(Arrays.asList(accountTypes.clone()));
            return this;
        }

        public CredentialRequest build() {
            if (!passwordLoginSupported && accountTypes.isEmpty()) {
                throw new IllegalStateException("A credential request must ask for passwords or account types");
            }
            return new CredentialRequest(passwordLoginSupported, accountTypes);
        }
    }
}
