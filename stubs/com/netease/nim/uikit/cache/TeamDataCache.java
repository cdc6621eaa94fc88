// Stand-in for the NetEase NIM UIKit's TeamDataCache (no registry serves the UIKit): there are no teams here, a member shows under its account.
package com.netease.nim.uikit.cache;

public class TeamDataCache {
    private static final TeamDataCache instance = new TeamDataCache();

    public static TeamDataCache getInstance() {
        return instance;
    }

    public String getTeamMemberDisplayName(String teamId, String account) {
        return account;
    }
}
