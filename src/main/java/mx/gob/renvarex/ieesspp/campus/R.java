package mx.gob.renvarex.ieesspp.campus;

/** R file */
public final class R {
    private R() {}

    /** Colors */
    public static final class color {

        private color() {}

        /** Bone color */
        public static int bone = 2130837506;

        /** Ic launcher background color */
        public static int ic_launcher_background = 2130837509;

    }

    /** Drawables */
    public static final class drawable {

        private drawable() {}

        /** Ic launcher foreground drawable */
        public static int ic_launcher_foreground = 2130968583;

        /** Logo ieesspp drawable */
        public static int logo_ieesspp = 2130968584;

    }

    /** Fonts */
    public static final class font {

        private font() {}

        /** Gibson bold font */
        public static int gibson_bold = 2131034112;

        /** Gibson light font */
        public static int gibson_light = 2131034113;

        /** Gibson medium font */
        public static int gibson_medium = 2131034114;

        /** Gibson regular font */
        public static int gibson_regular = 2131034115;

        /** Gibson semibold font */
        public static int gibson_semibold = 2131034116;

    }

    /** Mipmaps */
    public static final class mipmap {

        private mipmap() {}

        /** Ic launcher */
        public static int ic_launcher = 2131296256;

        /** Ic launcher foreground mipmap */
        public static int ic_launcher_foreground = 2131296257;

        /** Ic launcher round mipmap */
        public static int ic_launcher_round = 2131296258;

    }

    /** Strings */
    public static final class string {

        private string() {}

        /** App name */
        public static int app_name = 2131361795;

    }

    /** Styles */
    public static final class style {

        private style() {}

        /** Theme ieesspp */
        public static int Theme_Ieesspp = 2131427337;

    }

    /** XMLs */
    public static final class xml {

        private xml() {}

        /** Network security config */
        public static int network_security_config = 2131558400;

    }
}
