/*
 * Renders one standings row per Squadra: the name and points, drawn in white for "cesena" (any
 * case) and gray otherwise; up to five result icons taken from the end of ultimeGare; puntiUG in
 * brackets; and a bar whose width follows the team's share of the highest point total. Every call
 * to getView inflates a new row.
 */
package jalrelia.cesenapocket;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class ClassificaAdapter extends ArrayAdapter<Squadra> {
	
	Activity act;
	List<Squadra> squadre;
	ImageView iv = null;
	/**
	 * Computed once, from the list as it is when the constructor runs; getView divides every
	 * team's points by it.
	 */
	int maxPunti = 0;
	
	public ClassificaAdapter(Activity context, List<Squadra> lista) {
		super(context, R.layout.classifica,lista);
		act = context;
		squadre = lista; 
		for (Squadra s : lista)
			maxPunti = Math.max(maxPunti, s.punti);
	}
	
	@Override
	public View getView(int position, View target, ViewGroup parent) {
		
		LayoutInflater inflater = act.getLayoutInflater();
		View row = inflater.inflate(R.layout.classifica, null, true);
		TextView tv = (TextView)row.findViewById(R.id.titolo);
		tv.setText(squadre.get(position).nome);
		tv.setTextColor(squadre.get(position).nome.equalsIgnoreCase("cesena") ? Color.WHITE : Color.GRAY);
		tv = (TextView)row.findViewById(R.id.textView2);
		tv.setText(Integer.toString(squadre.get(position).punti));
		tv.setTextColor(squadre.get(position).nome.equalsIgnoreCase("cesena") ? Color.WHITE : Color.GRAY);
		
		for (int x = 0; x < 5; x++){
			switch(x){
			case 0:  iv = (ImageView)row.findViewById(R.id.imageView1); break;
			case 1:  iv = (ImageView)row.findViewById(R.id.imageView2); break;
			case 2:  iv = (ImageView)row.findViewById(R.id.imageView3); break;
			case 3:  iv = (ImageView)row.findViewById(R.id.imageView4); break;
			case 4:  iv = (ImageView)row.findViewById(R.id.imageView5); break;
			}

			// When ultimeGare is longer than five characters, diff skips its leading characters so
			// that only the last five are shown. For example, "0133010" has length 7, so diff is 2
			// and the icons show "33010".
			int diff = 0;
			if (squadre.get(position).ultimeGare.length()>5)
				diff = squadre.get(position).ultimeGare.length()-5;
			
			// A shorter string fills only the first slots. For "31", x = 0 and 1 get icons and
			// slots 2 to 4 are hidden. A character other than 0, 1 or 3 also hides its slot.
			if (squadre.get(position).ultimeGare.length()>x+diff){
				if (squadre.get(position).ultimeGare.substring(x+diff,x+diff+1).equals("0"))
					iv.setImageResource(R.drawable.pt_0);
				else if (squadre.get(position).ultimeGare.substring(x+diff,x+diff+1).equals("1"))
					iv.setImageResource(R.drawable.pt_1);
				else if (squadre.get(position).ultimeGare.substring(x+diff,x+diff+1).equals("3"))
					iv.setImageResource(R.drawable.pt_3);
				else
					iv.setVisibility(android.view.View.INVISIBLE);
			}
			else
				iv.setVisibility(android.view.View.INVISIBLE);
		}
		
		TextView tvNext = (TextView)row.findViewById(R.id.tvNext);
		tvNext.setText("("+Integer.toString(squadre.get(position).puntiUG)+")");
		
		LinearLayout.LayoutParams l1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.FILL_PARENT);
		// The two weights add up to 1, so llPunti takes the fraction punti/maxPunti of the row and
		// llSpace takes the rest. For 30 points against a maximum of 60, both get 0.5; the leader
		// gets 1 and 0.
		l1.weight = (float)squadre.get(position).punti / (float)maxPunti;
		
		LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.FILL_PARENT);
		l2.weight = 1 - (float)squadre.get(position).punti / (float)maxPunti;
		row.findViewById(R.id.llPunti).setLayoutParams(l1);
		row.findViewById(R.id.llSpace).setLayoutParams(l2);

		return row;
	}

}
