/*
 * Shared constants for the app: broadcast and intent action names, intent extra keys, call type
 * codes, preference names, server base addresses, and cache sizes for the network and image
 * layers. Server request addresses such as the logout request in UserManager are built by
 * appending a path to HOST_NAME.
 */
package com.duowan.meow.utils;

public class Constancts {
	public static final int USER_NOT_LOGIN = 199;
	public static final String Broadcast_DBload_Success = "Broadcast_DBload_Complete";
	public static final String Broadcast_Record_Success = "Broadcast_Record_Success";
	public static final String Broadcast_Record_back = "Broadcast_Record_back";
	public static final String Broadcast_GameList_Update_Success = "Broadcast_GameList_Update_Success";
	
	
	public static final String ACTION_END_OF_DIALING = "end_call";
	public static final String ACTION_UPDATE_RECORD = "update_record";
	public static final String ACTION_CALLER_JOIN_CHANNEL = "join_channel";
	public static final String ACTION_PUSH_MESSAGE = "com.duowan.meow.PUSH_MESSAGE";
	public static final String EXTRA_KEY_PUSH_MSG = "push_msg";
	public static final String EXTRA_KEY_CALLID = "call_id";
	public static final String EXTRA_KEY_CALLOBJECT = "called_object";
	public static final String EXTRA_KEY_P2PID = "call_p2pid";
	public static final String EXTRA_KEY_TAGS = "call_tag";
	
	public static final int TYPE_CALL = 1;
	public static final int TYPE_NOCALL = 2;
	
	public static final String Preferences = "Preferences";
	public static final String NOWIFI_ALLOWED = "nowifi_allowed";
	
	public static final String SNAP_IMAGE_HOST_PATTERN ="http://images.example/snapshot";
	
	public static final String HOST_NAME = "http://server.example";

	
 	public static final  String HTTP_DISK_CACHE_DIR_NAME = "netroid";
 	/**
 	 * Sizes in bytes: 50 MB for the HTTP disk cache and 2 MB for the HTTP memory cache.
 	 */
 	public static final int HTTP_DISK_CACHE_SIZE = 50 * 1024 * 1024;
 	public static final int HTTP_MEMORY_CACHE_SIZE = 2 * 1024 * 1024;
 	/**
 	 * 36 MB expressed in bytes.
 	 */
 	public static final int IMAGE_MEMORY_CACHE_SIZE = 36 * 1024 * 1024;

 	
}
