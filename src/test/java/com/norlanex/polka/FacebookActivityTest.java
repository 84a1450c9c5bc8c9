/*
 * Robolectric tests that run a read-permission login through FacebookActivity, with the test class
 * itself as the result receiver. start() launches FacebookActivity from a plain host activity and
 * captures the login screen it opens. Each test then feeds a result back with receiveResult and
 * checks what reached the callbacks. Within a test the results list persists, so repeated start()
 * calls append to it.
 */
package com.norlanex.polka;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AuthenticationToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacebookActivityTest implements FacebookActivity.ResultAction {
    /**
     * Callbacks in arrival order: the token, the string "cancel", or the exception.
     */
    private final List<Object> results = new ArrayList<>();
    private FacebookActivity activity;
    private Intent login;

    public void onLoginCompleted(AccessToken token, AuthenticationToken authenticationToken, String nonce) {
        results.add(token);
    }
    public void onCancel() {
        results.add("cancel");
    }
    public void onError(FacebookException e) {
        results.add(e);
    }

    private LoginClient.Request start() {
        FacebookSdk.setApplicationId("123");
        FacebookSdk.setClientToken("abc");
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        FacebookActivity.logInWithReadPermissions(game, CallbackManager.Factory.create(),
                LoginManager.getInstance(), List.of("email"), this);
        // Built from the intent the host activity started, so it carries whatever
        // logInWithReadPermissions put there.
        activity = Robolectric.buildActivity(FacebookActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        login = shadowOf(activity).getNextStartedActivity();
        // The login request travels inside a bundle extra of the login intent; returning it lets a
        // test check permissions and build a matching result.
        return login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
    }

    @Test
    public void loginReachesResultAction() {
        LoginClient.Request request = start();
        assertTrue(request.getPermissions().contains("email"));
        AccessToken token = new AccessToken("tok", "123", "user", List.of("email"),
                null, null, null, null, null, null);
        // The token result is wrapped with the same request and delivered under the result key the
        // login screen uses.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra(
                "com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, token)));
        assertEquals(List.of(token), results);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelAndErrorReachResultActionAcrossRecreation() throws Exception {
        start();
        // A non-null saved Bundle makes this build look like a recreation of the activity.
        Activity again = Robolectric.buildActivity(FacebookActivity.class).setup(new Bundle()).get();
        assertNull(shadowOf(again).getNextStartedActivity());
        // The cancel goes to the recreated instance, yet it still reaches this receiver.
        shadowOf(again).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("cancel"), results);
        start();
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, null);
        // Index 1 because the cancel from the first run sits at index 0; an OK result with no data
        // is expected to become an error.
        assertTrue(results.get(1) instanceof FacebookException);
        // Clears every static field of FacebookActivity; the recreated instance below is then
        // expected to finish at once.
        for (Field handOff : FacebookActivity.class.getDeclaredFields()) {
            handOff.setAccessible(true);
            handOff.set(null, null); // the process was killed
        }
        assertTrue(Robolectric.buildActivity(FacebookActivity.class).setup(new Bundle()).get().isFinishing());
    }
}
