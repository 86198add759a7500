// Stand-in for ShareSDK: a share target, known only by name, and the parameters of one share.
// OnekeyShare uses a single target, the system share sheet (named as OnekeyShare.SHEET_PLATFORM).
package cn.sharesdk.framework;

import android.graphics.Bitmap;

public class Platform {
    public static final int SHARE_TEXT = 1;
    public static final int SHARE_IMAGE = 2;

    private final String name;

    public Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** What one share carries; OnekeyShare puts it into an ACTION_SEND intent. */
    public static class ShareParams {
        private int shareType = SHARE_TEXT;
        private String text;
        private String imagePath;
        private Bitmap imageData;

        public int getShareType() {
            return shareType;
        }

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getImagePath() {
            return imagePath;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        /** Kept for the caller only: a bitmap cannot travel in a share intent. */
        public Bitmap getImageData() {
            return imageData;
        }

        public void setImageData(Bitmap imageData) {
            this.imageData = imageData;
        }
    }
}
