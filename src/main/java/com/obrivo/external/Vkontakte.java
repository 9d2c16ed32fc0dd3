/*
 * Connects the game to VK through the VK SDK: login and logout, group checks and joins, friend
 * lists and app requests, with most results sent back through GameInterface. Init must run first,
 * after MainApplication._application is set, because it starts the token tracker and initialises
 * the SDK. InitActivity then stores MainActivity._activity, which Auth needs to open the login. A
 * new login token arrives by two paths, the token tracker and onActivityResult, and both hand it
 * to HandleLoginToken, which sends the user id to the game. Requests run asynchronously, and their
 * listeners reply even on error, except JoinGroup, which only logs.
 */
package com.obrivo.external;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.obrivo.GameInterface;
import com.obrivo.MainActivity;
import com.obrivo.MainApplication;
import com.obrivo.http.NetworkStateChecker;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.payments.VKPaymentsCallback;
import com.vk.sdk.util.VKUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Vkontakte
{
    /**
     * Permission scope passed to VKSdk.login in Auth.
     */
    private static final String[] Scope = new String[]{"friends", "wall", "groups", "notify", "offline"};


    /**
     * Written only inside InitActivity's callback, on the UI thread. It stays false until the SDK
     * answers the user-state query.
     */
    public static boolean GameInstalledFromVK = false;

    private static Vkontakte instance = new Vkontakte();

    public static  Vkontakte GetInstance()
    {
        return instance;
    }

    /**
     * Both are static and start null: _application is set by Init, and _activity by InitActivity.
     * Auth and ReInit-style callers depend on them being set first.
     */
    private static Application _application;
    private static Activity _activity;

    public void Init()
    {
        _application = MainApplication._application;
        // Tracking starts before VKSdk.initialize. From here on, each token change reaches
        // onVKAccessTokenChanged below.
        vkAccessTokenTracker.startTracking();
        VKSdk.initialize(_application).withPayments();

        // Each certificate fingerprint of this package is written to the log on its own line and
        // is used nowhere else.
        String[] fingerprints = VKUtil.getCertificateFingerprint(MainApplication._application, MainApplication._application.getPackageName());
        for (int i = 0; i < fingerprints.length; i++)
            Utils.Log(fingerprints[i]);
    }

    public void InitActivity()
    {
        _activity = MainActivity._activity;
        // Wakes the stored session for this activity before the user state is requested.
        VKSdk.wakeUpSession(_activity);
        VKSdk.requestUserState(_activity, new VKPaymentsCallback() {
            @Override
            public void onUserState(final boolean userIsVk) {
                // The flag is written through runOnUiThread, so the update happens on the
                // activity's UI thread whatever thread delivers onUserState.
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        GameInstalledFromVK = userIsVk;
                        Utils.Log("VK.GameInstalledFromVK " + GameInstalledFromVK);
                    }
                });
            }
        });
    }

    /**
     * This field is initialised when the singleton is built, before Init. A null new token is
     * reported to the game as a VK error, and any other token is treated as a login.
     */
    VKAccessTokenTracker vkAccessTokenTracker = new VKAccessTokenTracker() {
        @Override
        public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
            if (newToken == null) {
                GameInterface.Send_VKError();
                return;
            }

            HandleLoginToken(newToken);
        }
    };

    public void HandleLoginToken(VKAccessToken token)
    {
        // Expects a non-null token, since userId is read from it directly.
        Log.d("AndroidLog", "Vk.HandleLoginToken userid: "+token.userId);

        GameInterface.Send_VKUserId(token.userId);
    }

    public static void Auth()
    {
        // With a current token, the user id is sent at once and no login screen opens.
        VKAccessToken token = VKAccessToken.currentToken();
        if (token != null)
        {
            GetInstance().HandleLoginToken(token);
            return;
        }

        // When offline, the game gets a VK error instead of a login attempt. An online login
        // returns through onActivityResult and the token tracker.
        if (NetworkStateChecker.isOnline())
            VKSdk.login(_activity, Scope);
        else
            GameInterface.Send_VKError();
    }

    public static boolean IsAuth()
    {
        // A null token skips the age check and falls through to VKSdk.isLoggedIn.
        VKAccessToken token = VKAccessToken.currentToken();
        if (token != null)
        {
            // tokens created before this moment are dropped and the user is logged out
            if (token.created < 1447100048000L)
            {
                VKSdk.logout();
                return false;
            }
        }
        return VKSdk.isLoggedIn();
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Hands the activity result to the SDK, which calls back with the new token or with an
        // error.
        VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
                @Override
                public void onResult(VKAccessToken res) {
                    // Пользователь успешно авторизовался
                    HandleLoginToken(res);
                }
                @Override
                public void onError(VKError error) {
                    // The empty-string prefix turns a null message or reason into the text "null"
                    // instead of passing null to Utils.Log.
                    Utils.Log(""+error.errorMessage);
                    Utils.Log(""+error.errorReason);
                    // Произошла ошибка авторизации (например, пользователь запретил авторизацию)
                    GameInterface.Send_VKError();
                }
            }
        );
    }


    public void Exit()
    {
        VKSdk.logout();
    }


    public void CheckGroupMembership(final String groupId)
    {
        Utils.Log("CheckGroupMembership="+groupId);
        // groupId is passed as given, with no check that it is empty or numeric.
        VKParameters parameters = VKParameters.from("group_id", groupId);
        VKRequest request = new VKRequest("groups.isMember", parameters);
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);

                String strResponce = response.responseString;
                try {
                    JSONObject responceJson = new JSONObject(strResponce);
                    Utils.Log("VK.CheckGroupMembership " + responceJson.toString());
                    // Only an integer value of 1 counts as membership; 0 or any other number gives
                    // false. For example, {"response":1} sends true and {"response":0} sends
                    // false.
                    boolean res = (1 == responceJson.getInt("response"));
                    GameInterface.Send_VKGroupMembership(groupId, res);
                } catch (JSONException e) {
                    // Malformed JSON, a missing response field or a non-numeric one all report
                    // non-membership.
                    GameInterface.Send_VKGroupMembership(groupId, false);
                }
            }

            @Override
            public void onError(VKError error) {
                GameInterface.Send_VKGroupMembership(groupId, false);
            }
        });
    }

    /**
     * The outcome is only logged, and the game gets no reply for a join.
     */
    public static void JoinGroup(String groupId)
    {
        Utils.Log(" VK.groups.join="+groupId);

        VKParameters parameters = VKParameters.from("group_id", groupId);
        VKRequest request = new VKRequest("groups.join", parameters);
        request.executeWithListener(new  VKRequest.VKRequestListener(){
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                Utils.Log(" VK.groups.join Succeded");
            }

            @Override
            public void onError(VKError error) {
                Utils.Log(" VK.groups.join Error msg="+error.errorMessage);
                Utils.Log(" VK.groups.join Error code="+error.errorCode);
                Utils.Log(" VK.groups.join Error reason="+error.errorReason);
            }
        });
    }

    public static void RequestFriendsList(final String type)
    {
        // Asks for at most 100 friends of the given type, in extended form, with the domain and
        // photo_100 fields.
        VKParameters parameters = VKParameters.from("type", type,
                                                                                        "extended", "1",
                                                                                        "fields", "domain,photo_100",
                                                                                        "count","100");

        VKRequest request = new VKRequest("apps.getFriendsList", parameters);
        request.executeWithListener(new VKRequest.VKRequestListener(){
            @Override
            public void onComplete(VKResponse response) {
                String strResponce = response.responseString;
                String friendList;
                try {
                    JSONObject jsonObject = new JSONObject(strResponce);
                    // Only the inner response object is forwarded, as a JSON string. A parse
                    // failure or a missing object sends an empty string instead.
                    friendList = jsonObject.getJSONObject("response").toString();
                    Log.d("AndroidLog", " / " + type + " / " + friendList);
                } catch (JSONException e) {
                    friendList = "";
                }
                GameInterface.Send_VKRequestFriendList(friendList);
            }

            @Override
            public void onError(VKError error) {
                // An error and a failed attempt both send an empty string, the same reply as a
                // parse failure.
                GameInterface.Send_VKRequestFriendList("");
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                GameInterface.Send_VKRequestFriendList("");
            }
        });
    }




    /**
     * friendIds goes unchanged into the user_id parameter, requst becomes the message text and
     * type the request type.
     */
    public static void SendRequestToFriends(String friendIds, String requst, String type){
        Log.d("AndroidLog", "sendRequestToFriends " + type + " : " + friendIds);
        new VKRequest("apps.sendRequest", VKParameters.from(
                "user_id",friendIds,
                "text", requst,
                "type", type )).executeWithListener(new VKRequest.VKRequestListener(){
            @Override
            public void onComplete(VKResponse response) {
                Log.d("AndroidLog", "sendRequestToFriends responce : "+ response.responseString);
                GameInterface.Send_VKRequestFriendResult(true);
            }
            @Override
            public void onError(VKError error) {
                // er starts at 203 and is replaced by the API error code when one is present. It
                // is used only in the log line.
                int er = 203;
                if(error != null && error.apiError != null ){
                    er = error.apiError.errorCode;
                }
                GameInterface.Send_VKRequestFriendResult(false);
                Log.d("AndroidLog", "sendRequestToFriends onError : " + er + "  " +  error.toString() + " / " + error.apiError );
            }
            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                Log.d("AndroidLog", "sendRequestToFriends attemptFailed : ");
                // Each failed attempt reports false to the game, the same as an error.
                GameInterface.Send_VKRequestFriendResult(false);
            }
        });
    }



}
