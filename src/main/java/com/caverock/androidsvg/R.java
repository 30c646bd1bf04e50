package com.caverock.androidsvg;

public final class R {
    public static final class attr {
        public static int css = 2130903356;
        public static int svg = 2130904040;
    }

    public static final class styleable {
        public static int SVGImageView_css = 0;
        public static int SVGImageView_svg = 1;
        public static int[] SVGImageView = {2130903356 /*attr.css*/, 2130904040 /*attr.svg*/};
    }
}
