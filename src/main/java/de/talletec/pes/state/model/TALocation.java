/*
 * Represents a location of a UPPAAL template and writes it as an XML location element. Each
 * location takes its id from a static counter shared by all instances. print adds position
 * attributes, a name, an invariant label and urgent or committed markers, each only when set.
 * createCopy keeps the id of the source.
 */
package de.talletec.pes.state.model;

import de.talletec.pes.state.model.expression.Expression;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Abbild der Location-Klasse.
 *
 */
public class TALocation {
	/** ID-Zaehler. */
	private static int idCnt = 0;
	/**
	 * Ids count up from 0 across all locations; the XML id is "id" plus the number, e.g. "id7".
	 */
	public static int getUniqueID() {return idCnt++;}
	
	private String name = null;
	private int id;
	private boolean urgent;
	private boolean committed;	
	private int posx, posy;	
	private boolean setPos;	
	private Expression invariant;
	
	public TALocation() {
		this.posx = 0;
		this.posy = 0;
		this.setPos = false;
		this.invariant = null;
		id = getUniqueID();
	}

	
	public TALocation(String name) {
		this.posx = 0;
		this.posy = 0;
		this.setPos = false;
		this.invariant = null;
		this.name = name;
		id = getUniqueID();
	}

	public void setPosition(int x, int y) {
		this.posx = x;
		this.posy = y;
		this.setPos = true;
	}
	
	
	public String getName() {
		return name;
	}

	
	public void setName(String name) {
		this.name    =  name;
	}

	
	public int getId() {
		return id;
	}

	
	public boolean isUrgent() {
		return urgent;
	}

	
	public void setUrgent(boolean urgent) {
		this.urgent = urgent;
	}

	
	public boolean isCommitted() {
		return committed;
	}

	
	public void setCommitted(boolean committed) {
		this.committed = committed;
	}

	
	public Expression getInvariant() {
		return invariant;
	}

	
	public void setInvariant(Expression invariant) {
		this.invariant = invariant;
	}

	public int getPositionX() {
		return posx;
	}


	public int getPositionY() {
		return posy;
	}


	public void print(OutputStreamWriter writer) throws IOException {
		String data = "";	
		// The x and y attributes appear only after setPosition has been called.
		String pos  = setPos ? " x=\"" + posx + "\" y=\"" + posy + "\"" : "";
		data = "<location id=\"id"+id+"\"" + pos + ">\n";
		if (name != null && !name.isEmpty()) {
			data += "<name>" + name+ "</name>\n";						
		}
		
		
		if (invariant != null ) {
			data += "<label kind=\"invariant\"\n>";
			// The invariant prints itself to the writer, so the text collected so far must be
			// written before it.
			writer.write(data);
			invariant.print(writer);			
			data = "\n</label>\n";
		}
		
				
		if (urgent) {
			data += "<urgent/>\n";
		}

		if (committed) {
			data += "<committed/>\n";
		}
		
		data += "</location>\n";
		writer.write(data);
	}
	
	public TALocation createCopy() {
		TALocation ret = new TALocation();
		// alte ID uebernehmen
		ret.id = this.id;
		ret.name = this.name;
		ret.urgent = this.urgent;
		ret.committed = this.committed;
		ret.posx = this.posx;
		ret.posy = this.posy;
		ret.setPos = this.setPos;
		return ret;
	}
}
