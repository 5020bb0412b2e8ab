package androidx.coordinatorlayout;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int coordinatorLayoutStyle = 2130968938;
        public static final int keylines = 2130969205;
        public static final int layout_anchor = 2130969215;
        public static final int layout_anchorGravity = 2130969216;
        public static final int layout_behavior = 2130969217;
        public static final int layout_dodgeInsetEdges = 2130969266;
        public static final int layout_insetEdge = 2130969279;
        public static final int layout_keyline = 2130969280;
        public static final int statusBarBackground = 2130969590;

        private attr() {
        }
    }

    public static final class id {
        public static final int bottom = 2131361905;
        public static final int end = 2131362008;
        public static final int left = 2131362145;
        public static final int none = 2131362226;
        public static final int right = 2131362264;
        public static final int start = 2131362327;
        public static final int top = 2131362388;

        private id() {
        }
    }

    public static final class style {
        public static final int Widget_Support_CoordinatorLayout = 2131952691;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] CoordinatorLayout = {attr.keylines, attr.statusBarBackground};
        public static final int[] CoordinatorLayout_Layout = {16842931, attr.layout_anchor, attr.layout_anchorGravity, attr.layout_behavior, attr.layout_dodgeInsetEdges, attr.layout_insetEdge, attr.layout_keyline};
        public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static final int CoordinatorLayout_Layout_layout_anchor = 1;
        public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static final int CoordinatorLayout_Layout_layout_behavior = 3;
        public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static final int CoordinatorLayout_Layout_layout_keyline = 6;
        public static final int CoordinatorLayout_keylines = 0;
        public static final int CoordinatorLayout_statusBarBackground = 1;

        private styleable() {
        }
    }
}
