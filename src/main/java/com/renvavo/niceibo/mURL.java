/*
 * Holds public static, mutable colour values; each has alpha FF, so every icon colour is fully
 * opaque.
 */
package com.renvavo.niceibo;

/**
 * The dashboard icon colours (ARGB) of the "defcolor" themes: black, red, blue, green, yellow,
 * purple and mix.
 */
public class mURL {
    public static int color_a = 0xFFFFFFFF;
    public static int color_b = 0xFFE53935;
    public static int color_c = 0xFF1E88E5;
    public static int color_d = 0xFF43A047;
    public static int color_e = 0xFFFDD835;
    public static int color_f = 0xFF8E24AA;
    public static int color_g = 0xFFFF7043;
}
