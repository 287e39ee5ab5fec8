/*
 * Declares, with no implementation, the operations a concrete subclass must supply: connecting
 * with or without an API key, sending named events with an optional quantity, opting in or out
 * with or without parameter lists, reporting a purchase transaction with its receipt, setting or
 * reading user and installation IDs, and a few consent and versioning settings.
 */
package ru.bridanix.nfm;

public abstract class TenjinProviderBase
{

	public abstract void connect();

	public abstract void connect(String apiKey);

	public abstract void sendEvent(String eventName);

	public abstract void sendEvent(String eventName, int quantity);

	public abstract void optIn();

	public abstract void optInParams(String[] optInParams);

	public abstract void optOut();

	public abstract void optOutParams(String[] optOutParams);

	public abstract void transactionAndroid(String productName, String productSkuId, int quantity, double unitPrice, String currencyCode, String receipt);

	public abstract void setCacheEventSetting(boolean cacheEventSetting);

	public abstract void setCustomUserID(String customUserID);

	public abstract String getCustomUserID();

	public abstract String getAnalyticsInstallationID();

	public abstract void optOutGoogleDMA();

	public abstract boolean optInOutUsingCMP();

	public abstract void updateConversionValue(int conversionValue);

	public abstract void appendAppSubversion(int appSubversion);
}
