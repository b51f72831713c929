/*
 * Declares the server calls the library makes: registration, update, unregistration,
 * acknowledgement, message fetch, and channel listing or subscription. Each call reports its
 * outcome as a ResponsePackage.
 */
package com.norlelor.ms.notification;

import org.json.JSONObject;

public interface ServerRequestHandler {

    ResponsePackage register(JSONObject jsonObject);

    ResponsePackage update(JSONObject jsonObject);

    ResponsePackage unregister();

    ResponsePackage sendAck(String id);

    ResponsePackage getNotifications();

    ResponsePackage getChannels();

    ResponsePackage setChannelSubscription(int id, boolean isSubscribed);

}
