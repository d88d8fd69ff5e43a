package com.seltatro.rtvservice;

public class SyntrolConstant {
    /**
     * Root of the game server's API; splash images are at BASE_API + game id + "/splash.jpg".
     */
    public static final String BASE_API = "http://games.example/v1/";
    public static final String BASE_URL = BASE_API;
}
