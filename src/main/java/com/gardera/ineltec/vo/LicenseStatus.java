/*
 * Counters of licensed gates and panic entries, filled through the setters, with checks that
 * report whether a count is above zero. All counts start at 0, so a fresh instance reports no gate
 * control of any kind.
 */
package com.gardera.ineltec.vo;

public class LicenseStatus {

	int totalGateControlTypeFull=0;
	int totalGateControlTypeBasic=0;
	int totalAccesibleGates=0;
	int totalPanic=0;
	
	public int getTotalGateControlTypeFull() {
		return totalGateControlTypeFull;
	}
	public void setTotalGateControlTypeFull(int totalGateControlTypeFull) {
		this.totalGateControlTypeFull = totalGateControlTypeFull;
	}
	public int getTotalGateControlTypeBasic() {
		return totalGateControlTypeBasic;
	}
	public void setTotalGateControlTypeBasic(int totalGateControlTypeBasic) {
		this.totalGateControlTypeBasic = totalGateControlTypeBasic;
	}
	public int getTotalAccesibleGates() {
		return totalAccesibleGates;
	}
	public void setTotalAccesibleGates(int totalAccesibleGates) {
		this.totalAccesibleGates = totalAccesibleGates;
	}
	public int getTotalPanic() {
		return totalPanic;
	}
	public void setTotalPanic(int totalPanic) {
		this.totalPanic = totalPanic;
	}
	
	
	public boolean hasBasicGateControl(){
		return this.totalGateControlTypeBasic>0;
	}
	
	public boolean hasFullGateControl(){
		return this.totalGateControlTypeFull>0;
	}
	public boolean hasAnyAccessibleGate(){
		return this.totalAccesibleGates>0;
	}
	/**
	 * True when either gate-control count is positive; for example basic 0 and full 2 gives true
	 * here while hasBasicGateControl is false.
	 */
	public boolean hasAnyManagedGate() {
		return this.getTotalGateControlTypeBasic() > 0 || this.getTotalGateControlTypeFull() > 0;
	}
}
