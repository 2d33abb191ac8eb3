package com.zallavio.qiiwidb;

import java.util.Date;

/**
 * A running sale campaign as get-sale-campaign.php describes it.
 */
public class SaleCampaign {
	public String CampaignPath;
	public String AndroidSku;
	public Date Ends;
	public long SalesCampaignStepId;
	/** JSON text with the app's own campaign fields. */
	public String AppExtra;
}
