/*
 * Status codes the SDK reports to listeners, grouped by range: 1xxx request, 2xxx preload, 3xxx
 * and 4001 present, 5xxx setup and network, -1 unknown. code is the number passed as errorCode.
 */
package com.cysarel.constants;

public enum StatusCode {

    REQUEST_ERROR(1001, "request constructed error"),

    PRELOAD_PAYLOAD_SUCCESS(2001, "preload payload success"),
    PRELOAD_FINISHED(2002, "preload finished"),
    PRELOAD_BATE_TEST(2003, "internal test"),
    PRELOAD_NO_AD(2005, "no ad"),

    PRESENT_VIDEO_START(3001, "video start"),
    PRESENT_VIDEO_FINISHED(3002, "video finished"),
    PRESENT_SUCCESSFUL(3003, "present successful"),
    PRESENT_ERROR_NOT_PRELOADED(3004, "ad was not preloaded"),
    PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED(3005, "landing page install button clicked"),
    PRESENT_ERROR_REPEATED_DISPLAY(3006, "ad is already displaying"),
    REQUIRE_STORAGE_PERMISSION(4001, "required storage permission"),

    CONTEXT_UNINITIALIZED(5001, "context is null"),
    NETWORK_ERROR(5002, "network error"),

    /**
     * -1 is the code tests expect when a video fails or a presented ad is missing.
     */
    UNKNOWN(-1, "UNKNOWN state");

    public int code;
    private String message;

    StatusCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
