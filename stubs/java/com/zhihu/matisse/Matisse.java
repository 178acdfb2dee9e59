/*
 * Imitates Matisse's picker API but, unlike Matisse, which opens its own gallery screen, sends the
 * system ACTION_GET_CONTENT picker from the fragment.
 */
package com.zhihu.matisse;

import android.content.ClipData;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Plain stand-in for the Matisse gallery picker (not served; a picker of its own would outgrow its
 * one caller): it asks the system to pick images of the chosen types and reads the picked files'
 * paths from the answer.
 */
public class Matisse {

    private final Fragment fragment;

    private Matisse(Fragment fragment) {
        this.fragment = fragment;
    }

    public static Matisse from(Fragment fragment) {
        return new Matisse(fragment);
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes) {
        return new SelectionCreator(fragment, mimeTypes);
    }

    /**
     * The paths of the files that the picker's answer carries, one or many.
     */
    public static List<String> obtainPathResult(Intent data) {
        // Returns the path part of each picked item's URI, whereas Matisse returns the selected
        // files' paths.
        List<String> paths = new ArrayList<>();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                paths.add(clipData.getItemAt(i).getUri().getPath());
            }
        } else if (data.getData() != null) {
            paths.add(data.getData().getPath());
        }
        return paths;
    }

    /**
     * Settings of one pick, ended by forResult.
     */
    public static class SelectionCreator {
        private final Fragment fragment;
        private final Set<MimeType> mimeTypes;
        private int maxSelectable = 1;

        SelectionCreator(Fragment fragment, Set<MimeType> mimeTypes) {
            this.fragment = fragment;
            this.mimeTypes = mimeTypes;
        }

        /**
         * These setters ignore their arguments, unlike Matisse, where they shape the picker.
         */
        public SelectionCreator showSingleMediaType(boolean showSingleMediaType) {
            return this;
        }

        public SelectionCreator capture(boolean enable) {
            return this;
        }

        public SelectionCreator captureStrategy(CaptureStrategy captureStrategy) {
            return this;
        }

        public SelectionCreator countable(boolean countable) {
            return this;
        }

        public SelectionCreator maxSelectable(int maxSelectable) {
            this.maxSelectable = maxSelectable;
            return this;
        }

        public SelectionCreator restrictOrientation(int orientation) {
            return this;
        }

        public SelectionCreator thumbnailScale(float scale) {
            return this;
        }

        public SelectionCreator theme(int themeId) {
            return this;
        }

        public SelectionCreator imageEngine(ImageEngine imageEngine) {
            return this;
        }

        public void forResult(int requestCode) {
            String[] types = new String[mimeTypes.size()];
            int i = 0;
            for (MimeType type : mimeTypes) {
                types[i++] = type.mimeTypeName;
            }
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_MIME_TYPES, types)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectable > 1);
            fragment.startActivityForResult(intent, requestCode);
        }
    }
}
