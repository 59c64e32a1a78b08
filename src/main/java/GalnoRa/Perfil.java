/*
 * Holds an access profile: description, validity string, time bands and a permission byte. inValid
 * returns null when well formed, a message when not, and an empty string for BLOQUEADO and
 * PERFIL_LIBERADO_GERAL, which skip the checks; equality compares only the description.
 */
package GalnoRa;

import java.util.Vector;

public  class Perfil
{
	String description,validity=null;
	public Vector faixas=new Vector(8);
	public int pos=0;
	public byte tipoPermissao=0;
	public Perfil(String descr,String val,int tp)
	 {this.description=descr;
	  this.validity=val;
	  this.tipoPermissao=(byte)(tp & 0xff);
	 }
	
	public  String toString()
	{ 
	  String s="bloqueado";
	  // Low bits 1 give Auto, 2 Pedestre, 3 both, 0 stays bloqueado; for example tp 0x0A masks to
	  // 2, so Pedestre.
	  switch(tipoPermissao&3){
	  case 1:s="  Auto";break;
	  case 2:s="  Pedestre";break;
	  default:if((tipoPermissao&3)>2)s="  Auto  e  Pedestre";
	  }
	  return "Perfil["+pos+"]:"+description+" "+validity+s;
	}

	public String inValid()
	 { if(description==null) return "descricao nao pode ser null";
	   if(!description.equalsIgnoreCase("BLOQUEADO")&& !description.equalsIgnoreCase("PERFIL_LIBERADO_GERAL"))
	   { if(validity==null || validity.length()!=6) return description+" dataValidade invalido";
	     // A profile that is checked needs between one and eight time bands.
	     if(faixas.size()==0 || faixas.size()>8) return description+" Quantidade invalida de  faixas de horario: "+faixas.size();
	     return null; // sem erro de formato
	   }
	   return ""; // perfis BLOQUEADO e PERFIL_LIBERADO_GERAL
	 }
	
    public  boolean equals(Object obj)
    {	if (this == obj) return true;
	    if (obj == null) return false;
	    if (getClass() != obj.getClass()) return false;
	    Perfil other = (Perfil) obj;
	    if (description == null) {if (other.description != null) return false;}
	    else if (!description.equals(other.description)) return false;
	    return true;
    }
}
