/*
 * Translates GalnoRa status broadcasts into state on an AcionarPortao. The EXTRA_DATA string names
 * a GalnoRa.ExtraData constant; progress states append a line to messages, failure states set
 * errorMessage and raise finished, and states showing ongoing work reset waitCount.
 * EXTRA_DATA_TESTES carries extra text that some states append or pass to testes when it is set.
 * Any exception is printed and the broadcast ignored.
 */
package com.gardera.MySafety;

import GalnoRa.GalnoRa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class GateStatusReceiver extends BroadcastReceiver {
	final AcionarPortao acionarPortao;

	GateStatusReceiver(AcionarPortao a) {
        this.acionarPortao = a;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String str = intent.getStringExtra(GalnoRa.EXTRA_DATA);
			String dados = intent.getStringExtra(GalnoRa.EXTRA_DATA_TESTES);
			// Defaulting to empty lets the concatenations and the indexOf and length checks below
			// run without a null test.
			if (dados == null)
				dados = "";
			// A broadcast without EXTRA_DATA changes nothing.
			if (null != str) {
				// valueOf throws for a name with no matching constant, which lands in the catch
				// block, so the default branch only sees constants not listed here.
				switch (GalnoRa.ExtraData.valueOf(str)) {
				case PROCURANDO: {
					acionarPortao.messages.add("Procurando Portões");
					break;
				}
				case CONECTANDO: {
					acionarPortao.messages.add("Conectando...");
					// 200 is written on each state showing ongoing work: CONECTANDO,
					// SINCRONIZANDO, EVENTOS_EM_RX and LISTA_EM_TX.
					acionarPortao.waitCount = 200;
					break;
				}
				case CONECTADO: {
					acionarPortao.messages.add("Conectado");
					break;
				}
				case PORTAO_SEM_CONFIGURACAO: {
					acionarPortao.messages.add("Portão sem Configuraçao");
					break;
				}
				case DESCONECTADO: {
					// Once finished is set, a later disconnect adds no message.
					if (!acionarPortao.finished)
						acionarPortao.messages.add("Desconectado ok");
					break;
				}
				case ACIONANDO: {
					acionarPortao.messages.add("Acionando");
					break;
				}
				case ACESSO_NEGADO: {
					acionarPortao.messages.add("Acesso Negado");
					break;
				}
				case ACESSO_ACEITO: {
					acionarPortao.messages.add("Acesso Aceito");
					break;
				}
				case ERRO: {
					// This error text is fixed; the other failure states read theirs from string
					// resources.
					acionarPortao.errorMessage = "Erro, tente novamente";
					acionarPortao.finished = true;
					break;
				}
				case TIMEOUT: {
					acionarPortao.errorMessage = context
							.getString(R.string.err_open_gate_no_reply);
					acionarPortao.finished = true;
					break;
				}
				case SINCRONIZANDO: {
					acionarPortao.messages.add("Sincronizando");
					acionarPortao.waitCount = 200;
					break;
				}
				case MASTER_CODIFICACAO_INVALIDA: {
					acionarPortao.errorMessage = context
							.getString(R.string.err_invalid_master_code);
					acionarPortao.finished = true;
					break;
				}
				case MASTER_VALIDADE: {
					acionarPortao.errorMessage = context
							.getString(R.string.err_gate_management_expired);
					acionarPortao.finished = true;
					break;
				}
				case MASTER_ANTERIOR: {
					acionarPortao.errorMessage = context
							.getString(R.string.err_gate_already_being_managed);

					acionarPortao.finished = true;
					break;
				}
				case ACESSIVEL_CODIFICACAO_INVALIDA: {
					acionarPortao.errorMessage = context
							.getString(R.string.err_invalid_access_code);
					acionarPortao.finished = true;
					break;
				}
				case SEM_AUTORIZACAO: {
					acionarPortao.errorMessage = context
							.getString(R.string.err_open_gate_not_authorized);
					acionarPortao.finished = true;
					break;
				}
				case MAX_LISTA_EXCEDIDO: {
					acionarPortao.errorMessage = context
							.getString(R.string.dialog_license_limit_achieved)
							+ dados;

					acionarPortao.finished = true;
					break;
				}
				case EVENTOS_EM_RX: {
					acionarPortao.messages.add("Recebendo Eventos" + dados);
					// The null check lets this receiver serve runs where testes was never set.
					if (acionarPortao.testes != null)
						acionarPortao.testes.atualizaPonteiros(dados);
					acionarPortao.waitCount = 200;
					break;
				}
				case LISTA_EM_TX: {
					acionarPortao.messages.add("Atualizando Lista" + dados);
					acionarPortao.waitCount = 200;
					break;
				}
				case LISTA_ERRO: {
					acionarPortao.messages.add("Erro no envio de lista");
					break;
				}
				case LISTA_ENVIADA: {
					// For example dados "Lista 3" adds the message, while dados of 15 or more
					// characters also updates the date and time; both can happen for one
					// broadcast.
					if (dados.indexOf("Lista") != -1) {
						acionarPortao.messages.add("Lista enviada ok");
					}
					if (dados.length() > 14 && acionarPortao.testes != null)
						acionarPortao.testes.atualizaDataHora(dados);
					break;
				}
				default:
					acionarPortao.messages.add(str);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
