/*
 * Shows the results of one matchday, whose number comes from the "giornata" intent extra.
 * DownloadGiornata sends that number as a POST field to the results page and parses the reply with
 * Jsoup while the progress bar is shown. Back on the UI thread, the qualifying table rows become
 * Incontro objects, which are shown through GiornataAdapter. The home button just finishes the
 * activity.
 */
package jalrelia.cesenapocket;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.net.MalformedURLException;

import org.jsoup.Connection;
import org.jsoup.Connection.Method;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GiornataActivity extends Activity {
	
	private static final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	int day;
	ProgressBar pb;
	
	private DownloadGiornata dg = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_giornata);
		MainActivity.tracker.trackPageView("/GiornataActivity");
		((TextView)findViewById(R.id.textView2)).setText(
				"Giornata n. "+Integer.toString(getIntent().getExtras().getInt("giornata")));

        ImageButton bHome = (ImageButton)findViewById(R.id.ImageButton01);
        bHome.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		finish();
			}
		});
        pb = (ProgressBar)findViewById(R.id.progressBar1);
        pb.setIndeterminate(true);
        // getExtras() returns null when the intent carries no extras, so the caller must always
        // supply "giornata".
        day = getIntent().getExtras().getInt("giornata");
       	dg = new DownloadGiornata();
       	dg.execute((long) 0);
        ((TextView)findViewById(R.id.textView5)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView)findViewById(R.id.textView5)).setText(
            	Html.fromHtml("powered by <a href=\"http://calciometria.com\">calciometria.com</a>"));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_giornata, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private class DownloadGiornata extends AsyncTask<Long, Integer, Integer>{
		
		Document giornata = null;
		Incontro[] incontri;
		
		protected void onPreExecute(){
			pb.setVisibility(View.VISIBLE);
		}
		
		/**
		 * A network or parse failure leaves giornata null, and onPostExecute then only hides the
		 * progress bar.
		 */
		protected Integer doInBackground(Long... params) {
			try {
				Connection.Response c = Jsoup.connect("http://calciometria.com/risultati-serieb.php")
							.data("giornata", Integer.toString(day))
							.method(Method.POST).execute();
				giornata = c.parse();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return 0;
		}

		protected void onProgressUpdate(Integer... args) {}

		protected void onPostExecute(Integer result) {
			if (giornata != null){
				// The array has a fixed size of 11; any slot that no row fills stays null.
				incontri = new Incontro[11];
				Element tabella = giornata.getElementsByClass("imagetable").get(0);
				Elements righe = tabella.getElementsByTag("tr");
				int g=0;
				for (Element riga : righe){
					// childNodes() counts every node, text nodes included, while child(i) counts
					// only elements. A row qualifies only when it has exactly five nodes and the
					// text of its fifth element contains a dash, such as "2-1". Elements 2 and 3
					// hold the two team names.
					if (riga.childNodes().size() == 5 && 
							riga.child(4).text().indexOf("-") >= 0){
						incontri[g] = new Incontro();
						incontri[g].lSquadra = riga.child(2).text();
						incontri[g].oSquadra = riga.child(3).text();
						incontri[g].risultato = riga.child(4).text();
						g++;
					}
				}
				// The adapter is set only if at least one match was found.
				if (incontri[0] != null){
					GiornataAdapter ga = new GiornataAdapter(GiornataActivity.this ,incontri);
					ListView lv = (ListView)findViewById(R.id.listView1);
					lv.setAdapter(ga);
				}
			}
			// The bar is hidden on both outcomes, with or without data.
			pb.setVisibility(View.INVISIBLE);
		}
	}
}
