/*
 * Plain data holder for a category: its reward, level counts, purchase and unlock flags, and
 * IsHeader and IsLast markers.
 */
package com.zallavio.wiap2.models;

public class Category {
    public long Id;
    public long RewardId;
    public String RewardImageUrl;
    public String Name;
    public String LocalName;
    public int Levels;
    public int UserCompletedLevels;
    public String ImageUrl;
    public boolean CanPurchase;
    public boolean Unlocked;
    public boolean IsHeader;
    public boolean IsLast;
}
