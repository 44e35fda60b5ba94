/*
 * Holds a team's points; sorting puts more points first, so 40 comes before 35.
 */
package jalrelia.cesenapocket;

public class Squadra implements Comparable<Squadra> {
	
	String nome;
	int punti;
	String ultimeGare = "";
	int puntiUG = 0;
	boolean color2 = false;
	
	@Override
	public int compareTo(Squadra another) {
		return punti == another.punti ? 0 : punti > another.punti? -1: 1;
	}
	

}
