/*
 * Records one event: its kind, a time string and the BLE address it came from. The Tipo enum gives
 * each kind a fixed integer code, and getEvento maps a code back to its kind.
 */
package GalnoRa;

	public class Evento
	{
		public  String bleAddress="";
		public String horario;
		public Tipo evento;
		
		public  Evento(String h,Tipo ev,String bleAdd){horario=h;evento=ev;this.bleAddress=bleAdd;}
		

		public  enum Tipo {	
		/**
		 * Codes are grouped: 1-7 for the _CRB kinds, 11-15 for _CELL, 22-37 for the x variants,
		 * 70-84 for app and gate status, and 91-98 for the NEGADO kinds.
		 */
		PANICO_CRB(1),PORTAO_CRB(2),PORTAO_PEDESTRE_CRB(3),RELE_AUX_CRB(4),BATERIA_BAIXA_CRB(5),DESCONEXAO_CRB(6),RECONEXAO_CRB(7),
		PANICO_CELL(11),PORTAO_CELL(12),PORTAO_PEDESTRE_CELL(13),RELE_AUX_CELL(14),BATERIA_BAIXA_CELL(15),
		PORTAO_CRBx(22),PORTAO_PEDESTRE_CRBx(23),RELE_AUX_CRBx(24),BATERIA_BAIXA_CRBx(25),
		PANICO_CELLx(31),PORTAO_CELLx(32),PORTAO_PEDESTRE_CELLx(33),RELE_AUX_CELLx(34),BATERIA_BAIXA_CELLx(35),
		DESCONEXAO_CRBx(36),
		RECONEXAO_CRBx(37),
		BT_CELL_DESLIGADO(70),
		REINICIO_APP(71),
		APP_ENCERRADA(72),
		PORTAO_SEM_CONFIGURACAO(73),
		PORTAO_ATUALIZANDO_LISTA(74),
		PORTAO_LISTA_FOI_ATUALIZADA(75),
		PORTAO_MAX_LISTA_EXCEDIDO(76),
		PORTAO_LISTA_NULL(77),
		PORTAO_RECUSOU_AUTORIZACAO(78),
		PORTAO_ERRO_ATUALIZANDO_LISTA(79),
		PORTAO_COM_AC(80),
		PORTAO_BAT_BAIXA(81),
		PORTAO_SEM_AC(82),
		NULO(83),				// indefindo/desconhecido
		PORTAO_UPDATE_DE_MASTER(84), // portão atualizando de master
		NEGADO_FORA_LISTA(91),
		NEGADO_VALIDADE(92),
		NEGADO_HORARIO(93),
		NEGADO_SEM_HORARIO(94),
		NEGADO_SEM_LISTA(95),
		NEGADO_ERRO_CONEXAO(96),
		NEGADO_GARAGEM(97),
		NEGADO_PEDESTRE(98)
		;
		
		/**
		 * No two kinds share a value, so getEvento finds at most one match.
		 */
		private final int valor;
		Tipo(int valorOpcao){ valor = valorOpcao;}
		
		public int getValor(){ return valor;}
		};
	  
		// compara address, tipo de evento e horário
	    public  boolean equals(Object obj)
	    {	if (this == obj) return true;
		    if (obj == null) return false;
		    if (getClass() != obj.getClass()) return false;
		    Evento other = (Evento) obj;
		    // A null address equals only another null address; the time below follows the same
		    // rule.
		    if (bleAddress == null) {if (other.bleAddress != null)return false;}
		    else if (!bleAddress.equals(other.bleAddress))return false;
		    if (evento != other.evento)return false;
		    if (horario == null) {if (other.horario!= null)return false;}
		    else if (!horario.equals(other.horario)) return false;
		    return true;
	    }
	    
		// retorna o tipo de evento correspondente ao valor, ou NULO se não houver
		public  static Tipo getEvento(int ev)
		 { for(Tipo e:Tipo.values())
		   {if (e.getValor() == ev) return e;
		   }
		   // An unknown code such as 50 runs through the whole loop and ends here; NULO itself
		   // also has code 83.
		   return Tipo.NULO;
		 }
		 
		
}
