/*
 * Plain public-field holder for a level: number, images, letter count, completion, unlock and
 * purchase flags, and header/last markers.
 */
package com.zallavio.wiap2.models;

public class Level {
    public long Id;
    public int Number;
    public String RewardImageUrl;
    public String ImageUrl;
    public int Letters;
    public boolean UserCompleted;
    public boolean Unlocked;
    public boolean CanPurchase;
    public boolean IsHeader;
    public boolean IsLast;
}
