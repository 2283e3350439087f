package gethome.android;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static int facebook_icon=0x7f020000;
    }
}
