/*
 * Stores the controller address in the app's preferences. Also buffers analytics events in a
 * first-in, first-out queue until a running SyntrolService exists to send them through
 * MobclickAgent. recordEvent only queues and flushEvents drains in order; both lock the same list,
 * so callers may be on any thread. GameSession tallies one game's run, and end queues and flushes
 * a single game_session event.
 */
package com.seltatro.rtvservice;

import android.content.Context;

import com.seltatro.rtvservice.syntrol.SyntrolService;
import com.seltatro.utils.Prefs;
import com.umeng.analytics.MobclickAgent;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the published controller address and hands recorded events to Umeng's analytics.
 */
public class SyntrolAddressStore {
    public static final String ADDRESS_KEY = "syntrol_address";

    /**
     * Pending [name, value] pairs, oldest first. Every access locks this list.
     */
    private static final LinkedList<String[]> events = new LinkedList<>();

    public static void saveAddress(Context context, String address) {
        // commit writes synchronously, so the address is on disk when this returns.
        Prefs.getInstance(context).getPreference().edit().putString(ADDRESS_KEY, address).commit();
    }

    public static void recordEvent(String name, String value) {
        synchronized (events) {
            events.add(new String[]{name, value});
        }
    }

    /**
     * Hands the queued events to MobclickAgent on behalf of the running service.
     */
    public static void flushEvents() {
        // While no service instance exists, nothing is sent and the events stay queued for a later
        // flush.
        Context context = SyntrolService.getInstance();
        synchronized (events) {
            while (context != null && !events.isEmpty()) {
                String[] event = events.removeFirst();
                MobclickAgent.onEvent(context, event[0], event[1]);
            }
        }
    }

    /**
     * One game's run: who joined, authenticated and purchased, recorded as one event at its end.
     */
    public static class GameSession {
        private final String game;
        private final long startTime = System.currentTimeMillis();
        /**
         * Because this is a set, a uuid that joins twice counts once. leave removes the uuid, so
         * the count at end is who is still joined.
         */
        private final Set<String> players = new HashSet<>();
        private int auths;
        private int purchases;

        public GameSession(String game) {
            this.game = game;
        }

        public void join(String uuid) {
            players.add(uuid);
        }

        public void leave(String uuid) {
            players.remove(uuid);
        }

        public void authenticate(String uuid) {
            auths++;
        }

        public void purchase(String uuid, String product) {
            purchases++;
        }

        public void end() {
            JSONObject value = new JSONObject();
            try {
                value.put("game", game);
                // Whole seconds, rounded down by integer division: a 90,500 ms run gives 90.
                value.put("seconds", (System.currentTimeMillis() - startTime) / 1000);
                value.put("players", players.size());
                value.put("auths", auths);
                value.put("purchases", purchases);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            recordEvent("game_session", value.toString());
            flushEvents();
        }
    }
}
