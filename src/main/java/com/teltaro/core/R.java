package com.teltaro.core;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int document_default = 2131165347;
        public static final int not_found = 2131165380;
        public static final int share = 2131165420;

        private drawable() {
        }
    }

    public static final class id {
        public static final int menu_item_share = 2131296462;

        private id() {
        }
    }

    public static final class menu {
        public static final int share = 2131492865;

        private menu() {
        }
    }
}
