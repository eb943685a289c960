/*
 * Defines the virtual controller's buttons and right-stick directions as single-bit flags, so
 * several keys can be combined into one int mask. Each constant overrides getInt to return its own
 * power of two. The values run from bit 0 for KEY_LEFT up to bit 24 for KEY_MENU_BTN3, with no
 * gaps or repeats. GamePadHockHelper adds these values together to build rocker state.
 */
package com.qualerix.uxr.base.input;

/**
 * Declaration order follows bit order, so a constant's ordinal equals the shift in its getInt.
 * Masks are built from getInt, not from the ordinal, so keep both in step when inserting a
 * constant.
 */
public enum RKKeyEvent {
    /**
     * 左键
     */
    KEY_LEFT {
        @Override
        public final int getInt() {
            // Bit 0, value 1; the four D-pad directions take bits 0 to 3, with values 1, 2, 4 and
            // 8.
            return 1;
        }
    },
    /**
     * 右键
     */
    KEY_RIGHT {
        @Override
        public int getInt() {
            return 1 << 1;
        }
    },
    /**
     * 上键
     */
    KEY_UP {
        @Override
        public int getInt() {
            return 1 << 2;
        }
    },
    /**
     * 下键
     */
    KEY_DOWN {
        @Override
        public int getInt() {
            return 1 << 3;
        }
    },
    /**
     * 返回键
     */
    KEY_BACK {
        @Override
        public int getInt() {
            return 1 << 4;
        }
    },
    /**
     * 主页键
     */
    KEY_HOME {
        @Override
        public int getInt() {
            return 1 << 5;
        }
    },
    /**
     * 确认键
     */
    KEY_OK {
        @Override
        public int getInt() {
            return 1 << 6;
        }
    },
    /**
     * X键
     */
    KEY_X {
        @Override
        public int getInt() {
            return 1 << 7;
        }
    },
    /**
     * Y键
     */
    KEY_Y {
        @Override
        public int getInt() {
            return 1 << 8;
        }
    },
    /**
     * B键
     */
    KEY_B {
        @Override
        public int getInt() {
            return 1 << 9;
        }
    },
    /**
     * A键
     */
    KEY_A {
        @Override
        public int getInt() {
            return 1 << 10;
        }
    },
    /**
     * SELECT键
     */
    KEY_SELECT {
        @Override
        public int getInt() {
            return 1 << 11;
        }
    },
    /**
     * 开始键
     */
    KEY_START {
        @Override
        public int getInt() {
            return 1 << 12;
        }
    },
    /**
     * RockRight 向左
     */
    KEY_RR_LEFT {
        @Override
        public int getInt() {
            // The right-stick directions use bits 13 to 16 (8192, 16384, 32768 and 65536), apart
            // from the D-pad bits, so both sticks fit in one mask.
            return 1 << 13;
        }
    },

    /**
     * RockRight 向右
     */
    KEY_RR_RIGHT {
        @Override
        public int getInt() {
            return 1 << 14;
        }
    },

    /**
     * Rock right 向上
     */
    KEY_RR_UP {
        @Override
        public int getInt() {
            return 1 << 15;
        }
    },
    /**
     * RockRight 向下
     */
    KEY_RR_DOWN {
        @Override
        public int getInt() {
            return 1 << 16;
        }
    },
    /**
     * 重置航向角
     */
    KEY_RESET_HEAD {
        @Override
        public int getInt() {
            return 1 << 17;
        }
    },
    /**
     * TOOLS键
     */
    KEY_TOOLS {
        @Override
        public int getInt() {
            return 1 << 18;
        }
    },
    /**
     * POWER键
     */
    KEY_POWER {
        @Override
        public int getInt() {
            return 1 << 19;
        }
    },

    /**
     * 手柄归位
     */
    KEY_RESET_RAY {
        @Override
        public int getInt() {
            return 1 << 20;
        }
    },

    /**
     * 菜单按钮1 锁定
     */
    KEY_MENU_BTN1_LOCK {
        @Override
        public int getInt() {
            return 1 << 21;
        }
    },
    /**
     * 菜单按钮1 解锁
     */
    KEY_MENU_BTN1_UNLOCK {
        @Override
        public int getInt() {
            // Lock and unlock of menu button 1 are two separate bits, 2097152 and 4194304, rather
            // than one bit that is set and cleared.
            return 1 << 22;
        }
    },
    /**
     * 菜单按钮2
     */
    KEY_MENU_BTN2 {
        @Override
        public int getInt() {
            return 1 << 23;
        }
    },

    /**
     * 菜单按钮3
     */
    KEY_MENU_BTN3 {
        @Override
        public int getInt() {
            return 1 << 24;
        }
    };
    /**
     * Returns this key's bit value; because every value is a distinct power of two, adding the
     * values of different keys gives the same result as a bitwise OR.
     */
    public abstract int getInt();
}
