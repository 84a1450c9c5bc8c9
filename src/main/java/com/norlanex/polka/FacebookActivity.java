/*
 * Runs a Facebook read-permission login inside a short-lived Activity and passes the outcome to a
 * caller-supplied ResultAction. The static logInWithReadPermissions stores its arguments in static
 * fields and then starts this Activity. onCreate registers a callback and begins the login, and
 * onActivityResult hands the result to the CallbackManager, unregisters the callback and finishes.
 * Because the state is static, the launcher must run before the Activity is created, and a second
 * call replaces the first call's values.
 */
package com.norlanex.polka;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AuthenticationToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.List;

public class FacebookActivity extends Activity {

    public static interface ResultAction {
        public void onLoginCompleted(AccessToken token, AuthenticationToken authenticationToken, String nonce);
        public void onCancel();
        public void onError(FacebookException e);
    }

    /**
     * These fields are the only channel from the static launcher to the Activity instance, because
     * the Intent carries no extras.
     */
    private static CallbackManager callbackManager = null;
    private static LoginManager loginManager = null;
    private static List<String> permissions = null;
    private static ResultAction resultAction = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated: the login is up, or the hand-off died with the process.
        if (savedInstanceState != null) {
            if (callbackManager == null) finish();
            return;
        }
        // The callback reads resultAction when it fires, so it reports to whichever ResultAction
        // was stored most recently.
        loginManager.registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        resultAction.onLoginCompleted(
                                loginResult.getAccessToken(),
                                loginResult.getAuthenticationToken(),
                                "");
                    }
                    @Override
                    public void onCancel() {
                        resultAction.onCancel();
                    }
                    @Override
                    public void onError(FacebookException exception) {
                        resultAction.onError(exception);
                    }
                });
        loginManager.logInWithReadPermissions(this, permissions);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,  resultCode, data);
        // This dispatches to the registered FacebookCallback, which calls resultAction before the
        // unregister on the next line runs.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        // Unregistering after dispatch leaves the CallbackManager free for the next login to
        // register its own callback.
        loginManager.unregisterCallback(callbackManager);
        finish();
    }

	public static void logInWithReadPermissions(Activity activity,
			CallbackManager callbackManager_,
			LoginManager loginManager_,
			List<String> permissions_,
			ResultAction resultAction_) {
        callbackManager = callbackManager_;
        loginManager = loginManager_;
        permissions = permissions_;
        resultAction = resultAction_;
        final Intent intent = new Intent(activity, FacebookActivity.class);
		activity.startActivity(intent);
	}
}
