// Stand-in for socialauth-android's DialogListener (socialauth-android is not served): how the
// sign-in of SocialAuthAdapter.authorize ends.
package org.brickred.socialauth.android;

import android.os.Bundle;

public interface DialogListener {
    void onComplete(Bundle values);

    void onError(SocialAuthError error);

    void onCancel();

    void onBack();
}
