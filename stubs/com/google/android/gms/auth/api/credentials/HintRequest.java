// Stand-in for a sign-in hint request: picker config, identifier kinds, ID token request and account types.
package com.google.android.gms.auth.api.credentials;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class HintRequest {
    private final CredentialPickerConfig hintPickerConfig;
    private final boolean emailAddressIdentifierSupported;
    private final boolean idTokenRequested;
    private final List<String> accountTypes;

    private HintRequest(Builder b) {
        this.hintPickerConfig = b.hintPickerConfig;
        this.emailAddressIdentifierSupported = b.emailAddressIdentifierSupported;
        this.idTokenRequested = b.idTokenRequested;
        this.accountTypes = b.accountTypes;
    }

    public CredentialPickerConfig getHintPickerConfig() {
        return hintPickerConfig;
    }

    public boolean isEmailAddressIdentifierSupported() {
        return emailAddressIdentifierSupported;
    }

    public boolean isIdTokenRequested() {
        return idTokenRequested;
    }

    public List<String> getAccountTypes() {
        return accountTypes;
    }

    public static final class Builder {
        private CredentialPickerConfig hintPickerConfig = new CredentialPickerConfig.Builder().build();
        private boolean emailAddressIdentifierSupported;
        private boolean idTokenRequested = true;
        private List<String> accountTypes = Collections.emptyList();

        public Builder setHintPickerConfig(CredentialPickerConfig hintPickerConfig) {
            this.hintPickerConfig = hintPickerConfig;
            return this;
        }

        public Builder setEmailAddressIdentifierSupported(boolean supported) {
            this.emailAddressIdentifierSupported = supported;
            return this;
        }

        public Builder setIdTokenRequested(boolean requested) {
            this.idTokenRequested = requested;
            return this;
        }

        public Builder setAccountTypes(String... accountTypes) {
            this.accountTypes = Collections.unmodifiableList(Arrays.asList(accountTypes.clone()));
            return this;
        }

        public HintRequest build() {
            // This stub has no phone-number identifier, so only email or account types pass this
            // check. In Play services, a phone-number hint request also satisfies it.
            if (!emailAddressIdentifierSupported && accountTypes.isEmpty()) {
                throw new IllegalStateException("At least one kind of hint identifier must be requested");
            }
            return new HintRequest(this);
        }
    }
}
