/*
 * Holds the values the glasses report, set only through the nested GlassInfoBuilder, whose setters
 * write into one instance that build returns. Of the six fields, only serial number, type id and
 * seed have getters.
 */
package com.qualerix.axr.phone.glassdevice.hw;

/**
 * What the glasses report about themselves on connection. Empty when nothing is connected.
 */
public class GlassInfo {
    private String opticalId;
    private String pcba;
    private String sn;
    private String typeId;
    private boolean vSyncStatus;
    private String seed;

    /**
     * A directly constructed instance keeps every String field null and vSyncStatus false.
     */
    public GlassInfo() {
    }

    public String getSn() {
        return sn;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getSeed() {
        return seed;
    }

    public static final class GlassInfoBuilder {
        /**
         * One instance per builder: build returns this same object each time, so with calls after
         * build still change it.
         */
        private final GlassInfo glassInfo = new GlassInfo();

        private GlassInfoBuilder() {
        }

        public static GlassInfoBuilder buildGlassInfo() {
            return new GlassInfoBuilder();
        }

        public GlassInfoBuilder withOpticalId(String opticalId) {
            glassInfo.opticalId = opticalId;
            return this;
        }

        public GlassInfoBuilder withPcba(String pcba) {
            glassInfo.pcba = pcba;
            return this;
        }

        public GlassInfoBuilder withSn(String sn) {
            glassInfo.sn = sn;
            return this;
        }

        public GlassInfoBuilder withTypeId(String typeId) {
            glassInfo.typeId = typeId;
            return this;
        }

        public GlassInfoBuilder withVSyncStatus(boolean vSyncStatus) {
            glassInfo.vSyncStatus = vSyncStatus;
            return this;
        }

        public GlassInfoBuilder withSeed(String seed) {
            glassInfo.seed = seed;
            return this;
        }

        public GlassInfo build() {
            return glassInfo;
        }
    }
}
