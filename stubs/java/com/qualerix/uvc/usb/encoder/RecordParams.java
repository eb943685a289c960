/*
 * Stand-in for the UVC camera library (native driver): where a recording goes, and whether its
 * sound is left out.
 */
package com.qualerix.uvc.usb.encoder;

public class RecordParams {
    private String recordPath;
    private boolean voiceClose;

    public String getRecordPath() {
        return recordPath;
    }

    public void setRecordPath(String recordPath) {
        this.recordPath = recordPath;
    }

    public boolean isVoiceClose() {
        return voiceClose;
    }

    public void setVoiceClose(boolean voiceClose) {
        this.voiceClose = voiceClose;
    }
}
