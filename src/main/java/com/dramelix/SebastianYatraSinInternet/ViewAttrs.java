package com.dramelix.SebastianYatraSinInternet;

/**
 * The styleables the custom views read.
 */
public final class ViewAttrs {

    private ViewAttrs() {
    }

    public static final class Styleables {

        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleables() {
        }
    }
}
