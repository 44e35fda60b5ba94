/*
 * Shows one of several web pages in a WebView, chosen by the integer extra "tipo" in the starting
 * intent, with a header title and a quick-action menu for switching pages. onCreate builds the
 * menu first through AddQuickAction, which for magazine types also picks lastMag from the shared
 * MainActivity.mags list; the initial load then reads that index. The progress bar is shown when a
 * load starts and hidden by MyWebViewClient when the page finishes. Menu clicks reuse the same
 * WebView and header views.
 */
package jalrelia.cesenapocket;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class WikiActivity extends Activity {
	private TextView tv1;
	private TextView tv2;
	private ProgressBar pb1;
	ImageButton ib1;
	WebView wv;
	/**
	 * Page selector from the intent: 1 to 7 pick a page in onCreate; any other value loads nothing
	 * and gets only the "Aggiorna" menu item.
	 */
	int tipo = 0;
	/**
	 * Index in MainActivity.mags of the first magazine matching the current tipo; it stays -1
	 * until AddQuickAction finds one.
	 */
	int lastMag = -1;
	
	@Override
    protected void onDestroy() {
    	super.onDestroy();
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wiki);
        
        // The intent must carry extras, since getExtras() is dereferenced directly.
        tipo = this.getIntent().getExtras().getInt("tipo");
        
        tv1 = (TextView) findViewById(R.id.tvTitle);
        tv2 = (TextView) findViewById(R.id.textView2);
        pb1 = (ProgressBar) findViewById(R.id.progressBar1);
        pb1.setIndeterminate(true);
        pb1.setVisibility(View.VISIBLE);
        // Must run before the switch below: cases 2 and 3 load MainActivity.mags.get(lastMag), and
        // lastMag is only set inside AddQuickAction.
        AddQuickAction();
        
        wv = (WebView) findViewById(R.id.webView1);
		WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(true);
        // Each load skips the WebView cache and goes to the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        wv.setWebViewClient(new MyWebViewClient());
        
        switch(this.tipo)
        {
        case 1: // wiki calcio
        	wv.loadUrl("http://it.m.wikipedia.org/wiki/Associazione_Calcio_Cesena");
        	MainActivity.tracker.trackPageView("/WikiActivity");
        	tv2.setText("Cesena Calcio");
        	break;
        case 2: // cesenAle
        	wv.loadUrl(MainActivity.mags.get(lastMag).link.toString());
        	MainActivity.tracker.trackPageView("/CesenaAle");
        	tv1.setText("CesenAlè");
        	// Strips the 9-character "CESENALE|" prefix from the title, e.g. "CESENALE|Numero 3"
        	// becomes "Numero 3".
        	tv2.setText(MainActivity.mags.get(lastMag).title.substring(9));
        	break;
        case 3: // il bianconero
        	wv.loadUrl(MainActivity.mags.get(lastMag).link.toString());
        	MainActivity.tracker.trackPageView("/IlBianconero");
        	tv1.setText("Il Bianconero");
        	// Strips the 11-character "BIANCONERO|" prefix, the same way as case 2.
        	tv2.setText(MainActivity.mags.get(lastMag).title.substring(11));
        	break;
        case 4: // facebook
        	wv.loadUrl("http://m.facebook.com/CesenaPocket");
        	MainActivity.tracker.trackPageView("/Facebook");
        	tv2.setText("Facebook");
        	// The title view also gives up its space in the layout.
        	tv1.setVisibility(View.GONE);
        	break;
        case 5: // tuttocesena
        	wv.loadUrl(this.getIntent().getExtras().getString("link"));
        	MainActivity.tracker.trackPageView("/Tuttocesena");
        	tv2.setText("Tuttocesena");
        	tv1.setVisibility(View.GONE);
        	break;
        case 6: // serie b - live
        	wv.loadUrl("http://m.legaserieb.it/it/calendario");
        	MainActivity.tracker.trackPageView("/Live");
        	tv2.setText("Serie B - Live");
        	tv1.setVisibility(View.GONE);
        	break;
        case 7: // serie b - live
        	// The round number comes from the "giornata" extra; getInt yields 0 if that key is
        	// absent, e.g. giornata 12 ends the URL with numeroGiornata=12.
        	wv.loadUrl("http://m.legaserieb.it/it/calendario?p_p_id=MOBILE_tabellone_partite_giornata_WAR_LegaCalcioBDC&p_p_lifecycle=0&p_p_state=normal&p_p_mode=view&p_p_col_id=column-1&p_p_col_count=3&_MOBILE_tabellone_partite_giornata_WAR_LegaCalcioBDC_numeroGiornata=" + Integer.toString(this.getIntent().getExtras().getInt("giornata")));
        	MainActivity.tracker.trackPageView("/Live");
        	tv2.setText("Serie B - Live");
        	tv1.setVisibility(View.GONE);
        	break;
        default:
        	break;
        }
		
        // Torna indietro
		ImageButton bHome = (ImageButton) findViewById(R.id.ImageButton01);
		bHome.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
        		// Closes this activity and returns to the one that started it.
        		finish();
	        }
		});
    }

    	
    /** CREO IL MENU _________________________________________________________ */
    void AddQuickAction() {    	
      	final QuickAction mQuickAction    = new QuickAction(this);
      	
      	// The menu items depend on tipo, so this must run after tipo is read in onCreate.
      	switch(this.tipo)
        {
        case 1:
        	ActionItem itm1 = new ActionItem(1, "Cesena Calcio");
        	ActionItem itm2 = new ActionItem(2, "Stadio Manuzzi");
        	ActionItem itm3 = new ActionItem(3, "Serie B");
        	
        	mQuickAction.addActionItem(itm1);
        	mQuickAction.addActionItem(itm2);
        	mQuickAction.addActionItem(itm3);
        	break;
        case 2: // cesenAle
        	for (int i=0; i<MainActivity.mags.size(); i++) {
        		// Each title is cut to its first 9 characters, so every title in mags must be at
        		// least 9 characters long or substring throws.
        		if(MainActivity.mags.get(i).title.substring(0,9).equalsIgnoreCase("CESENALE|"))
        		{
	            	// The action id is the magazine's index in mags, so the click handler can
	            	// fetch the same entry directly with actionId.
	            	ActionItem itm = new ActionItem(i, MainActivity.mags.get(i).title.substring(9));
	            	mQuickAction.addActionItem(itm);
	            	if(lastMag == -1) lastMag = i;
        		}
        	}
        	break;
        case 3: // il bianconero
        	for (int i=0; i<MainActivity.mags.size(); i++) {
        		if(MainActivity.mags.get(i).title.substring(0,11).equalsIgnoreCase("BIANCONERO|"))
        		{
	            	ActionItem itm = new ActionItem(i, MainActivity.mags.get(i).title.substring(11));
	            	mQuickAction.addActionItem(itm);
	            	if(lastMag == -1) lastMag = i;
        		}
        	}
        	break;
        	default:
        		// Fallback menu for every other tipo: its single item reloads the current page.
        		ActionItem itm = new ActionItem(1, "Aggiorna");
            	mQuickAction.addActionItem(itm);
            	break;
        }

		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {      
    		
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// Shown again for every choice; MyWebViewClient.onPageFinished hides it once the
				// new page has loaded.
				pb1.setVisibility(View.VISIBLE);
				switch(tipo) {
	        	case 1: // wiki
	        		MainActivity.tracker.trackPageView("/WikiActivity");
	        		// The ids 1 to 3 match the three items built for tipo 1 above.
	        		switch (actionId) {
	        			case 1:
	        				wv.loadUrl("http://it.m.wikipedia.org/wiki/Associazione_Calcio_Cesena");
	        				tv2.setText("Cesena Calcio");
	        				break;
	        			case 2:
	        				wv.loadUrl("http://it.m.wikipedia.org/wiki/Stadio_Dino_Manuzzi");
	        				tv2.setText("Stadio Manuzzi");
	        				break;
	        			case 3:
	        				wv.loadUrl("http://it.m.wikipedia.org/wiki/Serie_B");
	        				tv2.setText("Serie B");
	        				break;
	        		}
	        		break;
	        	case 2: // cesenAle
	        		MainActivity.tracker.trackPageView("/CesenaAle");
	        		// actionId is a mags index, set when the items were built.
	        		wv.loadUrl(MainActivity.mags.get(actionId).link.toString());
	        		tv2.setText(MainActivity.mags.get(actionId).title.substring(9));
	        		break;
	        	case 3: // il bianconero
	        		MainActivity.tracker.trackPageView("/IlBianconero");
	        		wv.loadUrl(MainActivity.mags.get(actionId).link.toString());
	        		tv2.setText(MainActivity.mags.get(actionId).title.substring(11));
	        		break;
	        	default: // Aggiorna
	        		wv.reload();
	        		break;
        	}
			}
      	});
    	
      	// The ibCancel button opens the quick-action menu anchored to itself.
      	ib1 = (ImageButton) findViewById(R.id.ibCancel);
      	ib1.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            mQuickAction.show(v);
	        }
      	});
     	
    } // AddQuickAction //
    
    /**
     * Ties the progress bar to page loads and decides which link clicks the WebView follows.
     */
    private class MyWebViewClient extends WebViewClient {
    
    	@Override
    	public void onPageFinished(WebView view, String url) 
    	{
    		super.onPageFinished(view, url);
    		// Hides the indicator shown in onCreate or by a menu click.
    		pb1.setVisibility(View.INVISIBLE);
    	}
    	
	    @Override    
	    public boolean shouldOverrideUrlLoading(WebView webView, String url) 
	    {      	
	    	Uri uri = Uri.parse(url);
	    	// Returning true always stops the WebView from following links by itself. Links to
	    	// this host are loaded here; links to any other host, or with none, are ignored.
	    	if("www.example.com".equals(uri.getHost()))
		    	webView.loadUrl(url);
	        return true;
	    }
	}

}
