/*
 * Kinds of license, each with display text; License stores and restores them by name.
 */
package com.gardera.ineltec.vo;

import java.io.Serializable;

public enum LicenseType implements Serializable {

	PANIC, GEO_ACTIVATION, GATE_CONTROL, PANIC_ASSOCIATED_LICENSE;

	public String getDescription() {
		String type = "";
		// PANIC_ASSOCIATED_LICENSE matches no case here or in getLabel, so both return an empty
		// string for it.
		switch (this) {
			case PANIC:
				type = "Licenças de pânico";
				break;
			case GEO_ACTIVATION:
				type = "Rastreamento";
				break;
			case GATE_CONTROL:
				type = "Controle de portão";
				break;
		}
		return type;
	}

	public String getLabel() {
		String type = "";
		switch (this) {
			case PANIC:
				type = "Pânico";
				break;
			case GEO_ACTIVATION:
				type = "Rastreamento";
				break;
			case GATE_CONTROL:
				type = "Controlador";
				break;
		}
		return type;
	}

}
