/*
 * Abstract game-services interface: initialize, sign in, submit a long score, unlock achievements
 * and show the achievement and leaderboard screens.
 */
package ru.bridanix.nfm;

public abstract class PlayGamesServiceBase {
    public abstract void initialize();
    public abstract void signIn();
    public abstract void submitScore(String tableID, long score);
    public abstract void unlockAchievement(String achievementID);
    public abstract void showAchievements();
    public abstract void showLeaderboard(String tableID);
}
