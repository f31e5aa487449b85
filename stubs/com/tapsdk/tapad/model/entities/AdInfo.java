// Stand-in for the ad SDK's ad entity, which cannot be had here: only the fields DownloadNotifier reads.
package com.tapsdk.tapad.model.entities;

import java.io.Serializable;

public class AdInfo implements Serializable {

    public final AppInfo appInfo;
    public final MaterialInfo materialInfo;

    public AdInfo(String packageName, String title, String iconUrl) {
        this.appInfo = new AppInfo(packageName, new ImageInfo(iconUrl));
        this.materialInfo = new MaterialInfo(title);
    }

    public static class AppInfo implements Serializable {
        public final String packageName;
        public final ImageInfo appIconImage;

        AppInfo(String packageName, ImageInfo appIconImage) {
            this.packageName = packageName;
            this.appIconImage = appIconImage;
        }
    }

    public static class ImageInfo implements Serializable {
        public final String imageUrl;

        ImageInfo(String imageUrl) {
            this.imageUrl = imageUrl;
        }
    }

    public static class MaterialInfo implements Serializable {
        public final String title;

        MaterialInfo(String title) {
            this.title = title;
        }
    }
}
