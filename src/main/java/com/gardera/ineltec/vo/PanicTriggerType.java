/*
 * Delivery channels for a panic trigger, persisted by constant name.
 */
package com.gardera.ineltec.vo;

public enum PanicTriggerType {
	EMAIL,
	SMS;
}
