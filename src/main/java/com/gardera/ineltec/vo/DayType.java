/*
 * Gives each day a single bit, so a mask is the OR of asByte() values; for example, MONDAY and
 * FRIDAY give 0x22.
 */
package com.gardera.ineltec.vo;

/**
 * Days of an access schedule. Each day is one bit of the schedule's days mask (Sunday 0x01 to
 * Saturday 0x40, holiday 0x80), the same layout the gate's time ranges use.
 */
public enum DayType {

    SUNDAY(0x01),
    MONDAY(0x02),
    TUESDAY(0x04),
    WEDNESDAY(0x08),
    THURSDAY(0x10),
    FRIDAY(0x20),
    SATURDAY(0x40),
    HOLIDAY(0x80);

    int bit;

    private DayType(int bit) {
        this.bit = bit;
    }

    /**
     * Returned as int, so the holiday bit does not turn the mask negative.
     */
    public int asByte() {
        // For example, HOLIDAY gives 128, where a byte cast would give -128.
        return this.bit;
    }
}
