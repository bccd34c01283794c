// Stand-in for the attribution SDK's deep link handler (SingularCallbackActivity implements it).
package com.singular.sdk;

public interface SingularLinkHandler {
    void onResolved(SingularLinkParams params);
}
