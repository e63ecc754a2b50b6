// Stand-in for Firebase's instance-id result: the token that FirebaseInstanceId made.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
