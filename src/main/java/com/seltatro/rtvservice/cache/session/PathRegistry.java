/*
 * Maps game id to GameEntry in a LinkedHashMap, so values() lists games in the order their ids
 * were first added.
 */
package com.seltatro.rtvservice.cache.session;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The games of one volume, by id.
 */
public class PathRegistry {
    private final Map<String, GameEntry> entries = new LinkedHashMap<>();

    public boolean containsPath(String id) {
        return entries.containsKey(id);
    }

    public GameEntry get(String id) {
        return entries.get(id);
    }

    public void put(GameEntry entry) {
        // An entry with an existing id replaces the old one but keeps its place in that order.
        entries.put(entry.getId(), entry);
    }

    public Collection<GameEntry> values() {
        return entries.values();
    }
}
