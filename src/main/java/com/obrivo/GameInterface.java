/*
 * Turns native events such as billing results, product prices and the Send_VK answers into
 * messages for the engine. Each public method picks a method name and builds the message text, and
 * Send delivers it, so all traffic leaves through one call.
 */
package com.obrivo;

import com.obrivo.external.Utils;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The only way back to the game: each Send_X hands message X to the engine's native manager. Several
 * values go as one JSON object keyed by the parameter names, one value as itself.
 */
public class GameInterface
{
    /**
     * Every message goes to the same receiving object, whose name Config supplies; only the method
     * name and the text change.
     */
    private static void Send(String method, String message)
    {
        UnityPlayer.UnitySendMessage(Config.GetUnityNativeMng(), method, message);
    }

    /**
     * Reads the arguments as name, value pairs: Json("sku", "a", "price", "1") puts two keys and
     * yields {"sku":"a","price":"1"}, and a boolean value stays a JSON boolean.
     */
    private static String Json(Object... namesAndValues)
    {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2)
                json.put((String) namesAndValues[i], namesAndValues[i + 1]);
        } catch (JSONException e) {
            // When a put fails, the error is logged and the pairs added before it are still sent.
            Utils.Log("GameInterface.Json " + e.getMessage());
        }
        return json.toString();
    }

    public static void Send_VerifyInnap(String token, String sku, String signature, String developerPayload, String originalJson)
    {
        Send("VerifyInnap", Json("token", token, "sku", sku, "signature", signature, "developerPayload", developerPayload, "originalJson", originalJson));
    }

    public static void Send_InnapFailed(String productId)
    {
        Send("InnapFailed", productId);
    }

    public static void Send_PurchaseRrice(String sku, String price)
    {
        Send("PurchaseRrice", Json("sku", sku, "price", price));
    }

    public static void Send_VKError()
    {
        // The error carries no details, so the game gets only the method name with an empty text.
        Send("VKError", "");
    }

    public static void Send_VKUserId(String userId)
    {
        Send("VKUserId", userId);
    }

    public static void Send_VKGroupMembership(String groupId, boolean isMember)
    {
        Send("VKGroupMembership", Json("groupId", groupId, "isMember", isMember));
    }

    public static void Send_VKRequestFriendList(String json)
    {
        Send("VKRequestFriendList", json);
    }

    public static void Send_VKRequestFriendResult(boolean result)
    {
        // The boolean arrives as the text true or false.
        Send("VKRequestFriendResult", String.valueOf(result));
    }
}
