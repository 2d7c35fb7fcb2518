/*
 * Statuses the ad screen reports to its listener, each with a numeric code in a public field and a
 * message that toString returns in place of the constant name.
 */
package com.cysarel.constants;

public enum StatusCode {

  PRESENT_VIDEO_START(3001, "video start"),
  PRESENT_VIDEO_FINISHED(3002, "video finished"),
  PRESENT_SUCCESSFUL(3003, "present successful"),
  PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED(3005, "landing page install button clicked"),
  REQUIRE_STORAGE_PERMISSION(4001, "required storage permission"),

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
