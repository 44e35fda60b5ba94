/*
 * Holds two team names and the result text from one scraped table row.
 */
package jalrelia.cesenapocket;

class Incontro {
	String lSquadra;
	String oSquadra;
	String risultato;
}
