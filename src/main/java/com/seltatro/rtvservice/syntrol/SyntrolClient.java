/*
 * Represents one remote controller session on the host side. Subclasses supply sendMessage, and
 * sendAction wraps every outgoing message as a JSON command holding a time in seconds, an action
 * name and a detail object. Incoming actions arrive through handleAction, which dispatches on the
 * action name. Install, play and lookup work goes to CacheManager, while joining, auth, key,
 * purchase and touch requests are forwarded to the SyntrolService singleton. The profile JSON is
 * shared state: register and the profile action replace it, and ensureProfile fills in missing
 * fields before it is forwarded for auth. The listener decides whether a greeting may be sent and
 * is told when the client disconnects.
 */
package com.seltatro.rtvservice.syntrol;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.seltatro.rtvservice.cache.CacheManager;
import com.seltatro.rtvservice.syntrol.a.server.BaseServer;
import com.seltatro.rtvservice.syntrol.util.DeviceInfo;
import com.seltatro.rtvservice.ui.screen.touch.TouchEvent;
import com.seltatro.utils.logger.Logger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A syntrol host that control this device which has a screen.
 *  
 *
 */
public abstract class SyntrolClient {

    private static final String TAG = SyntrolClient.class.getSimpleName();
    
    /**
     * Key the service uses to look this client up in isOnline, and the id that toString prints; it
     * is null until setSessionId is called.
     */
    private String sessionId;
    /**
     * Only ensureProfile assigns this, filling in a fixed default when it is empty, so it stays
     * null until that method runs.
     */
    private String playerName;
    private String avatarUrl;
    /**
     * Can become null when register receives data without a "profile" object; ensureProfile then
     * recreates it as an empty object.
     */
    private JSONObject profile = new JSONObject();
    
    /**
     * Only exposed through getMessageQueue; no method of this class reads it or adds to it.
     */
    private final Queue<JSONObject> messageQueue = new LinkedList<JSONObject>();

    /**
     * Transport hook for subclasses; sendCommand routes every outgoing message of this class here
     * with the COMMAND protocol.
     */
    protected abstract void sendMessage(BaseServer.Protocol protocol, JSONObject data);

    private final ClientListener listener;
    
    /**
     * Callbacks to the owner: allowGreeting gates greetIfReady, and onDisconnected fires at the
     * end of disconnectAndNotify.
     */
    public interface ClientListener {
    	void onDisconnected(SyntrolClient client);
    	boolean allowGreeting(SyntrolClient client);
    }

    /*
     * Constructs new SyntrolClient.
     * 
     * @param listener The client data listener for callback.
     */
    public SyntrolClient(ClientListener listener) {
        // May be null; both places that use the listener check for null first.
        this.listener = listener;
    }
    
    /**
     * Fills in profile in place so that info, binding and their fields exist, at least as empty
     * strings, and returns that same object. Non-empty values are kept. For example, a profile
     * whose info.gender is "female" and that has no avatar gets avatar set to empty and avatarUrl
     * set to the girl image; any other gender, including a missing one, picks the boy image. A
     * JSONException is only printed, which can leave the profile partly filled in.
     */
    public JSONObject ensureProfile() {
    	if (profile == null) {
            profile = new JSONObject();
        }
        
        // All values are read before any defaults are written, so the empty checks below test what
        // the profile held on entry; optString turns a missing key into an empty string.
        String username = null;
		String gender = null;		
		String phone = null;
		String avatar = null;
		String birth = null;
		String lastlogin = null;
		
		JSONObject info = profile.optJSONObject("info");
		if (info != null) {
			username = info.optString("username");
			gender = info.optString("gender");
			birth = info.optString("birth");
		}
		avatar = profile.optString("avatar");
		lastlogin = profile.optString("lastlogin");
		
		JSONObject binding = profile.optJSONObject("binding");
		if (binding != null) {
			phone = binding.optString("phone");
		}
		try {
			if (info == null) {
				info = new JSONObject();
				profile.put("info", info);
			}
			if (binding == null) {
				binding = new JSONObject();
				profile.put("binding", binding);
			}
			
			if (TextUtils.isEmpty(username)) {
				info.put("username", "");
			}
			if (TextUtils.isEmpty(playerName)) {
				playerName = "游客玩家";
			}
			if (TextUtils.isEmpty(gender)) {
				info.put("gender", "");
			}
			if (TextUtils.isEmpty(birth)) {
				info.put("birth", "");
			}
			if (TextUtils.isEmpty(avatar)) {				
				if ("female".equals(gender)) {
					profile.put("avatar", "");
				}
				else {
					profile.put("avatar", "");
				}
			}
			// avatarUrl is recomputed on every call from the gender read on entry, whether or not
			// an avatar value was already present.
			if ("female".equals(gender)) {
				avatarUrl = String.format("assets://%s", "notification_avatar_girl.png");
			}
			else {
				avatarUrl = String.format("assets://%s", "notification_avatar_boy.png");
			}
			if (TextUtils.isEmpty(lastlogin)) {
				profile.put("lastlogin", "");
			}
			if (TextUtils.isEmpty(phone)) {
				binding.put("phone", "");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
        
		
		return profile;
    }
    
    public String getSessionId() {
        return sessionId;
    }
    
    public void setSessionId(String value) {
        this.sessionId = value;
    }
        
    public String getPlayerName() {
        return playerName;
    }
    
    public String getAvatarUrl() {
        return avatarUrl;
    }
    
    public Queue<JSONObject> getMessageQueue() {
        return messageQueue;
    }
    
    /**
     * Gets online state.
     * 
     * @return The connection state.
     */
    public boolean isOnline() {
    	// Compares only by sessionId, not by identity, so any client the service holds under the
    	// same id counts as online.
    	return SyntrolService.getInstance().getClient(sessionId) != null;
    }
    
    /**
     * Sends a command to the client.
     * 
     * @param json The command to send.
     */
    protected void sendCommand(JSONObject json) {
        sendMessage(BaseServer.Protocol.COMMAND, json);
    }
    
    /**
     * Sends a greet command to the client.
     */
    public void sendGreeting() {
    	JSONObject json = new JSONObject();
        // If any put throws, the remaining host fields are skipped, but the greeting is still sent
        // with whatever was already added.
        try {
        	json.put("host_name", DeviceInfo.getDeviceName(SyntrolService.getInstance()));
			json.put("host_device", Build.MANUFACTURER + " " + Build.MODEL);
			json.put("host_os", "Android " + Build.VERSION.RELEASE);
			json.put("host_uuid", SyntrolService.getInstance().getUuid());
			
			PackageInfo info = null;
			// Any failure while looking up the package falls back to "unknown" for both fields
			// instead of aborting the greeting.
			try {
				info = SyntrolService.getInstance().getPackageManager().getPackageInfo(
						SyntrolService.getInstance().getPackageName(), 0);
				json.put("host_service", info.packageName);
				json.put("host_version", info.versionName);
			} catch (Exception e) {
				json.put("host_service", "unknown");
				json.put("host_version", "unknown");
			}
			
			json.put("host_connections", SyntrolService.getInstance().getSyntrolInfos());
			
		} catch (JSONException e) {
			Log.e(TAG, "send greeting error", e);
		}
        sendAction("greeting", json);
    }
    
    /**
     * Sends the current status to the client.
     */
    public synchronized void sendSync() {
        // Synchronized on this client, so concurrent syncs are sent one at a time; the status is
        // rebuilt by the service on every call.
        JSONObject json = SyntrolService.getInstance().buildStatus();
        Logger.d(json.toString());
        sendAction("sync", json);
    }
    
    /**
     * Sends a require message to the client.
     */
    public void sendRequire(String[] ctrlers) {
        // Builds {"ctrlers": [names]}; a null array throws inside the try, the error is logged,
        // and the require action is still sent with an empty detail.
        JSONObject json = new JSONObject();
        try {
        	JSONArray arr = new JSONArray();
        	for(String name : ctrlers) {
        		arr.put(name);
        	}
        	json.put("ctrlers", arr);
		} catch (Exception e) {
			Log.e(TAG, "require ctrlers error", e);
		}
        sendAction("require", json);
    }
    
    public void sendUpdate(String value) {
        JSONObject json = new JSONObject();
        try {
        	// value must be the text of a JSON object; if parsing fails the error is logged and
        	// update is sent with an empty detail.
        	json.put("params", new JSONObject(value));
		} catch (Exception e) {
			Log.e(TAG, "require ctrlers error", e);
		}
        Log.d(TAG, "send " + json);
        sendAction("update", json);
    }

    public void sendSlotOn(int slot) {
        JSONObject json = new JSONObject();
        try {
        	json.put("index", slot);
		} catch (Exception e) {
			Log.e(TAG, "require ctrlers error", e);
		}
        Log.d(TAG, "send " + json);
        sendAction("sloton", json);
    }
        
    /**
     * Level 0 sends nothing to the remote side and instead forwards the filled-in profile straight
     * to the service. A positive level sends an auth action carrying that level, and a negative
     * level does nothing.
     */
    public void sendAuth(int level) {
    	if (level == 0) {
    		SyntrolService.getInstance().forwardAuth(this, 0, ensureProfile().toString());
    	}
    	else if (level > 0) {
	    	JSONObject json = new JSONObject();
	        try {
	        	json.put("level", level);
	        	sendAction("auth", json);
			} catch (Exception e) {
				Log.e(TAG, "auth level " + level, e);
			}
    	}
    }

    public void sendPurchase(String item, String token, String channel) {
        JSONObject json = new JSONObject();
        // A null item, token or channel leaves its key out of the detail, because put with a null
        // value removes the mapping.
        try {
        	json.put("item", item);
        	json.put("token", token);
        	json.put("channel", channel);
		} catch (Exception e) {
			Log.e(TAG, "purchase item " + item, e);
		}
        Log.d(TAG, "purchase " + item);
        sendAction("purchase", json);
    }
    
    /**
     * Sends end game to the client.
     */
    public void sendEnd() {
        sendAction("end");
    }
    
    /**
     * Sends a action without data to the client.
     * 
     * @param action The action to send.
     */
    public void sendAction(String action) {
        sendAction(action, new JSONObject());
    }

    /**
     * Sends a event to the client.
     * 
     * @param action The action to send.
     * @param detail The event to send.
     */
    public void sendAction(String action, JSONObject detail) {
        // The time is in whole seconds, so 5500 ms becomes 5. A JSONException is logged and
        // nothing is sent.
        try {
            JSONObject json = new JSONObject();
            json.put("time", System.currentTimeMillis() / 1000);
            json.put("action", action);
            json.put("detail", detail);
            sendCommand(json);
        } catch (JSONException ex) {
            Log.e(TAG, "on json send error", ex);
        }
    }
    
    /**
     * Answers a request by echoing its token: the action is callback with detail {token, info:
     * detail}, the shape the screen and feature handlers reply with.
     */
    public void sendCallback(String token, JSONObject detail) {
        try {
            JSONObject json = new JSONObject();
            JSONObject info = new JSONObject();
            info.put("token", token);
            info.put("info", detail);
            json.put("time", System.currentTimeMillis() / 1000);
            json.put("action", "callback");
            json.put("detail", info);
            sendCommand(json);
        } catch (JSONException ex) {
            Log.e(TAG, "on json send error", ex);
        }
    }
    
    /**
     * Sends greeting to this client if allow greeting.
     */
    public void greetIfReady() {
        if (listener != null && listener.allowGreeting(this)) {
            sendGreeting();
        }
    }
    
    /**
     * Sends a register message to the client.
     */
    public void register(JSONObject data) {
        // The profile is taken from data before the service is asked to accept this client; data
        // that has no profile object sets profile to null. The service's decision is returned to
        // the remote side as a register action with result success or fail.
        JSONObject json = new JSONObject();
        try {
        	if (data != null) {
        		try {
					profile = data.optJSONObject("profile");
				} catch (Exception e) {
					Logger.e(e);
				}
        	}
        	// comfirm this client to be allowed.
        	if (SyntrolService.getInstance().registerClient(this)) {
        		json.put("result", "success");
        	}
        	else {
        		json.put("result", "fail");
        	}
        	sendAction("register", json);
		} catch (JSONException ex) {
		    Log.e(TAG, "send register error", ex);
		}
    }
        
    public void onProfileReceived(JSONObject detail) {
    	
    }

    /**
     * Send play back to the client.
     */
    public void reportPlay(String diskId, String gameId) {
        JSONObject json = new JSONObject();
        // Only checks whether the cache holds the game and reports start or failed; nothing is
        // launched here.
        boolean start = CacheManager.getInstance().hasGame(diskId, gameId);
        try {
            json.put("result", start ? "start" : "failed");
        } catch (JSONException ex) {
            Log.e(TAG, "json data error", ex);
        }
        sendAction("play", json);
    }
 
    public void closeGame(String path) {
    	SyntrolService.getInstance().forwardClose(this, path);
    }
    
	/**
	 * Only leaves the current game; the client stays registered with the service.
	 */
	public void detach() {
		
		// remove from game clients
        SyntrolService.getInstance().leaveClient(this);        	
	}
	
	/**
	 * Leaves the game first, then unregisters only if the service still holds this session id.
	 */
	public void disconnect() {
		detach();
    	if (isOnline()) {
            SyntrolService.getInstance().unregisterClient(this);
        }
	}
	
	/*
     * Lost connection from the client.
     */
    public void disconnectAndNotify() {
        
        disconnect();
        
        // The listener is notified after the unregister step, whether or not the client was
        // online.
        if (listener != null) {
            listener.onDisconnected(this);
        }
    }

    /**
     * Dispatches one incoming action by name, and unknown names are ignored. The branches that
     * read detail expect it to be non-null.
     */
    public void handleAction(final String action, final JSONObject detail) {
        
        if ("install".equals(action)) {
            String diskId = detail.optString("diskId");
            String gameId = detail.optString("gameId");
            CacheManager.getInstance().installGame(diskId, gameId);

        } else if ("installcancel".equals(action)) {
            String diskId = detail.optString("diskId");
            String gameId = detail.optString("gameId");
            CacheManager.getInstance().cancelInstall(diskId, gameId);

        } else if ("uninstall".equals(action)) {
            String diskId = detail.optString("diskId");
            String gameId = detail.optString("gameId");
            
            // unmount for removing.
        	closeGame(CacheManager.getInstance().getCurrentPath());
        	
        	CacheManager.getInstance().uninstallGame(diskId, gameId);

        } else if ("game".equals(action)) {
            String diskId = detail.optString("diskId");
            String gameId = detail.optString("gameId");
            // optString returns an empty string rather than null for a missing key.
            if (gameId != null) {
                sendAction("game", CacheManager.getInstance().findGameInVolume(diskId, gameId).toJson(0));
            }

        } else if ("play".equals(action)) {
            final String diskId = detail.optString("diskId");
            final String gameId = detail.optString("gameId");
            if (gameId != null) {
                
            	// Three cases follow. If the requested game is already running, this client joins
            	// it. If nothing is running, the client is queued as pending and the cache check
            	// is reported. If another game is running, the request fails or that game is
            	// closed first.
            	String currentGameId = SyntrolService.getInstance().getCurrentGameId();
            	JSONObject json = new JSONObject();
                if (gameId.equals(currentGameId)) {
                    try {
                    	boolean joinSuccess = SyntrolService.getInstance().joinClient(this);
                        json.put("result", joinSuccess ? "success" : "failed");
                    } catch (JSONException ex) {
                        Log.e(TAG, "syntrol game error", ex);
                    }
                    sendAction("play", json);
                    
                } else {
                	if (TextUtils.isEmpty(currentGameId)) {
                        // not playing
                		SyntrolService.getInstance().addPendingClient(this);
                		reportPlay(diskId, gameId);
                    } else {
						// Refuses while any client is pending or any player is in the running
						// game, reporting failed and showing a splash notice that carries the game
						// id.
						if (SyntrolService.getInstance().getPendingCount() > 0 
								|| SyntrolService.getInstance().getPlayerCount() != 0) {
							// other game is playing
				            try {
                                json.put("result", "failed");
                            } catch (JSONException ex) {
                                Log.e(TAG, "syntrol game error", ex);
                            }
                		    sendAction("play", json);
                	        SyntrolService.getInstance().showSplashNotice("启动游戏", "启动游戏失败:" + 
                	        			"正运行其他游戏", gameId, true);
                		}
						else {
							// close running syntrol AND
							// start play in a second if syntrol is closed 
							closeGame(CacheManager.getInstance().getCurrentPath());
							SyntrolService.getInstance().addPendingClient(this);
							// The one-second wait runs on its own thread, so the handler returns
							// at once while the close forwarded above gets time to take effect
							// before reportPlay answers; an interrupt only cuts the wait short.
							new Thread(new Runnable() {
	                            @Override
	                            public void run() {
	                                try {
	                                    Thread.sleep(1000);
	                                } catch (InterruptedException e) {
	                                    e.printStackTrace();
	                                }
	                                reportPlay(diskId, gameId);
	                            }
	                        }).start();
						}                        
                    }
                }
            }

        } else if ("leave".equals(action)) {
            detach();
            
        } else if ("close".equals(action)) {
            // The end action reaches the remote side before the close is forwarded to the service.
            sendAction("end");
            closeGame(CacheManager.getInstance().getCurrentPath());

        } else if ("ctrler".equals(action)) {
            // ignore: should do nothing

        } else if ("key".equals(action)) {
        	String name = detail.optString("key");
        	JSONObject params = detail.optJSONObject("params");
        	// params is passed on as JSON text, or as null when it is absent.
        	SyntrolService.getInstance().forwardKey(this, name, params != null ? params.toString() : null);
        	
        } else if ("profile".equals(action)) {
        	// The whole detail replaces profile without being filled in; ensureProfile adds the
        	// missing fields the next time it runs.
        	profile = detail;
        	
        } else if ("purchase".equals(action)) {
        	Logger.d("receive purchase" + detail);
        	// A result of done forwards a null error; any other result forwards the error text,
        	// which is empty if missing.
        	if (detail.has("info")) {
        		JSONObject ret = detail.optJSONObject("info");
        		String result = ret.optString("result");
        		String token = ret.optString("token");
        		if ("done".equals(result)) {
        			SyntrolService.getInstance().forwardPurchase(this, token, null);
        		}
        		else {
        			SyntrolService.getInstance().forwardPurchase(this, token, ret.optString("error"));
        		}
        	}
        	
        	
        } else if ("auth_perday".equals(action)) {
        	// Forwards at level 1 a shallow copy of the filled-in profile plus the uuid from
        	// detail, so adding uuid does not change the stored profile.
        	JSONObject ret = ensureProfile();
        	JSONObject nRet = new JSONObject();
        	try {
        		if (ret != null) {
        			Iterator<String> keys = ret.keys();
        			while (keys.hasNext()) {
        				String key = keys.next();
	        			nRet.put(key, ret.get(key));
	        		}
        		}
    			nRet.put("uuid", detail.optString("uuid"));
    		} catch (Exception e) {
				Logger.e(e);
			}
        	Logger.d("auth detail " + detail);
        	Logger.d("auth ret " + nRet);
        	SyntrolService.getInstance().forwardAuth(this, 1, nRet.toString());
        	
        } else if ("auth".equals(action)) {
        	// Builds the same copy as auth_perday, but uuid, the optional token and the level come
        	// from detail.info. The level defaults to 0 when absent, and after an exception the
        	// request is still forwarded with whatever had been copied.
        	JSONObject profile = ensureProfile();
        	JSONObject nRet = new JSONObject();
        	JSONObject info = detail.optJSONObject("info");
        	int level = 0;
        	try {
				if (profile != null) {
					Iterator<String> keys = profile.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						nRet.put(key, profile.get(key));
					}
				}
				nRet.put("uuid", info.optString("uuid"));
				if (info.has("token")) {
					nRet.put("token", info.optString("token"));
				}
				
				level = info.optInt("level");
			} catch (Exception e) {
				Logger.e(e);
			}
        	SyntrolService.getInstance().forwardAuth(this, level, nRet.toString());
        	
        } else if ("screen".equals(action)) {
        	// Only touch requests are handled. The press state and point are dispatched through
        	// the service; if a TouchEvent comes back, its x and y are returned as a callback
        	// under the request token, and a null result sends nothing.
        	String token = detail.optString("token");
        	JSONObject info = detail.optJSONObject("info");
        	
        	if (info.has("touch")) {
        		
        		JSONObject touch = info.optJSONObject("touch");
        		JSONObject pth = touch.optJSONObject("pt");
        		
        		TouchEvent e = new TouchEvent();
        		e.press = touch.optInt("press");
        		e.x = pth.optInt("x");
        		e.y = pth.optInt("y");
        		
        		TouchEvent ne = (TouchEvent) SyntrolService.getInstance()
        		.dispatch("com.seltatro.tv.screen.touch", e);
        		
        		if (ne != null) {
        			try {
        		    	JSONObject nRet = new JSONObject();
						nRet.put("x", ne.x);
						nRet.put("y", ne.y);
						sendCallback(token, nRet);
					} catch (Exception e1) {
						Logger.e(e1);
					}
        		}
        	}
        }
        else if ("feature".equals(action)) {
        	// The feature request is only logged, and the callback always reports result true.
        	String token = detail.optString("token");
        	JSONObject info = detail.optJSONObject("info");
        	String feature = info.optString("id");
        	boolean enable = info.optBoolean("enable");
        	
        	Logger.d("requset feature " + feature + " " + enable);
        	
	    	try {
		    	JSONObject nRet = new JSONObject();
				nRet.put("result", true);
				sendCallback(token, nRet);
			} catch (Exception e1) {
				Logger.e(e1);
			}
        }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // A subclass named Foo with session id s1 prints [Foo:s1].
        return String.format("[%s:%s]",
                getClass().getSimpleName(),
                getSessionId());
    }

}
