/*
 * Abstract interface with one method that starts an in-app review flow.
 */
package ru.bridanix.nfm;

public abstract class ReviewProviderBase {
    abstract public void launchReviewFlow();
}
