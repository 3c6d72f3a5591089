// Stand-in for the Play services GoogleApiClient: keeps the APIs it was built with; with no Play services it never connects.
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class GoogleApiClient {
    private final Context context;
    private final Map<Api<?>, Object> apis;

    private GoogleApiClient(Context context, Map<Api<?>, Object> apis) {
        this.context = context;
        this.apis = Collections.unmodifiableMap(new LinkedHashMap<>(apis));
    }

    public Context getContext() {
        return context;
    }

    /** The APIs and their options, as added to the builder. */
    public Map<Api<?>, Object> getApis() {
        return apis;
    }

    public boolean hasApi(Api<?> api) {
        return apis.containsKey(api);
    }

    /** Connection needs Play services, which this device lacks, so the client is never connected. */
    public boolean isConnected() {
        return false;
    }

    public static final class Builder {
        private final Context context;
        private final Map<Api<?>, Object> apis = new LinkedHashMap<>();

        public Builder(Context context) {
            this.context = context;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apis.put(api, options);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, apis);
        }
    }
}
