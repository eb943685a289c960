package com.qualerix.axr.phone.glassdevice.hw;

/**
 * Key timing of the glasses: the click delay is the window for a second click (double click), and
 * a press held past the long click time is a long click. Both in milliseconds.
 */
public class GlassConfig {
    private long clickDelayTime;
    private long longClickTime;

    private GlassConfig() {
    }

    public long getClickDelayTime() {
        return clickDelayTime;
    }

    public long getLongClickTime() {
        return longClickTime;
    }

    public static final class GlassConfigBuilder {
        private long clickDelayTime;
        private long longClickTime;

        private GlassConfigBuilder() {
        }

        public static GlassConfigBuilder buildGlassConfig() {
            return new GlassConfigBuilder();
        }

        public GlassConfigBuilder withClickDelayTime(long clickDelayTime) {
            this.clickDelayTime = clickDelayTime;
            return this;
        }

        public GlassConfigBuilder withLongClickTime(long longClickTime) {
            this.longClickTime = longClickTime;
            return this;
        }

        public GlassConfig build() {
            GlassConfig glassConfig = new GlassConfig();
            glassConfig.clickDelayTime = clickDelayTime;
            glassConfig.longClickTime = longClickTime;
            return glassConfig;
        }
    }
}
