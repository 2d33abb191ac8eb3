/*
 * Plain public-field holder for a reward's id, names, image URL, share image Uri and received
 * flag.
 */
package com.zallavio.wiap2.models;

import android.net.Uri;

public class Reward {
    public long Id;
    public String LevelCategoryName;
    public String ImageUrl;
    public String Name;
    public Uri ShareImageUri;
    public boolean Received;
}
