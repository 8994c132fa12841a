// Stand-in for com.google.firebase.iid.InstanceIdResult (firebase-iid), which Maven Central does
// not serve.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getId();

    String getToken();
}
