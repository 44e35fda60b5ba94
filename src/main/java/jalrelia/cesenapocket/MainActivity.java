/*
 * Drives the app's main screen: one list view shows one of four panes, picked by four toggle
 * buttons that act as a single choice. The panes are a merged news feed, the fixture list, the
 * league table and the squad. On start, taskGetRss loads the feed saved in rss.xml; when that
 * finishes with a network up, taskGetRss runs again against the network, and both runs merge into
 * the static feed list and re-sort it. Each of the other three panes is built on its first tap by
 * its own AsyncTask, which downloads an XML file when online, parses it in the background and
 * keeps the adapter for later taps. Two quick-action popups hold app commands and links to web and
 * magazine pages, and onDestroy saves the feed and clears the static lists.
 */
package jalrelia.cesenapocket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.androidquery.service.MarketService;
import com.fedorvlasov.lazylist.FileCache;
import com.fedorvlasov.lazylist.Utils;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;
import net.londatiga.android.QuickAction.OnActionItemClickListener;

import org.pribezo.android.Message;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import sheetrock.panda.changelog.ChangeLog;

public class MainActivity extends Activity {

	ToggleButton tb1, tb2, tb3, tb4;
	/**
	 * Magazine list from Tools.GetMagazines, loaded on the first CesenAlè or Il Bianconero action
	 * and reused until onDestroy sets it to null.
	 */
	public static ArrayList<Tools.magazine> mags;
	/**
	 * Adapters for the table, squad and fixture panes; each stays null until its task finishes,
	 * and a toggle tap with a non-null adapter rebinds it instead of loading again.
	 */
	private ClassificaAdapter claCA;
	private SimpleAdapter rosaSA;
	private SimpleAdapter calSA;

	// feed
	public static int[] lastHashCode;
	/**
	 * Items from every source merged into one list and re-sorted with Collections.sort after each
	 * merge or read toggle; onCreate empties it and onDestroy sets it to null.
	 */
	public static List<Message> feed;
	/**
	 * Stays null until popola first binds it. Its state decides whether popola creates or only
	 * refreshes the adapter, and whether onDestroy writes rss.xml.
	 */
	public static RssAdapter rssAA = null;
	/**
	 * isOnline sets this to true whenever it finds a connected network, and no shown code sets it
	 * back to false; the Fill methods read it as the last known state.
	 */
	static boolean onLine = false;
	/**
	 * Latest feed refresh; the list click handler and the cancel button check its status.
	 */
	private taskGetRss rssTask;

	// lista
	private ChangeLog cl;
	public static ListView lv;
	static ProgressBar pb1;

	// popup
	private ImageButton ib1, ib3, ibCancel;
	private QuickAction hqa;

	// date settings
	public static Date oggi = null;

	/**
	 * formatter reads RFC 822 style dates such as RSS pubDate values. formatter2 reads an ISO 8601
	 * timestamp with no zone, and formatter4 matches formatter with a literal GMT before the zone.
	 */
	public static SimpleDateFormat sdf = new SimpleDateFormat("HH:mm",
			Locale.ENGLISH);
	public static DateFormat formatter = new SimpleDateFormat(
			"EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
	public static DateFormat formatter2 = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss");
	public static DateFormat formatter3 = new SimpleDateFormat(
			"dd MMM yyyy - HH:mmss", Locale.ITALIAN);
	public static DateFormat formatter4 = new SimpleDateFormat(
			"EEE, dd MMM yyyy HH:mm:ss 'GMT'zzz", Locale.ENGLISH);

	/** adv settings */
	public static boolean adfree = false;
	public static int delay = 72;

	/**
	 * Read once in onCreate from the display metrics, for example 1.5 on a 240 dpi screen.
	 */
	public static float screenDensity;
	private boolean checkVersion = false;
	private String cpClVer = "";

	/**
	 * 1-based position of the team named "cesena" in the order of the table file, set by
	 * ParseClassifica; 0 until then.
	 */
	private int cesenaPos = 0;
	/**
	 * Count of fixtures dated before now, which is also the 0-based row of the first upcoming
	 * match that the fixture list scrolls to.
	 */
	private int nextMatch = 0;

	/**
	 * App-specific external directories set in onCreate; rss.xml lives in extFileDir.
	 */
	public static File extFileDir, extCacheDir;

	// debug
	public static final boolean DEBUG = false;

	// tracker
	public static GoogleAnalyticsTracker tracker = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The splash screen starts above this activity; onCreate and RiempiAsync later set
		// SplashActivity.esci to true.
		startActivity(new Intent(this, SplashActivity.class));
		onLine = isOnline();

		setContentView(R.layout.main);

		// Tracker istance
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession("UA-XXXXXXXX-X", this);
		tracker.trackPageView("/MainActivity");

		// date
		oggi = new Date();

		SharedPreferences settings = getSharedPreferences("Preferences",
				Context.MODE_PRIVATE);
		Calendar c = Calendar.getInstance();
		// adfree is true while fewer than 48 whole hours have passed since lastBanner. A banner 30
		// hours ago gives 30 < 48 and true, while a missing key reads 0 and gives the hours since
		// 1970, far above 48.
		adfree = (((c.getTime().getTime() - settings.getLong("lastBanner", 0)) / 1000 / 60 / 60) < 48);

		// bar
		AddHomeQuickAction();
		AddQuickAction();

		// Version check at level 0 on each start; the Aggiornamenti action runs the same check
		// with force(true).
		new MarketService(this).level(0).checkVersion();

		findViewById(R.id.llNextMatch).setVisibility(View.GONE);

		// lista
		if (feed == null)
			feed = new ArrayList<Message>();
		else
			feed.clear();

		screenDensity = GetScreenDensity();

		// One slot per RSS constant, thirteen in all, each reset to 0 on every create; taskGetRss
		// sizes its progress bar from this length.
		lastHashCode = new int[13];
		for (int i = 0; i < lastHashCode.length; i++)
			lastHashCode[i] = 0;

		pb1 = (ProgressBar) findViewById(R.id.progressBar1);
		// Stays indeterminate until a feed refresh switches it to counted steps in
		// taskGetRss.onPreExecute.
		pb1.setIndeterminate(true);

		extFileDir = getExternalFilesDir(null);
		extCacheDir = getExternalCacheDir();

		File f = new File(extFileDir, "rss.xml");
		cl = new ChangeLog(this);

		if (cl.firstRun()) {
			cl.getLogDialog().show();
		}

		// With no network and no saved rss.xml there is nothing to load, so the empty-state text
		// appears and no refresh runs; rssTask stays null in that case.
		if (!isOnline() && !f.exists()) {
			findViewById(R.id.textView6).setVisibility(View.VISIBLE);
			SplashActivity.esci = true;
		} else {
			cl.firstRunEver();
			// Parameter 2 loads the saved rss.xml. Its onPostExecute then starts a network run
			// with parameter 1 when online, so cached items show first and fresh ones follow.
			rssTask = (taskGetRss) new taskGetRss().execute((long) 2);
		}

		tb1 = (ToggleButton) findViewById(R.id.toggleButton1);
		tb2 = (ToggleButton) findViewById(R.id.toggleButton2);
		tb3 = (ToggleButton) findViewById(R.id.toggleButton3);
		tb4 = (ToggleButton) findViewById(R.id.toggleButton4);

		// The four toggles act as one radio group: each handler checks its own button, unchecks
		// the other three and records its pane in clw, which the list handlers read.
		tb1.setChecked(true);
		tb1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				clw = currentListview.FEED;

				tb1.setChecked(true);
				tb2.setChecked(false);
				tb3.setChecked(false);
				tb4.setChecked(false);

				// The feed pane rebinds rssAA, which is null until the first refresh binds it, so
				// the list can be empty here.
				lv.setAdapter(rssAA);
				findViewById(R.id.llNextMatch).setVisibility(View.GONE);

			}
		});

		tb2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				clw = currentListview.CALENDARIO;
				tracker.trackEvent("Clicks", "Calendario", "clicked", 0);

				tb1.setChecked(false);
				tb2.setChecked(true);
				tb3.setChecked(false);
				tb4.setChecked(false);

				// The fixture list is built once; later taps rebind calSA and scroll back to
				// nextMatch.
				if (calSA == null)
					new TaskCalendario().execute((long) 0);
				else {
					findViewById(R.id.llNextMatch).setVisibility(View.GONE);
					lv.setAdapter(calSA);
					lv.setSelection(nextMatch);
				}
			}
		});

		tb3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				clw = currentListview.CLASSIFICA;
				tracker.trackEvent("Clicks", "Classifica", "clicked", 0);

				tb1.setChecked(false);
				tb2.setChecked(false);
				tb3.setChecked(true);
				tb4.setChecked(false);

				if (claCA == null)
					new TaskClassifica().execute((long) 0);
				else {
					// Only this branch makes llNextMatch visible, so the first tap, which builds
					// the table, leaves it as it was.
					findViewById(R.id.llNextMatch).setVisibility(View.VISIBLE);
					lv.setAdapter(claCA);
				}

			}

		});

		tb4.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				clw = currentListview.ROSA;
				tracker.trackEvent("Clicks", "Rosa", "clicked", 0);

				tb1.setChecked(false);
				tb2.setChecked(false);
				tb3.setChecked(false);
				tb4.setChecked(true);

				if (rosaSA == null) {
					new TaskRosa().execute((long) 0);
				} else {
					findViewById(R.id.llNextMatch).setVisibility(View.GONE);
					lv.setAdapter(rosaSA);
				}

			}
		});

		lv = (ListView) findViewById(R.id.listView3);
		lv.setFastScrollEnabled(true);
		lv.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {

				// Only the feed pane toggles the read mark. The sort that follows can move the
				// item, so row positions may change after each long press.
				if (clw == currentListview.FEED) {
					MainActivity.feed.get(pos).setRead(
							!MainActivity.feed.get(pos).getRead());
					Collections.sort(MainActivity.feed);
					MainActivity.rssAA.notifyDataSetChanged();
				}

				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});

		lv.setOnItemClickListener(new OnItemClickListener() {

			// Holds the last clicked row for the dialog callback in CanStartYoutube, which runs
			// after onItemClick has returned.
			int pos = 0;
			View v = null;

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				this.pos = pos;
				this.v = view;

				if (clw == currentListview.FEED) {
					// While a refresh runs, popola may merge into feed and re-sort it, so the
					// position passed as feedIndex could name another item once the merge lands;
					// the click is refused with a toast instead.
					if (rssTask.getStatus() == Status.RUNNING) {
						Toast.makeText(getBaseContext(),
								"Attendi fine aggiornamento ...", 500).show();
					} else {
						Intent i = new Intent(getBaseContext(),
								SwipeActivity.class);
						i.putExtra("feedIndex", pos);
						tracker.trackPageView("/SwipeActivity");
						startActivityForResult(i, 0);
					}
				} else if (clw == currentListview.CALENDARIO) {

				}

			}

			// On a mobile connection the video opens only after the user confirms; otherwise it
			// opens at once. Both paths read the link of the remembered row pos.
			void CanStartYoutube() {
				if (Check3G()) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							MainActivity.this);

					alertDialog.setPositiveButton("Si",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									String s = MainActivity.feed.get(pos)
											.getLink().toString();
									StartYoutube(s, v, pos);
								}

							});
					alertDialog.setNegativeButton("No", null);

					alertDialog
							.setMessage("Stai accedendo in 3G in un area che può consumare molta banda.\nSi consiglia di collegarsi in WIFI.\nVuoi continuare comunque?");
					alertDialog.setTitle("Cesena Pocket");
					alertDialog.show();
				} else {
					String s = MainActivity.feed.get(pos).getLink().toString();
					StartYoutube(s, v, pos);
				}

			}

			// Passes the feed link as the id in a vnd.youtube URI, the scheme the YouTube app
			// handles, then marks the item read and refreshes the list.
			void StartYoutube(String videoId, View v, int pos) {
				tracker.trackEvent("Clicks", "Youtube", "clicked", 0);
				Intent intent = new Intent("android.intent.action.VIEW",
						Uri.parse("vnd.youtube:" + videoId));
				intent.putExtra("VIDEO_ID", videoId);
				startActivity(intent);
				MainActivity.feed.get(pos).setRead(true);
				MainActivity.rssAA.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// dispatch sends the queued hits before the session stops, and the static is nulled so it
		// does not keep a stopped tracker.
		if (tracker != null) {
			tracker.dispatch();
			tracker.stopSession();
			tracker = null;
		}
		
		// Cleared so that the next launch reads the magazine list again.
		mags = null;

		// Tools.WriteRss is called before feed and rssAA are nulled below. Only a list that has been
		// shown is written, so leaving before the saved list has loaded keeps rss.xml as it was.
		if (rssAA != null)
			Tools.WriteRss();
		// The cancel has to come before feed is nulled. onCancelled runs later on the UI thread,
		// and its null check on feed then skips the merge.
		if (rssTask != null && rssTask.getStatus() == Status.RUNNING)
			rssTask.cancel(true);

		feed = null;
		rssAA = null;
	}

	/**
	 * Shows or hides the llProgress container that every loading task uses.
	 */
	public void SetPBVisible(boolean Visible) {
		if (Visible)
			findViewById(R.id.llProgress).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.llProgress).setVisibility(View.GONE);
	}

	private void Msg(String Text) {
		Toast.makeText(getBaseContext(), Text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Starts a network refresh (parameter 1) and replaces rssTask with the new run.
	 */
	void AggiornaFeed() {
		rssTask = (taskGetRss) new taskGetRss().execute((long) 1);
	}

	/**
	 * Returns true if any network of any type is CONNECTED. As a side effect it sets onLine to
	 * true, but never back to false.
	 */
	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] netInfo = cm.getAllNetworkInfo();
			if (netInfo != null) {
				for (int i = 0; i < netInfo.length; i++) {
					if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
						onLine = true;
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Asks the user to rate the app; Si opens the store page for this package.
	 */
	private void VotaAvvio() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				"Benvenuto in CESENA POCKET\nSe non hai ancora votato l'app, ti chiedo\ngentilmente di esprimere il tuo giudizio\ncon il voto e una breve recensione. Vuoi farlo ora?")
				.setPositiveButton("Si",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Uri addr = Uri
										.parse("market://details?id=jalrelia.cesenapocket");
								Intent intent = new Intent(
										"android.intent.action.VIEW");
								intent.setData(addr);
								startActivity(intent);
							}
						})
				.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

							}
						});
		builder.create();
		builder.show();
	}

	private float GetScreenDensity() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.density;
	}

	/**
	 * Cancelable alert with a single close button; taskGetRss uses it to show errMsg.
	 */
	private void AlertMsg(String Msg) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Cesena Pocket");
		builder.setMessage(Msg);
		builder.setCancelable(true);

		builder.setPositiveButton("Chiudi",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The switch goes by action id, not position. Items are added with ids 1, 5, 2, 3, 4, so the
	 * popup lists Info, Aggiornamenti, Vota, Feedback, Esci.
	 */
	void AddHomeQuickAction() {

		ActionItem itm1 = new ActionItem(1, "Info", getResources().getDrawable(
				R.drawable.info));
		ActionItem itm2 = new ActionItem(2, "Vota", getResources().getDrawable(
				R.drawable.star));
		ActionItem itm3 = new ActionItem(3, "Feedback",
				getResources().getDrawable(R.drawable.mail));
		ActionItem itm4 = new ActionItem(4, "Esci", getResources().getDrawable(
				R.drawable.cross));
		ActionItem itm5 = new ActionItem(5, "Aggiornamenti", getResources()
				.getDrawable(R.drawable.update));

		hqa = new QuickAction(this);

		hqa.addActionItem(itm1);
		hqa.addActionItem(itm5);
		hqa.addActionItem(itm2);
		hqa.addActionItem(itm3);
		hqa.addActionItem(itm4);

		hqa.setOnActionItemClickListener(new OnActionItemClickListener() {

			public void onItemClick(QuickAction source, int pos, int actionId) {
				@SuppressWarnings("unused")
				ActionItem actionItem = hqa.getActionItem(pos);

				// here we can filter which action item was clicked with pos or
				// actionId parameter
				switch (actionId) {
				case 2:
					Uri addr = Uri
							.parse("market://details?id=jalrelia.cesenapocket");
					Intent intent = new Intent("android.intent.action.VIEW");
					intent.setData(addr);
					startActivity(intent);
					break;
				case 3:
					String to = "feedback@app-host.example";
					String ver = "";

					Intent i = new Intent(android.content.Intent.ACTION_SEND);
					i.setType("message/rfc822");
					i.putExtra(android.content.Intent.EXTRA_EMAIL,
							new String[] { to });
					// The subject with the app version is set only if the package lookup works; on
					// NameNotFoundException the mail opens without a subject.
					try {
						ver = " (Ver. "
								+ getPackageManager().getPackageInfo(
										getPackageName(), 0).versionName + ")";
						i.putExtra(android.content.Intent.EXTRA_SUBJECT,
								"Cesena Pocket" + ver);
					} catch (NameNotFoundException e) {
						e.printStackTrace();
					}

					// The chooser lets the user pick a mail app each time; the null title leaves
					// the platform default.
					Intent mailer = Intent.createChooser(i, null);
					startActivity(mailer);
					break;
				case 4:
					// Esci only finishes the activity; onDestroy then saves the feed and stops the
					// tracker.
					finish();
					break;
				case 1:
					// Info shows the full change log dialog, not only the entries for the current
					// version.
					cl.getFullLogDialog().show();
					break;
				case 5:
					MarketService ms = new MarketService(MainActivity.this);
					ms.force(true).checkVersion();
					break;

				case 6:
					Intent i1 = new Intent(getBaseContext(),
							PreferencesActivity.class);
					startActivity(i1);
					break;
				}
			}
		});

		ib1 = (ImageButton) findViewById(R.id.ImageButton01);
		ib1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hqa.show(v);
			}
		});

		// Cancels a running refresh; onCancelled still merges what was read so far and hides the
		// progress row.
		ibCancel = (ImageButton) findViewById(R.id.ibCancel);
		ibCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (rssTask.getStatus() == Status.RUNNING)
					rssTask.cancel(true);
			}
		});
	}

	/**
	 * Items are added as Aggiorna, CesenAlè, Il Bianconero, Wikipedia, Facebook. Each page action
	 * opens WikiActivity with a tipo extra: Wikipedia 1, CesenAlè 2, Il Bianconero 3, Facebook 4,
	 * Live 6.
	 */
	void AddQuickAction() {

		ActionItem itm1 = new ActionItem(1, "Aggiorna", getResources()
				.getDrawable(R.drawable.refresh));
		ActionItem itm6 = new ActionItem(6, "Live", getResources().getDrawable(
				R.drawable.radio));
		ActionItem itm2 = new ActionItem(2, "Wikipedia", getResources()
				.getDrawable(R.drawable.wiki));
		ActionItem itm3 = new ActionItem(3, "CesenAlè", getResources()
				.getDrawable(R.drawable.fc));
		ActionItem itm4 = new ActionItem(4, "Il Bianconero", getResources()
				.getDrawable(R.drawable.accesena));
		ActionItem itm5 = new ActionItem(5, "Facebook", getResources()
				.getDrawable(R.drawable.facebook));

		final QuickAction mQuickAction = new QuickAction(this);

		mQuickAction.addActionItem(itm1);
		mQuickAction.addActionItem(itm3);
		mQuickAction.addActionItem(itm4);
		mQuickAction.addActionItem(itm2);
		mQuickAction.addActionItem(itm5);

		mQuickAction
				.setOnActionItemClickListener(new OnActionItemClickListener() {
					public void onItemClick(QuickAction source, int pos,
							int actionId) {
						ActionItem actionItem = mQuickAction
								.getActionItem(pos);

						Intent intent = new Intent(getBaseContext(),
								WikiActivity.class);
						// Every action except refresh (id 1) starts WikiActivity with CLEAR_TOP
						// and NEW_TASK; the refresh action never uses this intent.
						if (actionId != 1) {
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						}

						switch (actionId) {
						case 1:
							// Refreshes only when a connection exists; otherwise a toast appears
							// and the current list stays.
							if (isOnline()) {
								rssTask = (taskGetRss) new taskGetRss()
										.execute((long) 1);
							} else
								Toast.makeText(getBaseContext(),
										"Connessione Dati Assente",
										Toast.LENGTH_SHORT).show();
							break;

						case 2:
							if (isOnline()) {
								intent.putExtra("tipo", 1);
								startActivity(intent);
							} else
								Msg("Connessione dati assente");
							break;

						case 3:
							// The magazine list is loaded on demand. If it is missing and a
							// network is up, ReadMagazines fetches it and re-enters onItemClick
							// with the same arguments, so this break ends only the first pass.
							if (mags == null) {
								if (isOnline()) {
									ReadMagazines(source, pos, actionId);
									break;
								} else
									Msg("Connessione dati assente");
							}

							if (mags != null && mags.size() > 0) {
								intent.putExtra("tipo", 2);
								// On mobile data the page opens only after the user accepts the
								// bandwidth warning; the intent already carries its tipo.
								if (Check3G()) {
									AlertDialog.Builder alertDialog = new AlertDialog.Builder(
											MainActivity.this);

									alertDialog.setPositiveButton("Si",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													startActivity(intent);
												}

											});
									alertDialog.setNegativeButton("No", null);

									alertDialog
											.setMessage("Stai accedendo in 3G in un area che può consumare molta banda.\nSi consiglia di collegarsi in WIFI.\nVuoi continuare comunque?");
									alertDialog.setTitle("Cesena Pocket");
									alertDialog.show();

								} else
									startActivity(intent);
							} else
								Msg("Impossibile recuperare l'elenco dei pdf");

							break;

						case 4:
							// Same on-demand load and mobile data warning as CesenAlè, with tipo
							// 3.
							if (mags == null) {
								if (isOnline()) {
									ReadMagazines(source, pos, actionId);
									break;
								} else
									Msg("Connessione dati assente");
							}

							if (mags != null && mags.size() > 0) {
								intent.putExtra("tipo", 3);
								if (Check3G()) {
									AlertDialog.Builder alertDialog = new AlertDialog.Builder(
											MainActivity.this);

									alertDialog.setPositiveButton("Si",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													startActivity(intent);
												}

											});
									alertDialog.setNegativeButton("No", null);

									alertDialog
											.setMessage("Stai accedendo in 3G in un area che può consumare molta banda.\nSi consiglia di collegarsi in WIFI.\nVuoi continuare comunque?");
									alertDialog.setTitle("Cesena Pocket");
									alertDialog.show();

								} else
									startActivity(intent);
							} else
								Msg("Impossibile recuperare l'elenco dei pdf");

							break;

						case 5:
							if (isOnline()) {
								intent.putExtra("tipo", 4);
								startActivity(intent);
							} else
								Msg("Connessione dati assente");
							break;

						case 6:
							if (isOnline()) {
								intent.putExtra("tipo", 6);
								startActivity(intent);
							} else
								Msg("Connessione dati assente");
							break;
						}

					}

					/**
					 * Android allows no network access on the UI thread, so the magazine list is
					 * read in the background, and then the action that asked for it runs again.
					 */
					void ReadMagazines(final QuickAction source, final int pos,
							final int actionId) {
						// Runs GetMagazines off the UI thread, and onPostExecute stores the result
						// in mags before re-entering onItemClick. Because mags is then non-null,
						// the second pass does not fetch again. An empty list shows the failure
						// message there, a null result shows it here, and neither case loops.
						new AsyncTask<Long, Integer, ArrayList<Tools.magazine>>() {
							@Override
							protected ArrayList<Tools.magazine> doInBackground(Long... params) {
								return Tools.GetMagazines();
							}

							@Override
							protected void onPostExecute(ArrayList<Tools.magazine> result) {
								mags = result;
								if (mags != null)
									onItemClick(source, pos, actionId);
								else
									Msg("Impossibile recuperare l'elenco dei pdf");
							}
						}.execute();
					}
				});

		ib3 = (ImageButton) findViewById(R.id.imageButton3);
		ib3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mQuickAction.show(v);
			}
		});
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The menu key opens the home quick-action popup.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// performClick runs ib1's listener, which anchors the home popup to ib1.
			ib1.performClick();
			return true;
		} else {
			// Other keys get the default handling, but this method reports false for them.
			super.onKeyUp(keyCode, event);
			return false;
		}
	}

	/**
	 * The thirteen feed sources. Value equals each constant's ordinal, 0 to 12, while Url and
	 * GetDescrizione give the address and the label.
	 */
	public enum RSS {
		TUTTOCESENA(0, "http://feeds.tuttocesenaweb.it/rss", "Tuttocesena"), BLACKANDWHITESKIN(
				1, "http://www.blackwhiteskin.com/feeds/posts/default?alt=rss",
				"BlackWhiteSkin"), CESENAPOCKET(2,
				"http://app-host.example/cesenapocket/feed/rss.xml",
				"Cesena Pocket"), CESENALE(3,
				"http://22146436.3.feed.titanka.com/contenuti-ita.xml",
				"CesenAlè"), CESENA_IN_BOLGIA(4,
				"http://www.cesenainbolgia.org/index.php?format=feed&type=rss",
				"Cesenain Bolgia"),
		TIFOCESENA(5,
				"http://www.youtube.com/rss/user/TIFOCESENAtv/videos.rss",
				"Tifo Cesena!"), TRAVINI(6,
				"https://blog-author.example/category/a-c-cesena/feed/",
				"Autore Blog"), RUBICONJEEP(7,
				"http://www.youtube.com/rss/user/videochannel2009/videos.rss",
				"Canale Video"), CESENACESENA(8,
				"http://www.cesenacesena.com/share/notizie-cesena-calcio.xml",
				"Coordinamento Clubs Cesena"), PASSATORSPORTIVO(9,
				"http://passatorsportivo.com/feed/", "Passator Sportivo"), CESENACALCIO(
				10, "http://www.cesenacalcio.it/it/feed", "A.C. Cesena"), STEFANOMANZI(
				11, "http://app-host.example/cesenapocket/feed/columnist.xml",
				"Autore Rubrica - Mondo Calcio"), CESENAPERSEMPRE(12,
				"http://www.cesenapersempre.com/feed/", "Cesena per Sempre");

		private final int value;
		private final String url;
		private final String descrizione;

		RSS(int Value, String Url, String Desc) {
			value = Value;
			url = Url;
			descrizione = Desc;
		}

		public final int Value() {
			return value;
		}

		public final String Url() {
			return url;
		}

		public final String GetDescrizione() {
			return descrizione;
		}
	}

	/**
	 * True only when the mobile network is CONNECTED or CONNECTING, even if Wi-Fi is up too. A
	 * device with no mobile network gets a null NetworkInfo and false.
	 */
	boolean Check3G() {
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		State mobile = null;
		NetworkInfo ni = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (ni != null)
			mobile = ni.getState();

		boolean res = false;
		if (mobile != null)
			if (mobile == NetworkInfo.State.CONNECTED
					|| mobile == NetworkInfo.State.CONNECTING)
				res = true;
			else
				res = false;

		return res;
	}

	/**
	 * Downloads an image into the lazy-list FileCache unless it is already there, then hands the
	 * file to an image viewer. SetUrl must be called before execute, because doInBackground reads
	 * url.
	 */
	private class ViewImage extends AsyncTask<Long, Integer, Integer> {
		String url;
		File f;

		@Override
		protected void onPreExecute() {
			SetPBVisible(true);
		}

		@Override
		protected Integer doInBackground(Long... params) {
			FileCache fileCache = new FileCache(getBaseContext());

			// The cache file is keyed by the url, so a second open of the same address skips the
			// download.
			f = fileCache.getFileWithExt(url);
			if (!f.exists()) {
				try {
					URL u = new URL(url);
					// Rebuilding through URI percent-encodes characters a raw URL would reject, so
					// "a b.jpg" becomes "a%20b.jpg". toASCIIString also escapes non-ASCII
					// characters. An address that is already a valid URI, such as one with
					// "%20" in it, is kept as it is.
					URI uri;
					try {
						uri = new URI(url);
					} catch (URISyntaxException e) {
						uri = new URI(u.getProtocol(), u.getAuthority(),
								u.getPath(), u.getQuery(), u.getRef());
					}
					URL imageUrl = new URL(uri.toASCIIString());
					HttpURLConnection conn = (HttpURLConnection) imageUrl
							.openConnection();
					// Thirty-second connect and read timeouts replace the default of waiting
					// without limit.
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(30000);
					// Redirects are followed only within the same protocol; HttpURLConnection does
					// not follow http to https.
					conn.setInstanceFollowRedirects(true);
					InputStream is = conn.getInputStream();
					OutputStream os = new FileOutputStream(f);
					// The finally block closes both streams and the connection even when the copy
					// fails partway.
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
					f.delete();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
			// onPostExecute decides by whether f exists, not by this value.
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {

			if (f.exists()) {
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse("file://" + f.getPath()),
						"image/*");

				startActivity(intent);
			} else
				Toast.makeText(getBaseContext(), "Impossibile aprire il file",
						Toast.LENGTH_SHORT).show();

			SetPBVisible(false);
		}

		private void SetUrl(String u) {
			url = u;
		}
	}

	/**
	 * Feed refresh task, run with 2 to read the saved rss.xml or with 1 to fetch from the network.
	 * Tools.GetSax receives this task and reports through Aggiorna, and popola merges the items
	 * into feed on the UI thread.
	 */
	public class taskGetRss extends AsyncTask<Long, Integer, Integer> {

		TextView tvProgress;
		/**
		 * Items read by this run, held until popola merges them into feed.
		 */
		List<Message> newItems = null;
		String msg = "";
		/**
		 * True on a parameter-2 run, which means a network run follows it.
		 */
		private boolean UpdateFromUrl = false;
		int nUpdatedFeeds = 0;

		String errMsg = "";

		/**
		 * A cancelled refresh still merges whatever newItems already holds and hides the progress
		 * bar, so partial results are not lost. After onDestroy has cleared feed there is no list
		 * to merge into.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			SetPBVisible(false);
			if (MainActivity.feed != null)
				popola();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			tvProgress.setVisibility(View.VISIBLE);
			tvProgress.setText(msg);
		}

		/**
		 * Progress hook: publishProgress queues onProgressUpdate on the UI thread, which shows
		 * msg. msg changes only when newItem is above zero, so Aggiorna(5, 14, 0) keeps the last
		 * count while Aggiorna(6, 14, 7) shows "7"; max is not read.
		 */
		public void Aggiorna(int val, int max, int newItem) {

			if (newItem > 0)
				msg = Integer.toString(newItem);

			pb1.setProgress(val);
			publishProgress();
		}

		@Override
		protected void onPreExecute() {
			findViewById(R.id.ibCancel).setVisibility(View.VISIBLE);
			tvProgress = (TextView) findViewById(R.id.tvProgress);

			pb1.setIndeterminate(false);
			// One step per source plus one, which is 14 with thirteen sources.
			pb1.setMax(1 + lastHashCode.length);
			SetPBVisible(true);

			findViewById(R.id.llNextMatch).setVisibility(View.GONE);
		}

		@Override
		protected Integer doInBackground(Long... params) {

			// Parameter 2 reads the file and asks for a network run afterwards, 1 reads the
			// network, and any other value reads nothing.
			UpdateFromUrl = params[0] == 2;

			if (params[0] == 2)
				nUpdatedFeeds += RiempiAsync(false, this);
			else if (params[0] == 1)
				nUpdatedFeeds += RiempiAsync(true, this);

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {

			// errMsg is null when an exception had no message, and both the null and the empty
			// case skip the alert.
			if (errMsg != null && !errMsg.equals(""))
				AlertMsg(errMsg);

			popola();
			SetPBVisible(false);
			// Chains the network run after a file load, but only if a connection is up now. That
			// network run has UpdateFromUrl false, so the chain stops there.
			if (UpdateFromUrl && isOnline())
				AggiornaFeed();

			newItems = null;
		}

		/**
		 * Merges only when this run read something. The first merge sorts feed, creates rssAA and
		 * binds it to lv; later merges sort and notify the existing adapter. A run that read
		 * nothing leaves the list untouched.
		 */
		private void popola() {

			if (newItems != null && nUpdatedFeeds > 0)
				if (MainActivity.rssAA == null) {
					// faccio il merge degli elementi
					if (newItems != null && newItems.size() > 0)
						MainActivity.feed.addAll(newItems);

					Collections.sort(MainActivity.feed);
					MainActivity.rssAA = new RssAdapter(MainActivity.this,
							MainActivity.feed);
					MainActivity.lv.setAdapter(MainActivity.rssAA);
				} else {
					// faccio il merge degli elementi
					if (newItems != null && newItems.size() > 0)
						MainActivity.feed.addAll(newItems);

					Collections.sort(MainActivity.feed);

					// aggiorna il listview
					MainActivity.rssAA.notifyDataSetChanged();
				}

		}

		/**
		 * Fills newItems from Tools.GetSax, reading the file when urlUpdateType is false and the
		 * network when it is true, and returns how many items were read.
		 */
		private int RiempiAsync(boolean urlUpdateType, taskGetRss task) {

			int nFeeds = 0;

			if (!urlUpdateType) {

				try {

					File rssFile = new File(extFileDir, "rss.xml");
					// The saved file is read only into an empty feed, so it never adds items on
					// top of ones already in the list.
					if (rssFile.exists()
							&& MainActivity.feed.size() == 0) {

						newItems = Tools.GetSax(false, this);
						nFeeds += newItems.size();
					}

					// Set after the file step whether or not anything was read; an exception
					// thrown before this line skips it.
					SplashActivity.esci = true;

				} catch (ParseException e) {
					// ParseException has to be caught before Exception, its superclass. A parse
					// error is only logged, while any other failure's message becomes errMsg for
					// the alert.
					e.printStackTrace();
				} catch (Exception e) {
					errMsg = e.getMessage();
				}

			} else {

				try {

					if (isOnline()) {
						
						newItems = Tools.GetSax(true, this);
						nFeeds += newItems.size();
					}

				} catch (ParseException e) {
					e.printStackTrace();
				} catch (Exception e) {
					errMsg = e.getMessage();
				}
			}

			return nFeeds;
		}
	}

	private static enum currentListview {
		FEED, CALENDARIO, CLASSIFICA, ROSA;
	}

	/**
	 * Pane shown now; the toggle handlers set it, and the list handlers act only when it is FEED.
	 */
	private currentListview clw = currentListview.FEED;

	private class TaskCalendario extends AsyncTask<Long, Integer, Integer> {
		ArrayList<HashMap<String, Object>> calAL = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pb1.setIndeterminate(true);
			findViewById(R.id.llProgress).setVisibility(View.VISIBLE);
			findViewById(R.id.ibCancel).setVisibility(View.GONE);
			findViewById(R.id.tvProgress).setVisibility(View.GONE);

			findViewById(R.id.llNextMatch).setVisibility(View.GONE);
		}

		@Override
		protected Integer doInBackground(Long... params) {
			FillCalendario();
			return 0;
		}

		/**
		 * Downloads calendario.xml when online, then parses it when SDAvailable is above zero. The
		 * second download is tried only when SDAvailable returns 2, the file is still missing and
		 * onLine is true.
		 */
		void FillCalendario() {
			File cla = new File(getExternalFilesDir(null), "calendario.xml");

			if (isOnline())
				Tools.DownloadFile("http://app-host.example/cesenapocket/", cla);

			if (Tools.SDAvailable() == 2 && !cla.exists() && onLine)
				Tools.DownloadFile("http://app-host.example/cesenapocket/", cla);

			if (Tools.SDAvailable() > 0)
				ParseCalendario();
		}

		@Override
		protected void onPostExecute(Integer result) {
			findViewById(R.id.llProgress).setVisibility(View.GONE);
			// The adapter is built whatever the parse gave; calAL stays null when ParseCalendario
			// did not run.
			calSA = new SACalendario(MainActivity.this, calAL,
					R.layout.calendario, new String[] { "cf", "team", "day",
							"giornata", "res", "stadio" }, new int[] {
							R.id.imageView1, R.id.titolo, R.id.textView2,
							R.id.tvNext, R.id.textView4, R.id.textView5 });

			lv.setAdapter(calSA);
			// Scrolls to the first fixture not yet played.
			lv.setSelection(nextMatch);
		}

		/**
		 * Streams calendario.xml with a pull parser. Each giornata start tag builds a row map from
		 * its attributes, and the next text event supplies the matchday label and adds the row.
		 */
		private void ParseCalendario() {
			XmlPullParser x;
			x = Xml.newPullParser();

			File cla = new File(getExternalFilesDir(null), "calendario.xml");
			InputStream is = null;

			try {
				is = new FileInputStream(cla);
				x.setInput(is, null);
			} catch (FileNotFoundException e2) {
				e2.printStackTrace();
			} catch (XmlPullParserException e1) {
				e1.printStackTrace();
			}

			int eventType = -1;
			HashMap<String, Object> map = null;
			calAL = new ArrayList<HashMap<String, Object>>();

			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
			Calendar cal = Calendar.getInstance();

			try {
				while (x.getEventType() != XmlPullParser.END_DOCUMENT) {
					eventType = x.getEventType();

					if (eventType == XmlPullParser.START_TAG) {

						if (x.getName().equalsIgnoreCase("giornata")) {
							map = new HashMap<String, Object>();

							// Attributes are read by position, not name: 0 date ("dd-MM-yyyy
							// HH:mm"), 1 opponent, 2 home/away ("C" picks the home icon, anything
							// else the away icon), 3 result (only when there are exactly five
							// attributes), and the last one the stadium.
							Date d = sdf.parse(x.getAttributeValue(0));

							// Counts fixtures dated before now: with three played and the rest
							// ahead, nextMatch ends at 3, the 0-based index of the first future
							// row.
							if (d.compareTo(cal.getTime()) < 0)
								nextMatch++;

							map.put("day", Tools.GetGiorno(d.getDay()) + " "
									+ sdf.format(d));
							map.put("team", x.getAttributeValue(1));
							map.put("cf",
									x.getAttributeValue(2).equals("C") ? R.drawable.casa
											: R.drawable.plane);
							map.put("res",
									(x.getAttributeCount() == 5) ? x
											.getAttributeValue(3) : "");
							map.put("stadio", x.getAttributeValue(x.getAttributeCount() - 1));

						}

					} else if (eventType == XmlPullParser.TEXT && map != null) {
						// map is non-null only between a giornata start tag and its first text, so
						// whitespace elsewhere is skipped and each row is added once.
						map.put("giornata", x.getText());
						calAL.add(map);
						map = null;
					}
					x.next();
				}
				is.close();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			} finally {
				try {
					if (is != null)
						is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Builds each fixture row by hand from the maps. data must be an ArrayList of HashMap, as the
	 * constructor's cast requires, and each map must hold every key that getView reads.
	 */
	private class SACalendario extends SimpleAdapter {
		Activity act;
		ArrayList<HashMap<String, Object>> alCla;

		public SACalendario(Activity context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			act = context;
			alCla = (ArrayList<HashMap<String, Object>>) data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			View rowView = act.getLayoutInflater().inflate(
					R.layout.calendario, null, true);

			((TextView) rowView.findViewById(R.id.tvNext)).setText(alCla.get(
					position).get("giornata").toString());
			((TextView) rowView.findViewById(R.id.textView2)).setText(alCla
					.get(position).get("day").toString());
			((TextView) rowView.findViewById(R.id.titolo)).setText(alCla.get(
					position).get("team").toString());
			((TextView) rowView.findViewById(R.id.textView5)).setText(alCla
					.get(position).get("stadio").toString());
			((TextView) rowView.findViewById(R.id.textView4)).setText(alCla
					.get(position).get("res").toString());
			((ImageView) rowView.findViewById(R.id.imageView1))
					.setImageResource((Integer) alCla.get(position).get("cf"));

			// Rows with an empty stadium hide that line.
			if (alCla.get(position).get("stadio").toString().equals(""))
				rowView.findViewById(R.id.textView5).setVisibility(View.GONE);

			return rowView;
		}

	}

	private class TaskClassifica extends AsyncTask<Long, Integer, Integer> {
		ArrayList<HashMap<String, String>> claAL;
		List<Squadra> squadre;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pb1.setIndeterminate(true);
			findViewById(R.id.llProgress).setVisibility(View.VISIBLE);
			findViewById(R.id.ibCancel).setVisibility(View.GONE);
			findViewById(R.id.tvProgress).setVisibility(View.GONE);
		}

		@Override
		protected Integer doInBackground(Long... params) {
			FillClassifica();
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			findViewById(R.id.llProgress).setVisibility(View.GONE);
			claCA = new ClassificaAdapter(MainActivity.this, squadre);
			
			// The sort runs after the adapter is created, on the same list object passed to it.
			Collections.sort(squadre);
			lv.setAdapter(claCA);
		}

		/**
		 * Same download-then-parse pattern as FillCalendario, for classifica.xml.
		 */
		void FillClassifica() {
			File cla = new File(getExternalFilesDir(null), "classifica.xml");

			if (isOnline())
				Tools.DownloadFile("http://app-host.example/cesenapocket/", cla);

			if (Tools.SDAvailable() == 2 && !cla.exists() && onLine)
				Tools.DownloadFile("http://app-host.example/cesenapocket/", cla);

			if (Tools.SDAvailable() > 0)
				ParseClassifica();
		}

		private static final int NODE_NOTHING = 0;
		private static final int NODE_TEAM = 1;

		void ParseClassifica() {
			XmlPullParser x = Xml.newPullParser();
			File cla = new File(getExternalFilesDir(null), "classifica.xml");

			int node = NODE_NOTHING;
			int curTag = 0;
			boolean end = false;
			Squadra s = null;
			squadre = new ArrayList<Squadra>();
			InputStream is = null;

			try {
				is = new FileInputStream(cla);

				x.setInput(is, null);

				int eventType = x.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT && !end) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						if (x.getName().equalsIgnoreCase("team")) {
							s = new Squadra();
							// The first attribute is the points total and the second the
							// recent-results string.
							s.punti = Integer.parseInt(x.getAttributeValue(0));
							s.ultimeGare = x.getAttributeValue(1);

							// Only the last five characters of ultimeGare count: a space reads as
							// 0, and each digit is added to puntiUG. For "3103101", length 7 gives
							// diff 2, the digits read are "03101" and puntiUG is 5. For "31 ",
							// diff is 0 and the sum is 3+1+0 = 4. Any other character makes
							// parseInt throw NumberFormatException, which none of this method's
							// catches handle.
							int diff = 0;
							if (s.ultimeGare.length() > 5)
								diff = s.ultimeGare.length() - 5;

							if (s.ultimeGare.length() > 0 + diff)
								s.puntiUG = Integer.parseInt(s.ultimeGare
										.replaceAll(" ", "0").substring(0 + diff,
												1 + diff));

							if (s.ultimeGare.length() > 1 + diff)
								s.puntiUG += Integer.parseInt(s.ultimeGare
										.replaceAll(" ", "0").substring(1 + diff,
												2 + diff));

							if (s.ultimeGare.length() > 2 + diff)
								s.puntiUG += Integer.parseInt(s.ultimeGare
										.replaceAll(" ", "0").substring(2 + diff,
												3 + diff));

							if (s.ultimeGare.length() > 3 + diff)
								s.puntiUG += Integer.parseInt(s.ultimeGare
										.replaceAll(" ", "0").substring(3 + diff,
												4 + diff));

							if (s.ultimeGare.length() > 4 + diff)
								s.puntiUG += Integer.parseInt(s.ultimeGare
										.replaceAll(" ", "0").substring(4 + diff,
												5 + diff));

							node = NODE_TEAM;
						}
						break;

					case XmlPullParser.TEXT:
						if (node == NODE_TEAM) {
							// The text right after a team tag is the team name; node goes back to
							// NODE_NOTHING so later text is ignored.
							s.nome = x.getText();
							squadre.add(s);
							node = NODE_NOTHING;

							// The position is 1-based and counts teams in file order, before the
							// sort: the third team read gives 3.
							if (x.getText().compareToIgnoreCase("cesena") == 0)
								cesenaPos = curTag + 1;
							curTag++;
						}
						break;
					}

					if (!end)
						eventType = x.next();
				}

				is.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (is != null)
						is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

	}

	private class TaskRosa extends AsyncTask<Long, Integer, Integer> {
		ArrayList<HashMap<String, Object>> rosaAL = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pb1.setIndeterminate(true);
			findViewById(R.id.llProgress).setVisibility(View.VISIBLE);

			findViewById(R.id.llNextMatch).setVisibility(View.GONE);
		}

		@Override
		protected Integer doInBackground(Long... params) {
			FillRosa();
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			findViewById(R.id.llProgress).setVisibility(View.GONE);
			// The from keys and layout are handed to SimpleAdapter, but SARosa.getView inflates
			// R.layout.rosa and picks its own keys.
			rosaSA = new SARosa(MainActivity.this, rosaAL,
					R.layout.calendario, new String[] { "nome", "numero",
							"carriera" }, new int[] { R.id.titolo,
							R.id.textView2, R.id.tvNext });
			lv.setAdapter(rosaSA);
		}

		/**
		 * Same download-then-parse pattern as the other panes, for rosa.xml.
		 */
		void FillRosa() {
			File f = new File(getExternalFilesDir(null), "rosa.xml");

			if (isOnline())
				Tools.DownloadFile("http://app-host.example/cesenapocket/", f);

			if (Tools.SDAvailable() == 2 && !f.exists() && onLine)
				Tools.DownloadFile("http://app-host.example/cesenapocket/", f);

			if (Tools.SDAvailable() > 0)
				ParseRosa();
		}

		private void ParseRosa() {
			XmlPullParser x;
			x = Xml.newPullParser();

			File f = new File(getExternalFilesDir(null), "rosa.xml");
			InputStream is = null;

			try {
				is = new FileInputStream(f);
				x.setInput(is, null);
			} catch (FileNotFoundException e2) {
				e2.printStackTrace();
			} catch (XmlPullParserException e1) {
				e1.printStackTrace();
			}

			int eventType = -1;
			HashMap<String, Object> map = null;
			rosaAL = new ArrayList<HashMap<String, Object>>();

			// Records which child of giocatore is open: 1 numero, 2 nome, 3 ruolo, 4 carriera, 5
			// nazione.
			int item = 0;

			try {
				while (x.getEventType() != XmlPullParser.END_DOCUMENT) {
					eventType = x.getEventType();

					switch (eventType) {
					case XmlPullParser.START_TAG:

						if (x.getName().equalsIgnoreCase("giocatore")) {
							map = new HashMap<String, Object>();
						} else if (x.getName().equalsIgnoreCase("numero"))
							item = 1;
						else if (x.getName().equalsIgnoreCase("nome"))
							item = 2;
						else if (x.getName().equalsIgnoreCase("ruolo"))
							item = 3;
						else if (x.getName().equalsIgnoreCase("carriera"))
							item = 4;
						else if (x.getName().equalsIgnoreCase("nazione"))
							item = 5;

						break;

					case XmlPullParser.END_TAG:
						// A player's map is added at its closing tag, so each giocatore gives one
						// row.
						if (x.getName().equalsIgnoreCase("giocatore")) {
							rosaAL.add(map);
							map = null;
						}
						// Every end tag resets item, so whitespace text between elements is never
						// stored over a field.
						if (item > 0)
							item = 0;
						break;

					case XmlPullParser.TEXT:
						if (map != null) {
							if (item == 1)
								map.put("numero", x.getText());
							else if (item == 2)
								map.put("nome", x.getText());
							else if (item == 3)
								map.put("ruolo", x.getText());
							else if (item == 4)
								map.put("carriera", x.getText());
							else if (item == 5)
								map.put("nazione", x.getText());
						}
						break;
					}

					x.next();
				}

				is.close();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (is != null)
						is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

	}

	/**
	 * Each map must hold numero, nome, ruolo and nazione, because getView calls toString on each
	 * of them.
	 */
	private class SARosa extends SimpleAdapter {
		Activity act;
		ArrayList<HashMap<String, Object>> alRosa;

		public SARosa(Activity context, List<? extends Map<String, ?>> data,
				int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
			act = context;
			alRosa = (ArrayList<HashMap<String, Object>>) data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = act.getLayoutInflater().inflate(
					R.layout.rosa, null, true);

			((TextView) rowView.findViewById(R.id.titolo)).setText(alRosa.get(
					position).get("numero").toString());
			((TextView) rowView.findViewById(R.id.textView2)).setText(alRosa.get(
					position).get("nome").toString());
			((TextView) rowView.findViewById(R.id.tvNext)).setText(alRosa.get(position)
					.get("ruolo").toString());

			// Nationality is shown only when it is not italia, compared without case, so "Italia"
			// also hides it.
			if (alRosa.get(position).get("nazione")
					.toString().compareToIgnoreCase("italia") == 0)
				rowView.findViewById(R.id.textView4).setVisibility(View.GONE);
			else {
				((TextView) rowView.findViewById(R.id.textView4)).setText(alRosa.get(position)
						.get("nazione").toString());
				rowView.findViewById(R.id.textView4).setVisibility(View.VISIBLE);
			}

			return rowView;
		}

	}
}
