/*
 * Shows the items of the shared MainActivity.feed list as swipeable pages, one
 * NotiziaStandardFragment per item, under a header with the page number and buttons to share the
 * item, open it in a browser, view its image and play its clip. The activity and its fragments
 * communicate through static fields. When a fragment becomes the visible page, setUserVisibleHint
 * writes currentPage, videoId and cibImageToView and shows or hides ibImage and ibClip, and the
 * button listeners read those fields when tapped. Page text comes from the feed description, from
 * a site loaded into a WebView, or from HTML fetched by DownloadNotizia and kept on the fragment.
 * ViewImage downloads an image into the file cache and hands it to an external viewer.
 */
package jalrelia.cesenapocket;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fedorvlasov.lazylist.FileCache;
import com.fedorvlasov.lazylist.ImageLoader;
import com.fedorvlasov.lazylist.Utils;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;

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
import java.util.Collections;

import jalrelia.cesenapocket.MainActivity.RSS;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class SwipeActivity extends FragmentActivity
{
    /**
     * Static so the static SettaTitolo can read the page count; replaced on every onCreate.
     */
    static SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * 1-based number of the visible page, written by the fragment's setUserVisibleHint; the share
     * and browser buttons subtract 1 to index the feed.
     */
    static int currentPage=0;
    ViewPager mViewPager;
    MyAdmob adView;
    int pos=0;
    /**
     * Static so the static nested fragment can show, hide and wire these views; they refer to the
     * views of the most recently created activity.
     */
    static ImageButton ibShare, ibBrowser, ibImage, ibClip;
    /**
     * cibImageToView holds the image address for the visible page or null; videoId holds the
     * 11-character clip id of the visible page.
     */
    static String cibImageToView, videoId;
    static TextView tv,tvNext,tvPrev;
    static ProgressBar pb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swipe);
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // feedIndex is 0-based and matches the adapter position.
        mViewPager.setCurrentItem(getIntent().getExtras().getInt("feedIndex"));
        tv=(TextView)findViewById(R.id.textView2);

        // The title takes the 1-based number, so feedIndex 0 shows "1 di N".
        SettaTitolo(getIntent().getExtras().getInt("feedIndex")+1);
        // pb is looked up after the first SettaTitolo call, which is why SettaTitolo checks it for
        // null.
        pb=(ProgressBar) findViewById(R.id.progressBar1);
        pb.setIndeterminate(true);
        pb.setVisibility(View.GONE);

        //Bottoni & Listener
        ibClip=(ImageButton)findViewById(R.id.ibClip);
        // Stays hidden until a visible page carries a clip; setUserVisibleHint decides.
        ibClip.setVisibility(View.GONE);

        ibImage=(ImageButton)findViewById(R.id.ibImage);
        ibImage.setVisibility(View.GONE);
        ibImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0) {
                // A new task is created on every tap because an AsyncTask runs only once; the URL
                // must be set before execute, and the Long argument is not read.
                ViewImage vi=new ViewImage();
                vi.SetUrl(cibImageToView);
                vi.execute((long) 0);
            }
        });
        ibBrowser=(ImageButton)findViewById(R.id.ibBrowser);
        ibBrowser.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                if(!MainActivity.onLine)
                    Toast.makeText(getBaseContext(), "Connessione dati assente", Toast.LENGTH_SHORT).show();
                else
                {
                    // currentPage is 1-based, so page 3 opens feed item 2.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.feed.get(currentPage-1).getLink().toString()));
                    startActivity(browserIntent);
                }
            }
        });
        ibShare=(ImageButton)findViewById(R.id.ibShare);
        ibShare.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, MainActivity.feed.get(currentPage-1).getLink().toString());
                Intent mailer = Intent.createChooser(i, "Condividi tramite");
                startActivity(mailer);
            }
        });
        ImageButton bHome=(ImageButton)findViewById(R.id.ImageButton01);
        bHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
        // The banner is added only when adfree is false; otherwise adView stays null.
        if(!MainActivity.adfree)
        {
            adView = new MyAdmob(this, AdSize.BANNER, null);
            LinearLayout ll=(LinearLayout)findViewById(R.id.adsLayout);
            ll.setVisibility(View.VISIBLE);
            ll.addView(adView);
            adView.loadAd(new AdRequest());
        }
    }
    /**
     * Writes "i di N", where N is the adapter count, so page 2 of 15 reads "2 di 15". It also
     * hides the spinner, which clears a load indicator left by the previous page when the page
     * changes.
     */
    static void SettaTitolo(int i)
    {
        tv.setText(
                new StringBuilder()
                        .append(i)
                        .append(" di ")
                        .append(Integer.toString(mSectionsPagerAdapter.getCount()))
                        .toString()
        );
        if(pb!=null)
            pb.setVisibility(View.GONE);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        //Re-sort the feed so the list reflects the read state
        if(MainActivity.rssAA!=null && MainActivity.feed!=null)
        {
            // Runs only when both the list adapter and the feed exist; the sort uses the items'
            // own ordering, which the read flags set by the fragments may affect.
            Collections.sort(MainActivity.feed);
            MainActivity.rssAA.notifyDataSetChanged();
        }
    }
    /**
     * Pager adapter over the live feed list. FragmentPagerAdapter reuses fragments it has already
     * created rather than calling getItem again, so each fragment keeps its downloaded text while
     * the activity lives.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.

            Fragment fragment;
            // Every listed server and the default case produce the same fragment type.
            switch(MainActivity.feed.get(position).getServer())
            {
                case RUBICONJEEP:
                case STEFANOMANZI:
                case CESENA_IN_BOLGIA:
                case TIFOCESENA:
                case PASSATORSPORTIVO:
                case TUTTOCESENA:
                case CESENALE:
                default:
                    fragment=new NotiziaStandardFragment();
                    break;
            }

            Bundle args = new Bundle();
            // Stored 1-based; every feed lookup in the fragment subtracts 1.
            args.putInt(NotiziaStandardFragment.ARG_SECTION_NUMBER, position + 1);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // A null feed gives an empty pager instead of an exception.
            if(MainActivity.feed==null)
                return 0;
            else
                return MainActivity.feed.size();
        }

    }

    public static class NotiziaStandardFragment extends Fragment
    {
        public static final String ARG_SECTION_NUMBER = "section_number";
        WebView wv;
        String cibImage, notizia;
        ViewGroup rootView;
        Handler handler2;
        Runnable r2;
        /**
         * urlLoaded records whether the WebView already loaded the page and is reset in
         * onCreateView. visibleAgain is true while this page is the visible one and is checked by
         * the delayed runnables, so a page that is swiped past quickly starts nothing.
         */
        boolean urlLoaded, visibleAgain;
        /**
         * Basic tag whitelist passed to Jsoup.clean for downloaded HTML.
         */
        Whitelist basicWL=Whitelist.basic();

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Drops a pending mark-as-read callback so it cannot run after the fragment is gone.
            if(handler2!=null)
                handler2.removeCallbacks(r2);
        }
        @Override
        public void setUserVisibleHint(boolean isVisibleToUser)
        {
            super.setUserVisibleHint(isVisibleToUser);
            // ViewPager calls this with true for the page that becomes current and with false for
            // the others.
            if (isVisibleToUser)
            {
                currentPage = getArguments().getInt(NotiziaStandardFragment.ARG_SECTION_NUMBER);
                SwipeActivity.SettaTitolo(getArguments().getInt(NotiziaStandardFragment.ARG_SECTION_NUMBER));
                visibleAgain=true;

                //Show the clip button and extract the video id
                if(MainActivity.feed.get(getArguments().getInt(NotiziaStandardFragment.ARG_SECTION_NUMBER)-1).getServer()==RSS.PASSATORSPORTIVO && MainActivity.feed.get(getArguments().getInt(NotiziaStandardFragment.ARG_SECTION_NUMBER)-1).getDescription().indexOf("http://www.youtube.com/embed/")>0)
                {
                    // Reached for PASSATORSPORTIVO items whose description contains the embed
                    // address somewhere after its first character.
                    ibClip.setVisibility(View.VISIBLE);
                    // The id is the 11 characters after the 29-character embed prefix, so
                    // "…/embed/abcdefghijk?rel=0" yields "abcdefghijk".
                    videoId=MainActivity.feed.get(getArguments().getInt(NotiziaStandardFragment.ARG_SECTION_NUMBER)-1).getDescription().substring(MainActivity.feed.get(getArguments().getInt(NotiziaStandardFragment.ARG_SECTION_NUMBER)-1).getDescription().indexOf("http://www.youtube.com/embed/")+29).substring(0, 11);
                }
                else if(MainActivity.feed.get(getArguments().getInt(NotiziaStandardFragment.ARG_SECTION_NUMBER)-1).getServer()==RSS.RUBICONJEEP || MainActivity.feed.get(getArguments().getInt(NotiziaStandardFragment.ARG_SECTION_NUMBER)-1).getServer()==RSS.TIFOCESENA)
                {
                    // For these two servers the id is taken from the item link instead of the
                    // description.
                    ibClip.setVisibility(View.VISIBLE);
                    videoId=MainActivity.feed.get(getArguments().getInt(NotiziaStandardFragment.ARG_SECTION_NUMBER)-1).getLink().toString();
                    // Takes the 11 characters after the 8-character "watch?v=", so
                    // "…/watch?v=abcdefghijk&x=1" yields "abcdefghijk".
                    videoId=videoId.substring(videoId.indexOf("watch?v=")+8).substring(0,11);
                }
                else
                    ibClip.setVisibility(View.GONE);

                //Show the image button if an image is available
                if(cibImage==null)
                {
                    // cibImage is set only after DownloadNotizia finds an image, so it stays null
                    // until then.
                    ibImage.setVisibility(View.GONE);
                    cibImageToView=null;
                }
                else
                {
                    ibImage.setVisibility(View.VISIBLE);
                    cibImageToView = cibImage;
                }

                // The item is marked read only after 5 seconds in view: r2 checks visibleAgain,
                // which turns false if the user swipes away first.
                handler2=new Handler();
                r2=new Runnable(){
                    @Override
                    public void run() {
                        if(visibleAgain)	//Only if the page is still visible
                        {
                            // The read flag set here is what the sort in the activity's onDestroy
                            // works from.
                            MainActivity.feed.get(getArguments().getInt(NotiziaStandardFragment.ARG_SECTION_NUMBER)-1).setRead(true);		//Set as read
                            MainActivity.tracker.trackEvent("Notizia", "read", null, MainActivity.feed.get(getArguments().getInt(NotiziaStandardFragment.ARG_SECTION_NUMBER)-1).getUrlIndex());     //Track the event
                        }
                    }
                };
                handler2.postDelayed(r2, 5000);


                // Network loads are scheduled only when MainActivity reports a connection.
                if(MainActivity.onLine)
                {
                    //TuttoCesena
                    if(MainActivity.feed.get(getArguments().getInt(NotiziaStandardFragment.ARG_SECTION_NUMBER)-1).getServer()==RSS.TUTTOCESENA)
                    {
                        // The one-second delay with the visibleAgain check skips loading for pages
                        // passed through quickly; urlLoaded prevents a second load when the page
                        // becomes visible again.
                        Handler handler = new Handler();
                        Runnable r = new Runnable(){
                            @Override
                            public void run() {
                                if(visibleAgain && !urlLoaded)	//Only if still visible and not loaded yet
                                {
                                    // Shows the WebView and hides the image row and the text,
                                    // removing padding so the site fills the page.
                                    wv.setVisibility(View.VISIBLE);
                                    rootView.findViewById(R.id.ll1).setVisibility(View.GONE);
                                    rootView.findViewById(R.id.content).setVisibility(View.GONE);
                                    rootView.findViewById(R.id.ll0).setPadding(0, 0, 0, 0);

                                    wv.loadUrl(MainActivity.feed.get(getArguments().getInt(NotiziaStandardFragment.ARG_SECTION_NUMBER)-1).getLink().toString());
                                    urlLoaded=true;
                                    // The spinner is hidden again by
                                    // MyWebViewClient.onPageFinished or by SettaTitolo on the next
                                    // page change.
                                    pb.setVisibility(View.VISIBLE);
                                }
                            }
                        };
                        handler.postDelayed(r, 1000);
                    }

                    //Cesena in Bolgia
                    else if(MainActivity.feed.get(getArguments().getInt(NotiziaStandardFragment.ARG_SECTION_NUMBER)-1).getServer()==RSS.CESENA_IN_BOLGIA)
                    {
                        // notizia is filled by an earlier DownloadNotizia run, so a revisit reuses
                        // it without downloading.
                        if(notizia!=null)
                            ((TextView)rootView.findViewById(R.id.content)).setText(Html.fromHtml(notizia));
                        else
                        {
                            Handler handler = new Handler();
                            Runnable r = new Runnable(){
                                @Override
                                public void run() {
                                    if(visibleAgain && !urlLoaded)	//Only if still visible and not loaded yet
                                    {
                                        DownloadNotizia dn=new DownloadNotizia();
                                        // Passes the item's server index; DownloadNotizia
                                        // subtracts 1 before matching it against RSS values.
                                        dn.execute(new Long(MainActivity.feed.get(getArguments().getInt(NotiziaStandardFragment.ARG_SECTION_NUMBER)-1).getUrlIndex()));
                                    }
                                }
                            };
                            handler.postDelayed(r, 1000);
                        }
                    }
                    //Stefano Manzi
                    else if(MainActivity.feed.get(getArguments().getInt(NotiziaStandardFragment.ARG_SECTION_NUMBER)-1).getServer()==RSS.STEFANOMANZI)
                    {
                        // There is no cached-text check here, so each visit that outlasts the
                        // delay starts a new download.
                        Handler handler = new Handler();
                        Runnable r = new Runnable(){
                            @Override
                            public void run() {
                                if(visibleAgain && !urlLoaded)	//Only if still visible and not loaded yet
                                {
                                    DownloadNotizia dn=new DownloadNotizia();
                                    dn.execute(new Long(MainActivity.feed.get(getArguments().getInt(NotiziaStandardFragment.ARG_SECTION_NUMBER)-1).getUrlIndex()));
                                }
                            }
                        };
                        handler.postDelayed(r, 1000);
                    }
                }
            }
            else
                visibleAgain=false;
        }
        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container, Bundle savedInstanceState) {

            // attachToRoot is false because ViewPager adds the returned view itself.
            rootView = (ViewGroup) inflater.inflate(
                    R.layout.fragment_screen_slide_page, container, false);

            String testo;
            // For CESENALE, entity fragments left without their ampersand become apostrophes or
            // are removed, so "l#39;anno" becomes "l'anno".
            if(MainActivity.feed.get(getArguments().getInt(NotiziaStandardFragment.ARG_SECTION_NUMBER)-1).getServer()==RSS.CESENALE)	//Remove garbage text from Cesenale text
                testo=MainActivity.feed.get(getArguments().getInt(NotiziaStandardFragment.ARG_SECTION_NUMBER)-1).getDescription().replaceAll("#39;|rsquo;|ldquo;|rdquo;","'").replaceAll("(#8203;|#8232;|#39;)", "");
            else
                testo=MainActivity.feed.get(getArguments().getInt(NotiziaStandardFragment.ARG_SECTION_NUMBER)-1).getDescription();

            ImageLoader il=new ImageLoader(getActivity());
            // The image address is built by Tools.SettaImageUrl from the item's server and
            // enclosure.
            il.DisplayImage(Tools.SettaImageUrl(MainActivity.feed.get(getArguments().getInt(NotiziaStandardFragment.ARG_SECTION_NUMBER)-1).getServer(), MainActivity.feed.get(getArguments().getInt(NotiziaStandardFragment.ARG_SECTION_NUMBER)-1).getEnclosure()), (ImageView)rootView.findViewById(R.id.imageView1),0);
            //Set content
            if(notizia!=null)
                ((TextView)rootView.findViewById(R.id.content)).setText(Html.fromHtml(notizia));
            else
                ((TextView)rootView.findViewById(R.id.content)).setText(Html.fromHtml(Jsoup.clean(testo, Whitelist.basic())));

            //Update titolo
            TextView titolo=(TextView)rootView.findViewById(R.id.titolo);
            titolo.setText(MainActivity.feed.get(getArguments().getInt(NotiziaStandardFragment.ARG_SECTION_NUMBER)-1).getTitle());
            //Update url
            ((TextView)rootView.findViewById(R.id.url)).setText(MainActivity.feed.get(getArguments().getInt(NotiziaStandardFragment.ARG_SECTION_NUMBER)-1).getServer().GetDescrizione().toUpperCase());

            //Set WebView
            wv = (WebView)rootView.findViewById(R.id.webView1);

            // Hidden by default; only the TuttoCesena delayed runnable shows it.
            wv.setVisibility(View.GONE);
            //SOLO Tuttocesena
            if(MainActivity.feed.get(getArguments().getInt(NotiziaStandardFragment.ARG_SECTION_NUMBER)-1).getServer()==RSS.TUTTOCESENA)
            {
                // Enable JavaScript, Zooming
                WebSettings webSettings = wv.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setSupportZoom(true);
                webSettings.setBuiltInZoomControls(true);

                // LOAD_NO_CACHE makes every load fetch from the network.
                webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);	//Disable caching

                // Setting a WebViewClient keeps followed links inside the WebView, and this client
                // hides the spinner when a page finishes.
                wv.setWebViewClient(new MyWebViewClient());
            }
            // Reset so that a rebuilt view loads its page again.
            urlLoaded=false;
            // ibClip is shared, so every fragment that builds its view replaces this listener; the
            // listener reads the static videoId at tap time, so it plays the clip of the visible
            // page.
            ibClip.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    Intent i;
                    // The vnd.youtube scheme is handled by the YouTube app when it is installed.
                    i=new Intent(Intent.ACTION_VIEW,Uri.parse("vnd.youtube:"+videoId));
                    i.putExtra("VIDEO_ID", videoId);
                    startActivity(i);
                }
            });
            return rootView;
        }
        // Hides the progress bar once the page has loaded
        private class MyWebViewClient extends WebViewClient
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                pb.setVisibility(View.GONE);
            }
        }
        /**
         * Fetches the item's web page and extracts the article body for the server. onPostExecute
         * runs on the UI thread and writes notizia, cibImage and the static cibImageToView, then
         * shows the text.
         */
        public class DownloadNotizia extends AsyncTask<Long, Integer, Integer>
        {
            Document doc;
            int urlIndex=0;
            @Override
            protected void onPreExecute()
            {
                pb.setVisibility(View.VISIBLE);
            }
            protected Integer doInBackground(Long... params)
            {
                // Shifted down by one so it can be compared with RSS Value() numbers.
                urlIndex=params[0].intValue()-1;
                try
                {
                    // 15-second timeout; on IOException doc stays null.
                    doc = Jsoup.connect(MainActivity.feed.get(getArguments().getInt(NotiziaStandardFragment.ARG_SECTION_NUMBER)-1).getLink().toString()).timeout(15000).get();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                return 0;
            }
            protected void onPostExecute(Integer result)
            {
                // A failed fetch leaves the feed description on screen.
                if(doc==null)
                {
                    pb.setVisibility(View.GONE);
                    return;
                }
                //Cesena In Bolg
                if(urlIndex==RSS.CESENA_IN_BOLGIA.Value())
                {
                    // Uses the first img inside the first PostContent element; its src is
                    // site-relative, so the host is prepended.
                    Elements els=doc.getElementsByClass("PostContent").get(0).getElementsByTag("img");
                    if(els.size()>0)
                    {
                        cibImage="http://www.cesenainbolgia.org"+els.get(0).attr("src");
                        ibImage.setVisibility(View.VISIBLE);
                        cibImageToView=cibImage;
                    }
                    // html() joins every PostContent element, and the result is cleaned with the
                    // basic whitelist.
                    notizia=Jsoup.clean(doc.getElementsByClass("PostContent").html(), basicWL);
                }
                //Stefano Manzi
                else if(urlIndex==RSS.STEFANOMANZI.Value())
                {
                    notizia=Jsoup.clean(doc.getElementsByClass("span9").html(), basicWL);
                }
                ((TextView)rootView.findViewById(R.id.content)).setText(Html.fromHtml(notizia));
                pb.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Downloads the image into the FileCache file for its URL and opens it in an external viewer;
     * onPreExecute and onPostExecute run on the UI thread and toggle the shared spinner.
     */
    private class ViewImage extends AsyncTask<Long, Integer, Integer>
    {
        File f;
        String url;
        @Override
        protected void onPreExecute()
        {
            pb.setVisibility(View.VISIBLE);
        }
        protected Integer doInBackground(Long... params)
        {
            FileCache fc=new FileCache(getBaseContext());

            // If the cached file already exists, no download happens, so a repeat open works
            // offline.
            f=fc.getFileWithExt(url);
            if(!f.exists())
            {
                try
                {
                    //Encode the URL
                    URL url2 = new URL(url);
                    // The multi-argument URI constructor quotes characters illegal in each
                    // component. A space in the path becomes %20, so the rebuilt URL is one
                    // HttpURLConnection accepts. An address that is already a valid URI, such as
                    // one with %20 in it, is kept as it is.
                    URI uri;
                    try {
                        // An address that already parses as a URI is used unchanged.
                        uri = new URI(url);
                    } catch (URISyntaxException e) {
                        uri = new URI(url2.getProtocol(), url2.getAuthority(), url2.getPath(), url2.getQuery(), url2.getRef());
                    }
                    // toASCIIString also percent-encodes non-ASCII characters.
                    url2 = new URL(uri.toASCIIString());
                    HttpURLConnection conn = (HttpURLConnection) url2.openConnection();
                    conn.setConnectTimeout(30000);
                    conn.setReadTimeout(30000);
                    // HttpURLConnection follows redirects only within the same protocol, not
                    // between http and https.
                    conn.setInstanceFollowRedirects(true);
                    InputStream is = conn.getInputStream();
                    OutputStream os = new FileOutputStream(f);
                    // The finally block closes both streams and the connection even if the copy
                    // fails.
                    try {
                        Utils.CopyStream(is, os);
                    } finally {
                        os.close();
                        is.close();
                        conn.disconnect();
                    }
                }
                catch (MalformedURLException e) {
                    // With a malformed address nothing is written, so onPostExecute shows the
                    // failure toast.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A download cut short leaves no file, so the next open tries again.
                    f.delete();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }

            return 0;
        }
        protected void onPostExecute(Integer result)
        {
            if(f.exists())
            {
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse("file://" + f.getPath()), "image/*");
                startActivity(intent);
            }
            else
                Toast.makeText(getBaseContext(), "Impossibile aprire il file",
                        Toast.LENGTH_SHORT).show();
            pb.setVisibility(View.GONE);
        }
        /**
         * Must be called before execute, because doInBackground reads url.
         */
        private void SetUrl(String url)
        {
            this.url=url;
        }
    }
}
