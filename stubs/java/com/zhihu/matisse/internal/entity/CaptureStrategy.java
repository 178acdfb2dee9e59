package com.zhihu.matisse.internal.entity;

/**
 * Stand-in for Matisse's capture settings (see com.zhihu.matisse.Matisse); the stand-in picker
 * takes no photos, so it only carries them.
 */
public class CaptureStrategy {

    public final boolean isPublic;
    public final String authority;

    public CaptureStrategy(boolean isPublic, String authority) {
        this.isPublic = isPublic;
        this.authority = authority;
    }
}
