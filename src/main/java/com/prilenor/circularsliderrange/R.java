package com.prilenor.circularsliderrange;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {
        }   public static final int arc_color = 0x7f04002e;
        public static final int arc_dash_size = 0x7f04002f;
        public static final int border_color = 0x7f040047;
        public static final int border_thickness = 0x7f040048;
        public static final int end_angle = 0x7f040094;
        public static final int end_thumb_color = 0x7f040095;
        public static final int end_thumb_image = 0x7f040096;
        public static final int end_thumb_size = 0x7f040097;
        public static final int start_angle = 0x7f040158;
        public static final int start_thumb_color = 0x7f040159;
        public static final int start_thumb_image = 0x7f04015a;
        public static final int start_thumb_size = 0x7f04015b;
        public static final int thumb_size = 0x7f040196;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] CircularSlider = {
            0x7f04002e, 0x7f04002f,
            0x7f040047, 0x7f040048, 0x7f040094, 0x7f040095,
            0x7f040096, 0x7f040097, 0x7f040158, 0x7f040159,
            0x7f04015a, 0x7f04015b, 0x7f040196
        };

        public static final int CircularSlider_arc_color = 0;
        public static final int CircularSlider_arc_dash_size = 1;

        public static final int CircularSlider_border_color = 2;
        public static final int CircularSlider_border_thickness = 3;
        public static final int CircularSlider_end_angle = 4;
        public static final int CircularSlider_end_thumb_color = 5;
        public static final int CircularSlider_end_thumb_image = 6;
        public static final int CircularSlider_end_thumb_size = 7;
        public static final int CircularSlider_start_angle = 8;
        public static final int CircularSlider_start_thumb_color = 9;
        public static final int CircularSlider_start_thumb_image = 10;
        public static final int CircularSlider_start_thumb_size = 11;
        public static final int CircularSlider_thumb_size = 12;
    }
}
