/*
 * Plain public-field holder for a help entry's id, title, descriptions and header/last flags.
 */
package com.zallavio.wiap2.models;

public class Help {
    public long Id;
    public String Title;
    public String Description;
    public String ShortDescription;
    public boolean IsHeader;
    public boolean IsLast;
}
