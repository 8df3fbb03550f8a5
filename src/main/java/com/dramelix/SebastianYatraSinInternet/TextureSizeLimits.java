package com.dramelix.SebastianYatraSinInternet;

/**
 * The largest bitmap a hardware canvas can draw, recorded by MaxTextureSizeLinearLayout; 0 until
 * then.
 */
public final class TextureSizeLimits {

    /**
     * 0 means not yet recorded, so readers must check for it before using either limit.
     */
    public static int maxWidth;
    public static int maxHeight;

    private TextureSizeLimits() {
    }
}
