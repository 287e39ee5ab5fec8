/*
 * Abstract sign-in interface with login, logout and an untyped account getter.
 */
package ru.bridanix.nfm;

public abstract class GooglePlayBase {
    public abstract Object getAccount();
    public abstract void login();
    public abstract void logout();
}
