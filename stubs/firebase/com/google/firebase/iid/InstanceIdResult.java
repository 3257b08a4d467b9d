// Stand-in for the Firebase instance-id client's InstanceIdResult (firebase-iid), whose server
// cannot be reached here: only the member the code uses.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
