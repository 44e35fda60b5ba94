/*
 * Turns each Incontro into a row showing both team names and the result. Both names turn white
 * when either team is "cesena" (any case) and gray otherwise. Every call inflates a fresh row.
 */
package jalrelia.cesenapocket;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class GiornataAdapter extends ArrayAdapter<Incontro>{

	Activity mActivity;
	Incontro[] incontri;
	/**
	 * These fields are overwritten by each getView call, so they only ever refer to the views of
	 * the row built last.
	 */
	TextView tvLocale = null;
	TextView tvOspite = null;
	TextView tvRisultato = null;
	
	public GiornataAdapter(Activity context, Incontro[] incontri) {
		super(context, R.layout.giornata, incontri);
		mActivity = context;
		this.incontri = incontri;
	}
	
	public View getView(int position, View target, ViewGroup parent) {
		
		LayoutInflater inflater = mActivity.getLayoutInflater();
		View row = inflater.inflate(R.layout.giornata, null, true);
		tvLocale = (TextView)row.findViewById(R.id.titolo);
		tvOspite = (TextView)row.findViewById(R.id.tvNext);
		tvRisultato = (TextView)row.findViewById(R.id.textView2);
		
		// The slot at position must be non-null, because its fields are read directly.
		tvLocale.setText(incontri[position].lSquadra);
		tvOspite.setText(incontri[position].oSquadra);
		tvRisultato.setText(incontri[position].risultato);
		
		if (incontri[position].lSquadra.equalsIgnoreCase("cesena") ||
				incontri[position].oSquadra.equalsIgnoreCase("cesena")){
			tvLocale.setTextColor(Color.WHITE);
			tvOspite.setTextColor(Color.WHITE);
		}
		else{
			tvLocale.setTextColor(Color.GRAY);
			tvOspite.setTextColor(Color.GRAY);
		}
			
		return row;
	}
}
