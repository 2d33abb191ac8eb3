// Stand-in for the Supersonic mediation SDK's OfferwallListener: offerwall events. onOfferwallAdCredited returns true
// when the credits are taken, so they are not reported again.
package com.supersonic.mediationsdk.sdk;

import com.supersonic.mediationsdk.logger.SupersonicError;

public interface OfferwallListener {
	public void onOfferwallInitSuccess();
	public void onOfferwallInitFail(SupersonicError error);
	public void onOfferwallOpened();
	public void onOfferwallShowFail(SupersonicError error);
	public boolean onOfferwallAdCredited(int credits, int totalCredits, boolean totalCreditsFlag);
	public void onGetOfferwallCreditsFail(SupersonicError error);
	public void onOfferwallClosed();
}
