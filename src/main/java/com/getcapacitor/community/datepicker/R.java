package com.getcapacitor.community.datepicker;

/**
 * Resources
 */
public final class R {

    private R() {
    }

    public static final class style {

        private style() {
        }

        public static int MateriaDarkTheme       = 0x7f10012b;
        public static int MaterialLightTheme     = 0x7f100140;
        public static int SpinnerLightTheme      = 0x7f10019f;
        public static int SpinnerDarkTheme       = 0x7f10019e;

    }

}
