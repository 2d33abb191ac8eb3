/*
 * Plain public-field holder for one top-list row: id, trend, position, username, completes, reward
 * image and a last flag.
 */
package com.zallavio.wiap2.models;

public class ToplistUser {
    public long Id;
    public String Trend;
    public int Position;
    public String Username;
    public int Completes;
    public String RewardImageUrl;
    public boolean IsLast;
}
