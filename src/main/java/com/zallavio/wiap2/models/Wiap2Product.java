/*
 * Plain public-field holder for a product: id, SKU, popularity and value flags, clue count and
 * consumable flag.
 */
package com.zallavio.wiap2.models;

public class Wiap2Product {
    public long Id;
    public String Sku;
    public boolean Popular;
    public boolean Valueable;
    public int Clues;
    public boolean Consumable;
}
