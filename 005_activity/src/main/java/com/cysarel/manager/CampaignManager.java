/*
 * Process-wide registry, created on first getInstance, that maps campaign ids to Campaign objects;
 * a caller puts a campaign under an id before starting the screen with it.
 */
package com.cysarel.manager;

import com.cysarel.model.Campaign;

import java.util.HashMap;
import java.util.Map;

public class CampaignManager {
  private static CampaignManager instance;
  private final Map<String, Campaign> campaigns = new HashMap<>();

  public static CampaignManager getInstance() {
    if (instance == null) {
      instance = new CampaignManager();
    }
    return instance;
  }

  public void putCampaign(String campaignId, Campaign campaign) {
    // Putting the same id again replaces the earlier campaign; getCampaign returns null for an id
    // never put.
    campaigns.put(campaignId, campaign);
  }

  public Campaign getCampaign(String campaignId) {
    return campaigns.get(campaignId);
  }
}
