/*
 * Builds each list row for a news item: it inflates the rss layout, picks a fallback icon for the
 * item's source, and passes that icon as the default, along with the image URL from
 * Tools.SettaImageUrl, to the adapter's ImageLoader. The title is split on "|" and cleaned, a
 * source label is set, read items are greyed out, and the date is formatted against
 * MainActivity.oggi using MainActivity.formatter and sdf. The img, ll and tv fields are
 * overwritten on every getView call, so they only hold the views of the row built last.
 */
package jalrelia.cesenapocket;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fedorvlasov.lazylist.ImageLoader;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.pribezo.android.Message;

public class RssAdapter extends ArrayAdapter<Message> {

	ImageView img = null;
	Activity act;
	List<Message> notizie;
	public ImageLoader imageLoader;
	FrameLayout ll;
	TextView tv1, tv2, tv3;

	@SuppressWarnings("deprecation")
	public RssAdapter(Activity context, List<Message> notizie) {
		super(context, R.layout.rss, notizie);

		act = context;

		this.notizie = notizie;

		// One loader is created per adapter from the application context and is used for every
		// row.
		imageLoader = new ImageLoader(act.getApplicationContext());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = act.getLayoutInflater();

		View rowView = inflater.inflate(R.layout.rss, null, true);

		img = (ImageView) rowView.findViewById(R.id.imageView1);
		ll = (FrameLayout) rowView.findViewById(R.id.ll);

		// Stays 0 for a null source, for RUBICONJEEP and TIFOCESENA, and for CESENAPOCKET items
		// that have a non-empty enclosure.
		int defaultIcon = 0;

		if (notizie.get(position).getServer() != null) {
			switch (notizie.get(position).getServer()) {
			case STEFANOMANZI:
				defaultIcon = R.drawable.stefanomanzi;
				break;
			case CESENAPERSEMPRE:
				defaultIcon = R.drawable.cesenapersempre;
				break;
			case CESENACALCIO:
				defaultIcon = R.drawable.acc;
				break;
			case CESENA_IN_BOLGIA:
				defaultIcon = R.drawable.cib;
				break;
			case RUBICONJEEP:
				break;
			case BLACKANDWHITESKIN:
				defaultIcon = R.drawable.yinandyang;
				break;
			case TUTTOCESENA:
				defaultIcon = R.drawable.tc;
				break;
			case CESENALE:
				defaultIcon = R.drawable.cesenale;
				break;
			case PASSATORSPORTIVO:
				defaultIcon = R.drawable.ps;
				break;
			case TIFOCESENA:
				break;
			case CESENAPOCKET:
				if (notizie.get(position).getEnclosure().equals(""))
					defaultIcon = R.drawable.cp_lv;
				break;
			case TRAVINI:
				defaultIcon = R.drawable.gptravini;
				break;
			case CESENACESENA:
				defaultIcon = R.drawable.ccc;
				break;
			default:
				// Sources not listed in this switch have their image frame and icon hidden.
				ll.setVisibility(View.GONE);
				img.setVisibility(View.GONE);
				break;
			}

		}

		// Stampo sempre l'immagine del server
		String urlImage = Tools.SettaImageUrl(notizie.get(position).getServer(), notizie.get(position).getEnclosure());

		imageLoader.DisplayImage(urlImage, img, defaultIcon);

		tv1 = (TextView) rowView.findViewById(R.id.titolo);
		tv3 = (TextView) rowView.findViewById(R.id.tvNext);

		String t = notizie.get(position).getTitle();

		// The pattern "[|]" matches a literal pipe, so "Club X|Gol" gives the label "Club X" and
		// the title "Gol"; a title without a pipe stays whole.
		String[] parts = t.split("[|]");
		if (parts.length > 1)
			t = parts[1];

		String appo = t;
		if (notizie.get(position).getServer() != null)

			switch (notizie.get(position).getServer()) {
			case STEFANOMANZI:
				tv3.setText(notizie.get(position).getServer().GetDescrizione());
				break;
			case CESENAPERSEMPRE:
				tv3.setText(notizie.get(position).getServer().GetDescrizione());
				break;
			case CESENACALCIO:
				tv3.setText(notizie.get(position).getServer().GetDescrizione());
				break;
			case CESENA_IN_BOLGIA:
				tv3.setText("CesenaInBolgia.org");
				break;
			case RUBICONJEEP:
				tv3.setText("Rubiconjeep");
				break;
			case BLACKANDWHITESKIN:
				tv3.setText("BlackWhiteSkin.com");
				break;
			case TUTTOCESENA:
				tv3.setText("TuttoCesena.it");
				break;
			case CESENALE:
				tv3.setText("CesenAle.com");
				break;
			case PASSATORSPORTIVO:
				tv3.setText("Passator Sportivo");
				break;
			case TIFOCESENA:
				tv3.setText("Tifo Cesena!");
				break;
			case CESENAPOCKET:
				// Only CESENAPOCKET uses the text before the pipe as its source label.
				if (parts.length > 1)
					tv3.setText(parts[0]);
				else
					tv3.setText("Cesena Pocket");
				break;
			case TRAVINI:
				tv3.setText("Luca Verdi");
				break;
			case CESENACESENA:
				tv3.setText("Coordinamento Clubs Cesena");
				break;
			default:
				break;
			}

		// Leading dots, dashes and spaces are removed one at a time, so "- .Gol" becomes "Gol";
		// the length check ends the loop when a title is made only of these symbols.
		while (appo.length() > 0 && (appo.substring(0, 1).equals(".") || appo.substring(0, 1).equals("-") || appo.substring(0, 1).equals(" "))) {
			appo = appo.substring(1);
		}

		tv1.setText(appo.trim());

		// Read items get grey text and an icon drawn at alpha 130 out of 255.
		if (notizie.get(position).getRead()) {
			tv1.setTextColor(getContext().getResources().getColor(R.color.ANDROID_GRAY));
			img.setAlpha(130);
		} else {
			tv1.setTextColor(Color.WHITE);
			img.setAlpha(255);
			ll.setVisibility(View.VISIBLE);
		}

		tv2 = (TextView) rowView.findViewById(R.id.textView2);
		try {
			Date da = MainActivity.formatter.parse(notizie.get(position).getDate());
			// A weekday name is prefixed unless the item is from the same day as oggi: the same
			// weekday and less than a day before it.
			tv2.setText((MainActivity.oggi.getDay() != da.getDay() || MainActivity.oggi.getTime() - da.getTime() >= 86400000L ? Tools.GetGiorno(da.getDay()) + " " : "") + MainActivity.sdf.format(da));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return rowView;
	}
}
