/*
 * Holds a named time band with start and end times, a weekday string and a position shown in its
 * text form. inValid returns a message for the first field with the wrong length, or null when all
 * are well formed; equality compares only the description.
 */
package GalnoRa;

public  class FaixaHorario
{
	String description,startTime,endTime,weekDays;
	protected int pos=0;
	public FaixaHorario(String descr,String start,String end,String days)
	{	this.description=descr;
		this.startTime=start;
		this.endTime=end;
		this.weekDays=days;
	}
	
	public  String toString()
	{ return "FaixaHorario["+pos+"]: "+description;
	}

	public String inValid()
	{  if(startTime==null || startTime.length()!=4) return description+" horarioInicial invalido";
	   if(endTime==null || endTime.length()!=4) return description+" horarioFinal invalido";
	   if(weekDays==null || weekDays.length()!=8) return description+" diasSemana invalido";

	   return null; // sem erro de formato
	}
	
    public  boolean equals(Object obj)
    {	if (this == obj) return true;
	    if (obj == null) return false;
	    if (getClass() != obj.getClass()) return false;
	    FaixaHorario other = (FaixaHorario) obj;
	    if (description == null) {if (other.description != null) return false;}
	    else if (!description.equals(other.description)) return false;
	    return true;
    }
}
