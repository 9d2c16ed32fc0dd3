/*
 * Tests the app's VK integration against VkApiServer's data file. Each test starts with a fresh
 * launch followed by Vkontakte.Exit, so it begins signed out. login runs Vkontakte.Auth and then
 * answers the login screen it opened. Results are checked through the Unity messages each step
 * produces (GameStart.messagesOf) or through the SDK's own state.
 */
package com.obrivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.android.vending.billing.PlayBillingService;
import com.obrivo.external.Vkontakte;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VkontakteTest {
    @Before
    public void launchSignedOut() throws Exception {
        GameStart.launch(new PlayBillingService(""));
        // Signing out here keeps a token stored by earlier runs from making a test start signed
        // in.
        GameStart.step("Vkontakte.Exit()");
    }

    static void login(String userId) throws Exception {
        // Auth has to open the login screen before the "login" step can answer it.
        GameStart.step("Vkontakte.Auth()");
        GameStart.step("login(" + userId + ")");
    }

    @Test
    public void userStateAskedAtStart() {
        // At startup the app asks whether the user came from VK; without a token the server
        // answers 0.
        assertTrue(GameStart.logged("VK.GameInstalledFromVK false"));
        assertTrue(VKSdk.isIsPaymentsEnable());
    }

    @Test
    public void loginSendsUserId() throws Exception {
        GameStart.step("Vkontakte.Auth()");
        assertTrue(GameStart.messagesOf("login(2)").contains("VKUserId 2"));
        // A second Auth, with no login step, must answer from the stored token.
        assertTrue(GameStart.messagesOf("Vkontakte.Auth()").contains("VKUserId 2")); // the stored token is reused
    }

    @Test
    public void loginErrorsSendVKError() throws Exception {
        GameStart.step("Vkontakte.Auth()");
        // An empty user id cancels the screen, which must reach the game as "VKError " with an
        // empty payload.
        assertTrue(GameStart.messagesOf("login()").contains("VKError "));
        // With no active network, Auth must report an error and open no login screen.
        shadowOf((ConnectivityManager) GameStart.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        List<String> offline = GameStart.messagesOf("Vkontakte.Auth()");
        assertTrue(offline.contains("VKError "));
        assertTrue(shadowOf(GameStart.controller.get()).getNextStartedActivityForResult() == null);
    }

    @Test
    public void sessionEndsOnExitAndForOldTokens() throws Exception {
        login("2");
        assertTrue(Vkontakte.IsAuth());
        Vkontakte.GetInstance().Exit();
        assertFalse(Vkontakte.IsAuth());
        login("2");
        // Backdating the token's creation time must make both the app and the SDK treat the
        // session as ended.
        VKAccessToken.currentToken().created = 1447100047000L;
        assertFalse(Vkontakte.IsAuth());
        assertFalse(VKSdk.isLoggedIn());
    }

    @Test
    public void groupMembership() throws Exception {
        // Signed out, the server refuses the call, and the game is expected to receive isMember
        // false rather than an error.
        assertEquals("[VKGroupMembership {\"groupId\":\"11\",\"isMember\":false}]", GameStart.messagesOf("Vkontakte.CheckGroupMembership(11)").toString());
        login("2");
        assertTrue(GameStart.messagesOf("Vkontakte.CheckGroupMembership(11)").contains("VKGroupMembership {\"groupId\":\"11\",\"isMember\":true}"));
    }

    @Test
    public void joinGroupMakesAMember() throws Exception {
        login("3");
        GameStart.step("Vkontakte.JoinGroup(11)");
        assertTrue(GameStart.messagesOf("Vkontakte.CheckGroupMembership(11)").contains("VKGroupMembership {\"groupId\":\"11\",\"isMember\":true}"));
    }

    @Test
    public void friendsList() throws Exception {
        // Signed out, the friends list reaches the game with an empty payload.
        assertEquals("[VKRequestFriendList ]", GameStart.messagesOf("Vkontakte.RequestFriendsList(request)").toString());
        login("2");
        String list = GameStart.messagesOf("Vkontakte.RequestFriendsList(request)").toString();
        assertTrue(list, list.startsWith("[VKRequestFriendList {\"count\":2,\"items\":[{\"id\":1,\"first_name\":\"Ivan\""));
        assertTrue(list, list.contains("{\"id\":4,") && list.contains("\"domain\":\"maria_k\""));
    }

    @Test
    public void requestsGoToFriendsOnly() throws Exception {
        login("2");
        assertTrue(GameStart.messagesOf("Vkontakte.SendRequestToFriends(3,Come and play,invite)").contains("VKRequestFriendResult true"));
        // The data is expected to list 3 as a friend of user 2 and 5 as not; the server's error
        // for a non-friend must arrive as false.
        assertTrue(GameStart.messagesOf("Vkontakte.SendRequestToFriends(5,Come and play,invite)").contains("VKRequestFriendResult false"));
    }
}
