// Stands in for the sign-in service: the sign-in providers of an email ("password" or none).
package com.telteria.wilddogauth.core.result;

import java.util.List;

public class ProviderQueryResult {
    private final List<String> providers;

    public ProviderQueryResult(List<String> providers) {
        this.providers = providers;
    }

    public List<String> getProviders() {
        return providers;
    }
}
