/*
 * Shows one news item, picked by its index in MainActivity.feed, and loads its body in a
 * background task. Two sources parse the feed description itself; the others fetch the linked page
 * with Jsoup. The body is reduced to a small set of tags and shown. Linked or embedded .jpg
 * addresses are gathered into imgs and offered in a pop-up menu, and choosing one downloads the
 * image to a file cache in a second task and opens it in a viewer. onCreate must set pos and url
 * before ViewPage starts the load, because both tasks read those fields, and onDestroy cancels
 * whichever task is still running.
 */
package jalrelia.cesenapocket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fedorvlasov.lazylist.FileCache;
import com.fedorvlasov.lazylist.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import jalrelia.cesenapocket.MainActivity.RSS;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class NotiziaActivity extends Activity{
	
	private static final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	/**
	 * Kept so onDestroy can cancel a running load; onPostExecute sets it back to null once the
	 * load is done.
	 */
	GetNotizia getNotiziaTask = null;
	ViewImage viewImageTask;
	/**
	 * Starts from Jsoup's simpleText whitelist; onCreate adds br, hr and p so paragraph breaks
	 * survive Jsoup.clean.
	 */
	Whitelist allowedTags = Whitelist.simpleText();
	/**
	 * Index into MainActivity.feed, read from the "feedIndex" intent extra.
	 */
	int pos = 0;
	RSS url;
	TextView tvAuthor;
	QuickAction imageActionMenu;
	QuickAction.OnActionItemClickListener imageMenuListener;
	QuickAction shareActionMenu;
	/**
	 * Image addresses in the order their menu items were added; the image menu's click handler
	 * looks them up by the position passed to onItemClick.
	 */
	ArrayList<String> imgs;
	ProgressBar progressBar;
	ImageButton clipButton;
	LinearLayout llDiv;
	/**
	 * Message of the last exception caught by GetNotizia, shown by Avverti when a load fails while
	 * a network is up.
	 */
	String downloadError = "";
	
	
	/**
	 * With an empty feed url stays null; ViewPage returns before its switch in that case, because
	 * pos is then out of range.
	 */
	void SetVars(){
		if(MainActivity.feed.size() > 0)url = MainActivity.feed.get(pos).getServer();
	}
	@Override
	public void onDestroy() {
		// cancel(true) may interrupt the background work, and AsyncTask then skips onPostExecute,
		// so no view of a finished activity is touched.
		if(getNotiziaTask != null)getNotiziaTask.cancel(true);
		if(viewImageTask != null)viewImageTask.cancel(true);
		// Forces the list in MainActivity to redraw its rows when this screen closes.
		MainActivity.lv.invalidateViews();
		super.onDestroy();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notizia);
        
        if (MainActivity.tracker != null) MainActivity.tracker.trackPageView("/NotiziaActivity");
        
        progressBar =(ProgressBar)findViewById(R.id.progressBar1);
        progressBar.setIndeterminate(true);
        
        clipButton = (ImageButton)findViewById(R.id.ibClip);
        
        
        imgs = new ArrayList<String>();
        
		allowedTags.addTags("br", "hr", "p");
		
		tvAuthor = (TextView)findViewById(R.id.tvAuthor);

		// getExtras() must not be null here, so the starting intent has to carry extras; a missing
		// "feedIndex" key gives 0.
		pos = getIntent().getExtras().getInt("feedIndex");
		
		// SetVars has to run first: ViewPage and GetNotizia switch on url.
		SetVars();
		ViewPage();
        
		ImageButton bHome = (ImageButton)findViewById(R.id.ImageButton01);
		bHome.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				NotiziaActivity.this.finish();
			}
		});
		
		// Stays hidden until GetNotizia finds at least one image.
		clipButton.setVisibility(View.GONE);
		ImageButton bMail = (ImageButton)findViewById(R.id.ibCancel);
		shareActionMenu = new QuickAction(this);
		// Action id 0 reloads the article and id 1 shares it; the switch below dispatches on these
		// ids.
		ActionItem itm = new ActionItem(0, "Aggiorna", getResources().getDrawable(R.drawable.refresh));
		shareActionMenu.addActionItem(itm);
		ActionItem itm1 = new ActionItem(1, "Invia", getResources().getDrawable(R.drawable.mail));
		shareActionMenu.addActionItem(itm1);
		bMail.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				shareActionMenu.show(v);
			}
		});
		
		shareActionMenu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			
			public void onItemClick(QuickAction quickAction, int pos, int actionId) {
				switch (actionId) {
				case 0:
					ViewPage();
					break;
					
				case 1:
					if(MainActivity.tracker != null)MainActivity.tracker.trackEvent("Clicks", "Share", "clicked", 1);
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
                    
                    // Qualified with NotiziaActivity.this because the listener's own pos parameter
                    // hides the field.
                    intent.putExtra(Intent.EXTRA_SUBJECT, MainActivity.feed.get(NotiziaActivity.this.pos).getTitle());
                    
                    TextView tv = (TextView)findViewById(R.id.titolo);
                    
                    // The shared text is the article body held in the titolo view; the title goes
                    // in the subject.
                    intent.putExtra(Intent.EXTRA_TEXT, tv.getText() + "\n" + "Messaggio inviato da Cesena Pocket (https://play.google.com/store/apps/details?id=jalrelia.cesenapocket)");
					
					Intent mailer = Intent.createChooser(intent, "Condividi tramite");
					startActivity(mailer);
					break;
				}
			}
		});

		imageActionMenu = new QuickAction(this);
		clipButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				imageActionMenu.show(v);
			}
		});
		
		// Also stored in imageMenuListener, because GetNotizia builds a new menu on each load and
		// attaches this same listener to it.
		imageActionMenu.setOnActionItemClickListener(imageMenuListener = new QuickAction.OnActionItemClickListener() {
			// Remembers the clicked position so CallViewImage can still use it when the dialog's
			// "Si" button fires, after onItemClick has returned.
			int pos;
			public void onItemClick(QuickAction quickAction, int pos, int actionId) {
				this.pos = pos;
				
				// On mobile data ask before downloading the image
				if(Check3G()){
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(NotiziaActivity.this);
					alertDialog.setPositiveButton("Si", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							CallViewImage();
						}
					});
					// "No" just closes the dialog without downloading.
					alertDialog.setNegativeButton("No", null);
					alertDialog.setMessage("Stai accedendo in 3G in un area che pu" + (char)242 + " consumare molta banda.\n" +
							"Si consiglia di collegarsi in WIFI.\n" +
							"Vuoi continuare comunque?");
					alertDialog.setTitle("Cesena Pocket");
					alertDialog.show();
				}
				else CallViewImage();
			}
			
			void CallViewImage(){
				viewImageTask = new ViewImage();
				viewImageTask.SetUrl(imgs.get(pos).toString());
				viewImageTask.execute(0l);
			}
		});
	}
	
	private void ViewPage(){
		// Covers both an empty feed and an index that is no longer valid.
		if(pos < 0 || pos >= MainActivity.feed.size())return;
		
		switch (url) {
		case TUTTOCESENA:
			((TextView)findViewById(R.id.textView2)).setText("www.tuttocesena.it");
			break;
		case BLACKANDWHITESKIN:
			((TextView)findViewById(R.id.textView2)).setText("www.blackwhiteskin.com");
			break;
		case CESENAPOCKET:
			String[] parts = MainActivity.feed.get(pos).getTitle().split("[|]");
			if(parts.length > 1)((TextView)findViewById(R.id.textView2)).setText(parts[0]);
			else ((TextView)findViewById(R.id.textView2)).setText("Cesena Pocket");
			break;
		case CESENALE:
			((TextView)findViewById(R.id.textView2)).setText("www.cesenal" + (char)232 + ".com");
			break;
		case TRAVINI:
			((TextView)findViewById(R.id.textView2)).setText("Mario Bianchi");
			break;
		case CESENACESENA:
			((TextView)findViewById(R.id.textView2)).setText("Coordinamento\nClubs Cesena");
			break;
		}
        
		TextView tv = (TextView)findViewById(R.id.titolo);
		// Cleared so a refresh does not leave the previous body showing while the load runs.
		tv.setText("");
		// Only for this source, the cleaned description is shown as plain text at once; GetNotizia
		// later replaces it with the formatted version.
		if(url == RSS.BLACKANDWHITESKIN) tv.setText(RemoveCRLF(Html.fromHtml(Jsoup.clean(MainActivity.feed.get(pos).getDescription(), allowedTags)).toString()));
        

		TextView tv1 = (TextView)findViewById(R.id.tvTitle);
		String[] parts = MainActivity.feed.get(pos).getTitle().split("[|]");
		if(parts.length > 1)tv1.setText(parts[1]);
		else tv1.setText(MainActivity.feed.get(pos).getTitle());
        
        
        TextView tv2 = (TextView)findViewById(R.id.titolo);
        // Makes links in the formatted body clickable.
        tv2.setMovementMethod(LinkMovementMethod.getInstance());
        
    	// The argument is not read by doInBackground.
    	getNotiziaTask = (GetNotizia) new GetNotizia().execute(0l);
	}
	
	private class GetNotizia extends AsyncTask<Long, Integer, Integer> {
		/**
		 * Stays null when parsing or downloading fails; onPostExecute treats null as the failure
		 * signal.
		 */
		Document doc = null;
		@Override
        protected void onPreExecute(){
			progressBar.setVisibility(ProgressBar.VISIBLE);
			tvAuthor.setVisibility(View.GONE);
			// The image list and its menu are rebuilt on every load, including a refresh from the menu.
			imgs.clear();
			imageActionMenu = new QuickAction(NotiziaActivity.this);
			imageActionMenu.setOnActionItemClickListener(imageMenuListener);
			clipButton.setVisibility(View.GONE);
        }
		
        protected Integer doInBackground(Long... args){
        	try {
        		// BLACKANDWHITESKIN and TRAVINI carry the article in the feed description, so no
        		// network call is made; all other sources download the linked page with a
        		// 15-second timeout.
        		switch (url) {
        		case BLACKANDWHITESKIN:
        			doc = Jsoup.parse(MainActivity.feed.get(pos).getDescription());
        			break;
        		case TRAVINI:
        			doc = Jsoup.parse(MainActivity.feed.get(pos).getDescription());
        			break;
        		default:
        			doc = Jsoup.connect(MainActivity.feed.get(pos).getLink().toString()).timeout(15000).get();
        			break;
        		}
			} catch (IOException e) {
				e.printStackTrace();
				downloadError = e.getMessage();
			} catch (Exception e) {
				downloadError = e.getMessage();
			}

        	
			return 0;
        }
		
        protected void onPostExecute(Integer responseCode){
        	progressBar.setVisibility(ProgressBar.INVISIBLE);
        	TextView tv = (TextView)findViewById(R.id.titolo);
        	String notizia = "";
        	// Each source keeps its article text in a different part of the page. For
        	// BLACKANDWHITESKIN and TRAVINI the description is cleaned again, so an empty doc
        	// still yields text.
        	switch (url) {
			case CESENAPOCKET:
				if(doc != null){
					notizia = Jsoup.clean(doc.html(), allowedTags);
				}
        		else Avverti();
				break;
        	case BLACKANDWHITESKIN:
        		notizia = Jsoup.clean(MainActivity.feed.get(pos).getDescription(), allowedTags);
        		break;
			case CESENALE:
				if(doc != null){
					notizia = Jsoup.clean(doc.getElementsByAttributeValue("itemprop","description").html(), allowedTags);
				}
				else Avverti();
				break;
        	case TUTTOCESENA:
				if(doc != null){
					notizia = Jsoup.clean(doc.getElementsByClass("testo").html(), allowedTags);
					// The first element with class "small" becomes the author line, with " Fonte"
					// and "articolo letto" moved onto new lines; with no such element the line is
					// empty and stays hidden.
					tvAuthor.setText(doc.getElementsByClass("small").size() > 0 ? doc.getElementsByClass("small").get(0).text().replace(" Fonte", "\nFonte").replace("articolo letto", "\narticolo letto") : "");
					if(!tvAuthor.getText().toString().trim().equals(""))tvAuthor.setVisibility(View.VISIBLE);
				}
        		else Avverti();
				break;
        	case TRAVINI:
				notizia = Jsoup.clean(MainActivity.feed.get(pos).getDescription(), allowedTags);
				break;
        	case CESENACESENA:
				if(doc != null){
					// The body is taken to be the element right after the first one with class
					// "info".
					notizia = Jsoup.clean(doc.getElementsByClass("info").get(0).nextElementSibling().html(), allowedTags);
				}
				else Avverti();
				break;
        	default:
				if(doc != null){
					notizia = Jsoup.clean(doc.html(), allowedTags);
				}
	        	else Avverti();
				break;
			}

        	// Collect the linked .jpg images, falling back to the <img> tags
        	if(doc != null){
	        	Elements els;
	        	// For CESENALE the search is limited to the description block, and relative links
	        	// are made absolute with the site's host.
	        	if(url == RSS.CESENALE) els = doc.getElementsByAttributeValue("itemprop","description").get(0).getElementsByTag("a");
	        	else els = doc.getElementsByTag("a");
	        	for(int i=0; i < els.size(); i++){
	        		String u = els.get(i).attr("href");
	        		if(url == RSS.CESENALE && u.startsWith("/"))u = "http://www.cesenale.com" + u;
	        		if(u.toLowerCase().endsWith(".jpg")){
						// The menu label is the file name after the last slash, with '+' turned
						// into spaces and then URL-decoded. For example,
						// ".../foto+del%20giorno.jpg" becomes "foto del giorno.jpg".
						String titolo = URLDecoder.decode(u.substring(u.lastIndexOf("/") + 1).replace("+", " "));
						ActionItem itm = new ActionItem(i, titolo, getResources().getDrawable(R.drawable.image));
						imageActionMenu.addActionItem(itm);
						
						imgs.add(u);
	        		}
	        	}
	        	
	        	// <img> tags are used only when no linked .jpg was found; the local Elements named
	        	// imgs hides the field, hence NotiziaActivity.this.imgs, and the contains check
	        	// skips repeated addresses.
	        	if(imgs.size() == 0){
	        		Elements imgs;
	            	if(url == RSS.CESENALE) imgs = doc.getElementsByAttributeValue("itemprop","description").get(0).getElementsByTag("img");
	            	else imgs = doc.getElementsByTag("img");
	            	
	            	for(int i=0; i < imgs.size(); i++){
	            		String u = imgs.get(i).attr("src");
	            		if(url == RSS.CESENALE && u.startsWith("/"))u = "http://www.cesenale.com" + u;
	            		if(u.toLowerCase().endsWith(".jpg") && !NotiziaActivity.this.imgs.contains(u)){
	    					String titolo = URLDecoder.decode(u.substring(u.lastIndexOf("/") + 1).replace("+", " "));
	    					ActionItem itm = new ActionItem(i, titolo, getResources().getDrawable(R.drawable.image));
	    					imageActionMenu.addActionItem(itm);
	    					
	    					NotiziaActivity.this.imgs.add(u);
	            		}
	            	}
	        	}
        	}

        	
        	if(imgs.size() > 0)clipButton.setVisibility(View.VISIBLE);
    		// An empty result leaves the view as it is: blank after ViewPage cleared it, or with
    		// the plain-text preview for BLACKANDWHITESKIN.
    		if(!notizia.equals(""))tv.setText(Html.fromHtml(notizia));
        	// Cleared so onDestroy does not try to cancel a finished task.
        	getNotiziaTask = null;
        }
	}
	
	/**
	 * Tells an offline device apart from a failed download, so the user sees the right message.
	 */
	void Avverti(){
    	if(IsOnLine()) Toast.makeText(getBaseContext(), "Errore di Download\n" + this.downloadError, Toast.LENGTH_SHORT).show();
        else Toast.makeText(getBaseContext(), "Connessione dati assente", Toast.LENGTH_SHORT).show();
	}
	
    /**
     * True as soon as any network reports CONNECTED; a missing service or a null list gives false.
     */
    private boolean IsOnLine(){
        ConnectivityManager conMgr =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr != null) {
            NetworkInfo[] info = conMgr.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED){
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
	// Strips spaces and line breaks from both ends of the text
	private String RemoveCRLF(String notizia){
		// Only spaces, '\n' and '\r' are removed; tabs and other whitespace stay. For example, "\n
		// Testo \r" becomes "Testo".
		if(!notizia.equals("")){
			while(!notizia.equals("") &&
					((notizia.substring(notizia.length() - 1, notizia.length()).equals(" ")) ||
					(notizia.substring(notizia.length() - 1, notizia.length()).equals("\n")) ||
					(notizia.substring(notizia.length() - 1, notizia.length()).equals("\r")))){
				notizia = notizia.substring(0, notizia.length() - 1);
			}
			while(!notizia.equals("") &&
					((notizia.substring(0, 1).equals(" ")) ||
					(notizia.substring(0, 1).equals("\n")) ||
					(notizia.substring(0, 1).equals("\r")))){
				notizia = notizia.substring(1);
			}
		}
		
		return notizia;
	}
	
	boolean Check3G(){
		ConnectivityManager conMan = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);  
		// A connection that is still being set up counts too, so the user is asked before data is
		// used. A device with no mobile interface gives false.
		NetworkInfo ni = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo.State mobile = ni != null ? ni.getState() : null;
		if(mobile== NetworkInfo.State.CONNECTED||mobile==NetworkInfo.State.CONNECTING)
			return true;
		else
			return false;
	}
	
	private class ViewImage extends AsyncTask<Long, Integer, Integer> {
		/**
		 * Set in doInBackground and read in onPostExecute to decide between opening the file and
		 * showing an error.
		 */
		File cachedFile;
		/**
		 * This image address hides the activity's url field inside this class; SetUrl must be
		 * called before execute.
		 */
		String url;
		
		@Override
        protected void onPreExecute(){
			progressBar.setVisibility(ProgressBar.VISIBLE);
        }
		
        protected Integer doInBackground(Long... args){
        	
    		FileCache fileCache = new FileCache(getBaseContext());
    		cachedFile = fileCache.getFileWithExt(url);
    		// Download the image only if it is not cached yet
    		if (!cachedFile.exists()) {

    			try {
					URL u = new URL(url);
					// The multi-argument URI constructor quotes characters that are illegal in
					// each part, and toASCIIString then percent-encodes non-ASCII ones. For
					// example, a path "/foto del giorno.jpg" is requested as
					// "/foto%20del%20giorno.jpg". An address that is already a valid URI, such as
					// one with "%20" in it, is kept as it is.
					URI uri;
					try {
						uri = new URI(url);
					} catch (URISyntaxException e) {
						uri = new URI(u.getProtocol(), u.getAuthority(), u.getPath(), u.getQuery(), u.getRef());
					}
					URL imageUrl = new URL(uri.toASCIIString());
    				HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
    				conn.setConnectTimeout(30000);
    				conn.setReadTimeout(30000);
    				conn.setInstanceFollowRedirects(true);
    				InputStream is = conn.getInputStream();
    				OutputStream os = new FileOutputStream(cachedFile);
    				// The finally block closes both streams and the connection even when the copy
    				// fails; the IOException handler then deletes the partial file.
    				try {
    					Utils.CopyStream(is, os);
    				} finally {
    					os.close();
    					is.close();
    					conn.disconnect();
    				}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					// A download cut short leaves no file, so the next open tries again.
					cachedFile.delete();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
    		}

			return 0;
        }
		
        protected void onPostExecute(Integer responseCode){
        	// Success is judged only by whether the file exists, so a file cached on an earlier
        	// open is shown right away.
        	if(cachedFile.exists()){
            	Intent intent = new Intent();
        		intent.setAction(android.content.Intent.ACTION_VIEW);
        		intent.setDataAndType(Uri.parse("file://" + cachedFile.getPath()), "image/*");
            	startActivity(intent); 
        	}
        	else Toast.makeText(getBaseContext(), "Impossibile aprire il file\n" + url, Toast.LENGTH_SHORT).show();
        	progressBar.setVisibility(ProgressBar.INVISIBLE);
        }
        
        private void SetUrl(String url){
        	this.url = url;
        }
	}
}
