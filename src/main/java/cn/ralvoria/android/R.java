package cn.ralvoria.android;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int alipay_pay = 2130968576;
        public static int ralvoria_mark = 2130968577;
        public static int wechat_pay = 2130968597;
    }

    public static final class style {
        private style() {}

        public static int Theme_RalvoRia = 2131296265;
    }
}
