package me.dm7.barcodescanner.zxing;

public final class R {
    private R() { }

    public static final class attr {
        private attr() { }

        public static final int aspectRatioTolerance = 2130903084;
        public static final int borderAlpha = 2130903099;
        public static final int borderColor = 2130903100;
        public static final int borderLength = 2130903101;
        public static final int borderWidth = 2130903102;
        public static final int cornerRadius = 2130903177;
        public static final int finderOffset = 2130903204;
        public static final int laserColor = 2130903258;
        public static final int laserEnabled = 2130903259;
        public static final int maskColor = 2130903289;
        public static final int roundedCorner = 2130903318;
        public static final int shouldScaleToFill = 2130903332;
        public static final int squaredFinder = 2130903348;
    }

    public static final class integer {
        private integer() { }

        public static final int viewfinder_border_length = 2131296262;
        public static final int viewfinder_border_width = 2131296263;
    }

    public static final class color {
        private color() { }

        public static final int viewfinder_border = 2131034260;
        public static final int viewfinder_laser = 2131034261;
        public static final int viewfinder_mask = 2131034262;
    }

    public static final class styleable {
        private styleable() { }

        public static final int[] BarcodeScannerView = {
                attr.aspectRatioTolerance,
                attr.borderAlpha,
                attr.borderColor,
                attr.borderLength,
                attr.borderWidth,
                attr.cornerRadius,
                attr.finderOffset,
                attr.laserColor,
                attr.laserEnabled,
                attr.maskColor,
                attr.roundedCorner,
                attr.shouldScaleToFill,
                attr.squaredFinder
        };
        public static final int BarcodeScannerView_aspectRatioTolerance = 0;
        public static final int BarcodeScannerView_borderAlpha = 1;
        public static final int BarcodeScannerView_borderColor = 2;
        public static final int BarcodeScannerView_borderLength = 3;
        public static final int BarcodeScannerView_borderWidth = 4;
        public static final int BarcodeScannerView_cornerRadius = 5;
        public static final int BarcodeScannerView_finderOffset = 6;
        public static final int BarcodeScannerView_laserColor = 7;
        public static final int BarcodeScannerView_laserEnabled = 8;
        public static final int BarcodeScannerView_maskColor = 9;
        public static final int BarcodeScannerView_roundedCorner = 10;
        public static final int BarcodeScannerView_shouldScaleToFill = 11;
        public static final int BarcodeScannerView_squaredFinder = 12;
    }
}
