package com.calsatra.lib.App;

/**
 * What the library's dialogs need from the host application (CalsatraFragmentActivity).
 */
public interface CalsatraApp {
	public String getAccount();

	public String getAgentId();

	public String getSmsPaySendIntentId();

	public String getSmsPayDeliveredIntentId();

	public String getSmsAuthSendIntentId();

	public String getSmsAuthDeliveredIntentId();

	public void addSmsPaymentReceiver();

	public void onLogout();
}
