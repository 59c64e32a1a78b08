/*
 * Outcomes of a gate operation: OK or one of seven failure kinds.
 */
package com.gardera.MySafety;

enum GateOperationResult {
	OK,
	TIMEOUT,
	FAILED,
	INTERNAL_ERROR,
	NOT_AUTORIZED,
	GATE_GATT_NULL,
	NO_GATES,
	ERROR
}
