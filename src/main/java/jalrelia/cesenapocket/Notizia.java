/*
 * Holds one news item, with rssType at -1 and read false until set.
 */
package jalrelia.cesenapocket;

public class Notizia {
	String title;
	String date;
	String link;
	String description;
	int rssType = -1;
	boolean read = false;
}
