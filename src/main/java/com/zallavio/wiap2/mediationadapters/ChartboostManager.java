/*
 * Declares an empty class with no fields or methods.
 */
package com.zallavio.wiap2.mediationadapters;

public class ChartboostManager {
}
