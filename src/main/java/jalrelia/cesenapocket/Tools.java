package jalrelia.cesenapocket;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.util.Xml;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.pribezo.android.Message;
import org.pribezo.android.SaxFeedParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Classe con metodi di uso comune.
 */
public class Tools 
{
	public Tools() {
	}
	
	
	/**
	 * Legge i nuovi articoli dalla lista degli RSSURL.
	 * @param update Se true legge dalla lista RSSURL altrimenti dal file rss.xml.
	 * @param taskGetRss
	 * @return la lista degli articoli letti
	 * @throws ParseException
	 * @throws Exception
	 */
	public static List<Message> GetSax(boolean update, MainActivity.taskGetRss taskGetRss) throws ParseException, Exception {
		// sax stays null when construction or parsing throws; the online loop tests it to tell a
		// failed feed from a successful one.
		SaxFeedParser sax = null;
		List<Message> r;
		// Running total of items parsed so far. It is reported to the task before each feed is
		// read, so the count shown is always one feed behind.
		int res=0;
		File rssFile = new File(MainActivity.extFileDir, "rss.xml");
		List<Message> newItem=new ArrayList<Message>();
		
		if(!update)
		{
			try {
				// The offline path reads the cached rss.xml that WriteRss produces. A
				// MalformedURLException is only printed and gives an empty list, while any other
				// exception reaches the caller.
				sax = new SaxFeedParser(rssFile.toURL(), 0, 0, null);
				r = sax.parse();
				res = r.size();
				// aggiungo la lista a quella principale
				if(r.size() > 0) newItem.addAll(r);			
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		else
		{
			// One slot per entry in lastHashCode. Progress runs from 1 to its length, e.g. 1 to 13
			// for 13 entries. Indices 0, 4, 6 and 8 are never parsed.
			for(int i=0; i < MainActivity.lastHashCode.length; i++) {
				// Reported before the skip checks, so skipped slots still advance the progress.
				taskGetRss.Aggiorna(i+1, MainActivity.lastHashCode.length, res);
				r = null;
				
				// l'indice 0 non viene letto
				if(i == 0) continue;
				
				try {
					// creo il parser ed eseguo il parsing all'interno del try:
					// in caso di errore il feed viene saltato
					if(i == 1) sax = new SaxFeedParser(MainActivity.RSS.BLACKANDWHITESKIN, 2, 2);
					// o CesenALE
					else if(i == 2) sax = new SaxFeedParser(MainActivity.RSS.CESENALE, 4, 5);
					// o Cesena a Cesena
					else if(i == 3) sax = new SaxFeedParser(MainActivity.RSS.CESENACESENA, 9, 5);
					else if(i == 4) continue;
					// o Cesena Calcio
					else if(i == 5) sax = new SaxFeedParser(MainActivity.RSS.CESENACALCIO, 11, 5);
					else if(i == 6) continue;
					else if(i == 7) sax = new SaxFeedParser(MainActivity.RSS.TRAVINI, 7, 5);
					else if(i == 8) continue;
					// o Cesena In Bolgia
					else if(i == 9) sax = new SaxFeedParser(MainActivity.RSS.CESENA_IN_BOLGIA, 5, 2);
					// o CesenaPocket
					else if(i == 10) sax = new SaxFeedParser(MainActivity.RSS.CESENAPOCKET, 3, 5);
					else if(i == 11) sax = new SaxFeedParser(MainActivity.RSS.STEFANOMANZI, 12, 5);
					// o CesenaPerSempre
					else if(i == 12) sax = new SaxFeedParser(MainActivity.RSS.CESENAPERSEMPRE, 13, 5);
					
					// Any exception from building the parser or from parsing falls to the catch
					// below, so one failing feed does not stop the others.
					r = sax.parse();
				} catch (Exception e) {
					sax = null;
				}
				// se il task è stato cancellato restituisco quanto letto finora
				if(taskGetRss.isCancelled()) return newItem;
				if(sax != null && r != null) res = res + r.size();
				// r è null se il parsing è fallito
				if(r != null && r.size() > 0) { newItem.addAll(r);}
			}
		}
		
		return newItem;
	}

	
	/**
	 * Legge la versione disponibile da un file xml
	 * presente nel sito web.
	 * @return la versione letta
	 * @throws IOException 
	 * @throws XmlPullParserException 
	 */
	public static String CheckVersion() throws IOException, XmlPullParserException {
		InputStream is;
		URL feedUrl;
		XmlPullParser x = Xml.newPullParser();
		feedUrl = new URL("http://app-host.example/android-apps.xml");
		is = feedUrl.openConnection().getInputStream();
		
		// Stays empty when the document has no app element.
		String sVer = "";
		
		// imposto InputStream come input x la paser xml
		x.setInput(is, null);

		int eventType = x.getEventType();
		boolean done = false;
		String nodo="";

		// ciclo per tutta la pagina
		while (eventType != XmlPullParser.END_DOCUMENT && !done){
			switch (eventType){
				case XmlPullParser.START_TAG:
					if (x.getName().equalsIgnoreCase("app")){
						nodo = "app";
						// The version is taken by position, as the second attribute of the first
						// app element, so the attribute order in the server file matters. Setting
						// done stops the loop right after this tag.
						sVer = x.getAttributeValue(1);
						done = true;
					}
					break;
				case XmlPullParser.TEXT:
					if(nodo.equals("app"))
					{
						Integer.parseInt(x.getText());
						done = true;
					}
					break;
			}
			eventType = x.next();
		}
		is.close();		
		
		return sVer;
	}
	
	
	/**
	 * Apre e chiude subito la connessione a un file xml sul server.
	 * @throws IOException 
	 */
	public static void CountAdmob() throws IOException {
		InputStream is;
		URL feedUrl;
		// The body is never read; the only effect is the request reaching the server.
		feedUrl = new URL("http://app-host.example/cesenapocket-admob.xml");
		is = feedUrl.openConnection().getInputStream();
		is.close();
	}
	
	/**
	 * Controlla la presenza della SD Card. 
	 * @return 2=R/W, 1=Solo lettura e 0=SD Card non presente.
	 */
	public static int SDAvailable() {
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read and write the media
		    return 2;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    // We can only read the media
		    return 1;
		} else {
		    // Something else is wrong. It may be one of many other states, but all we need
		    //  to know is we can neither read nor write
		    return 0;
		}
	}
	
	/**
	 * Scarica da Internet il file specificato.
	 * @param from Indirizzo Internet.
	 * @param to File di output.
	 */
	public static void DownloadFile(String from, File to) {
		try {
	        URL u = new URL(from + to.getName());
	        HttpURLConnection c = (HttpURLConnection) u.openConnection();
	        // The 2000 ms limit covers only opening the connection, not the reads.
	        c.setConnectTimeout(2000);
			c.setRequestMethod("GET");
	        // Output stays off, since with it on the request would go out as a POST.
	        c.setDoOutput(false);
	        c.connect();

	        InputStream in = c.getInputStream();

	        // Opened once the server has answered, so a failed request leaves the file as it was.
	        FileOutputStream f = new FileOutputStream(to);
	        try {
	        byte[] buffer = new byte[512];
	        int len1 = 0;
	        // read returns -1 at end of stream, which ends the copy. Data is copied in chunks of
	        // up to 512 bytes.
	        while ( (len1 = in.read(buffer)) > 0 ) {
	        	f.write(buffer,0, len1);
	        }
	        } finally {
	        f.close();
	        in.close();
	        }
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Scrive l'ArrayList<Message> feed sul file rss.xml .
	 */
	public static void WriteRss() {
		// Genero il file rss.xml
		XmlSerializer serializer = Xml.newSerializer();
		OutputStream os = null;
		try
        {
           // Written to the hidden .rss.xml first and renamed at the end, so rss.xml is only
           // replaced after a complete write. On an error it keeps its previous content.
           File f = new File(MainActivity.extFileDir, ".rss.xml");
           os = new FileOutputStream(f);
           serializer.setOutput(os, "UTF-8");
           serializer.startDocument("UTF-8", true);  // <?xml version="1.0" encoding="UTF-8" standalone="yes"?>
           serializer.startTag("", "rss");
           serializer.startTag("", "channel");
           serializer.startTag("", "title");
           serializer.text("Cesena Pocket");
           serializer.endTag("", "title");
           serializer.startTag("", "link");
           serializer.endTag("", "link");
           serializer.startTag("", "description");
           serializer.endTag("", "description");       
           
           for(Message msg : MainActivity.feed) {
        	  serializer.startTag("", "item");
        	  serializer.startTag("", "urlindex");
        	  serializer.text(Integer.toString(msg.getUrlIndex()));
        	  serializer.endTag("", "urlindex");
               serializer.startTag("", "guid");
               // Every item gets the same constant guid.
               serializer.text("GUID");
               serializer.endTag("", "guid");
          	  serializer.startTag("", "pubDate");
          	  serializer.text(msg.getDate());
          	  serializer.endTag("", "pubDate");
          	  serializer.startTag("", "title");
          	  serializer.text(msg.getTitle());
          	  serializer.endTag("", "title");
          	  serializer.startTag("", "link");
          	  serializer.text(msg.getLink().toString());
          	  serializer.endTag("", "link");
          	  // An exception here skips only the description text; the tag is closed and the
          	  // remaining tags of the item are still written.
          	  try {
	          	  serializer.startTag("", "description");
	          	  serializer.text(msg.getDescription());
          	  } catch(Exception e) {}
	          	  serializer.endTag("", "description");
          	  serializer.startTag("", "read");
          	  serializer.text(msg.getRead() ? "1" : "0");
          	  serializer.endTag("", "read");
          	  serializer.startTag("", "enclosure");
          	  serializer.attribute("", "url", msg.getEnclosure());
          	  serializer.endTag("", "enclosure");
          	  serializer.endTag("", "item");
           }
           serializer.endTag("", "channel");
           serializer.endDocument();
           serializer.flush();
           // Closed before the rename. The second close in finally has no effect on a stream that
           // is already closed.
           os.close();
           f.renameTo(new File(MainActivity.extFileDir + "/rss.xml"));
        }
        catch (Exception e)
        {
        }
        finally
        {
           try
           {
              if (os != null)
              {
                  os.close();
              }
           }
           catch (IOException e)
           {
              e.printStackTrace();
           }
        }
	}
	
	/**
	 * Legge dal file xml le informazioni relative ai magazine.
	 * @return una arraylist dei magazine
	 */
	public static ArrayList<magazine> GetMagazines() {
		InputStream is = null;
		URL feedUrl;
		XmlPullParser x = Xml.newPullParser();
		try {
			feedUrl = new URL("http://app-host.example/cesenapocket/magazine.xml");
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			return null;
		}
		// One magazine is built per item element and added at its closing tag. title and link take
		// the text found inside those tags.
		ArrayList<magazine> mags = new ArrayList<magazine>();
		try
		{
			is = feedUrl.openConnection().getInputStream();
			// imposto InputStream come input x la paser xml
			x.setInput(is, null);
			int eventType = x.getEventType();
			boolean done = false;
			int isStato = 0;
			magazine mag = null;
			// ciclo per tutta la pagina
			while (eventType != XmlPullParser.END_DOCUMENT && !done){
				switch (eventType){
					case XmlPullParser.START_TAG:
						if (x.getName().equalsIgnoreCase("item")){
							mag = new magazine();
						} 
						else if (x.getName().equalsIgnoreCase("title"))
							isStato = 1; // titolo
						else if (x.getName().equalsIgnoreCase("link"))
							isStato = 2; // link Url
						break;
					case XmlPullParser.END_TAG:
						if(x.getName().equalsIgnoreCase("item") && mag != null) {
							mags.add(mag);
						}
						// Reset on every closing tag, so whitespace text after </title> or </link>
						// does not overwrite the values already read.
						isStato = 0;
						break;
					case XmlPullParser.TEXT:
						if(isStato == 1) // titolo
						{
							mag.title = x.getText();
						}
						else if(isStato == 2) // link
						{
							// The link text must be a full URL. MalformedURLException is an
							// IOException, so a bad link makes the method return null instead of a
							// partial list.
							mag.link = new URL(x.getText());
						}
						break;
				}
				eventType = x.next();
			} // end_while		
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (is != null) is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return mags;
	}
	
	
	/**
	 * Scarica e analizza il file xml della prossima partita.
	 * @return un NextMatch, o null in caso di errore
	 */
	public static NextMatch GetNextMatch() {
		InputStream is = null;
		URL feedUrl;
		XmlPullParser x = Xml.newPullParser();
		try {
			feedUrl = new URL("http://app-host.example/cesenapocket/nextmatch.xml");
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			return null;
		}
		// Returned with its empty-string defaults unless an error makes the method return null.
		NextMatch nm = new NextMatch();
		try
		{
			is = feedUrl.openConnection().getInputStream();
			// imposto InputStream come input x la paser xml
			x.setInput(is, null);
			int eventType = x.getEventType();
			boolean done = false;
			int isStato = 0;
			magazine mag = null;
			// ciclo per tutta la pagina
			while (eventType != XmlPullParser.END_DOCUMENT && !done){
				switch (eventType){
					case XmlPullParser.START_TAG:
						if (x.getName().equalsIgnoreCase("item")){
							mag = new magazine();
						} 
						else if (x.getName().equalsIgnoreCase("title"))
							isStato = 1; // titolo
						else if (x.getName().equalsIgnoreCase("link"))
							isStato = 2; // link Url
						break;
					case XmlPullParser.END_TAG:
						if(x.getName().equalsIgnoreCase("item")) {
						}
						isStato = 0;
						break;
					case XmlPullParser.TEXT:
						if(isStato == 1) // titolo
						{
							mag.title = x.getText();
						}
						else if(isStato == 2) // link
						{
							// A malformed link text makes the method return null.
							mag.link = new URL(x.getText());
						}	
						break;
				}
				eventType = x.next();
	        } // end_while		
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (is != null) is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return nm;
	}
		
	/**
	 * Visualizza un AlertDialog con un messaggio.
	 * @param context Contesto in cui e' stata chiamata.
	 * @param msg Testo del messaggio.
	 */
	public static void ShowMsg(Context context, String msg) {
  		// AlertDialog needs an Activity context and must be shown from the UI thread.
  		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Avviso");
		builder.setMessage(msg);
		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Restituisce il nome del giorno.
	 * @param day Indice del giorno, 0=domenica ... 6=sabato
	 * @return Nome del giorno.
	 */
	static String GetGiorno(int day)
	{
		// Values outside 0–6 return an empty string.
		String ret = "";
		switch(day) {
	    case 0:
	    	ret = "Dom";
	    	break;
	    case 1:
	    	ret = "Lun";
	    	break;
	    case 2:
	    	ret = "Mar";
	    	break;
	    case 3:
	    	ret = "Mer";
	    	break;
	    case 4:
	    	ret = "Gio";
	    	break;
	    case 5:
	    	ret = "Ven";
	    	break;
	    case 6:
	    	ret = "Sab";
	    	break;
		}
		return ret;
	}
	
	// scrive un file di log sulla sdcard
	public static void ScriviLog2(String t) 
	{			
		try {
    		// Opened in append mode. Each call writes a newline before the text, so the file
    		// starts with an empty line.
    		OutputStream os = new FileOutputStream(new File(Environment.getExternalStorageDirectory() + "/cesenapocket.log"), true);
    		String lf = "\n" + t;
			os.write(lf.getBytes());
			os.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only CESENALE image urls are passed through the thumbnail service at 120x60. Urls from any
	 * other feed are returned unchanged.
	 */
	public static String SettaImageUrl(MainActivity.RSS rssUrl, String url) {
        if(rssUrl == MainActivity.RSS.CESENALE)
        {
        	url = "http://admin.abc.sm/image_thumb_abcweb.php?img=" + url + "&w=120&h=60&o=";
        }
        return url;
	}
	
	static class magazine
	{
		String title;
		URL link;	
	}
	
	static class NextMatch
	{
		/**
		 * Every field starts as an empty string, so readers never see null.
		 */
		String title = "";
		String localTeam = "";
		String outTeam = "";
		String cronaca1 = "";
		String cronaca2 = "";
	}
}
