/*
 * Abstract ad provider interface for interstitial and rewarded ads: readiness checks, loading and
 * showing, the interstitial interval in minutes, a user consent value as an int, sound muting and
 * an integration check.
 */
package ru.bridanix.nfm;

public abstract class CASProviderBase {
    public abstract void validateIntegration();

    public abstract boolean isInterstitialReady();
    public abstract void loadInterstitial();
    public abstract void showInterstitial();
    public abstract void setInterstitialInterval(int minutes);
    public abstract void restartInterstitialInterval();
    public abstract void setAllowInterstitialAdsWhenVideoCostAreLower(boolean value);
    public abstract boolean isRewardedAdReady();
    public abstract void loadRewardedAd();
    public abstract void showRewardedAd();
    public abstract int getUserConsent();

    public abstract void setMutedAdSounds(boolean muted);
}
