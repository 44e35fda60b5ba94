/*
 * Lists downloadable chants and saves the one the user picks as a ringtone. In onCreate, a
 * background task reads an XML list from the server and turns the text of each RT element into a
 * map entry under "rt". On the UI thread, these maps fill a ListView through a SimpleAdapter. A
 * tap on an item starts DownloadFile, which copies the file into the public Ringtones directory,
 * drives a progress dialog, and then asks the media scanner to index the new file.
 */
package jalrelia.cesenapocket;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CoriActivity extends Activity {
	
	/**
	 * nodo says whether the next TEXT event belongs to an RT element (NODE_RINGTONE) or not
	 * (NODE_NONE).
	 */
	private static final int NODE_NONE     = 0;
	private static final int NODE_RINGTONE = 1;
	ListView lv;
	OnItemClickListener listener;
	ProgressDialog mProgressDialog;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cori);

        // Android allows no network access on the UI thread, so the list is read in the
        // background and shown in onPostExecute.
        new AsyncTask<Void, Void, Exception>() {
        // Filled on the background thread and read only in onPostExecute, which runs after
        // doInBackground has returned.
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String,String>>();

        protected Exception doInBackground(Void... args) {
        XmlPullParser x = Xml.newPullParser();
        HashMap<String,String> map = null;
        InputStream is = null;
        try {
        	URL feedUrl = new URL("http://cori.example/cesenapocket/lista.php");
            is = feedUrl.openConnection().getInputStream();
            // With a null encoding, the parser works out the encoding from the stream itself.
            x.setInput(is, null);
            int eventType = x.getEventType();
            boolean done = false;
            int nodo=NODE_NONE;
            while (eventType != XmlPullParser.END_DOCUMENT && !done) {
                switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                	// The tag is matched ignoring case, and each RT gets its own new map, so
                	// entries never share a map.
                	if (x.getName().equalsIgnoreCase("RT")) {
                		nodo=NODE_RINGTONE;
                		map = new HashMap<String,String>();
                    }         
                    break;
                case XmlPullParser.END_TAG:
                    // Text after an end tag, such as the whitespace between elements, is not a
                    // ringtone.
                    nodo=NODE_NONE;
                    break;
                case XmlPullParser.TEXT:
                    // The text of an RT is stored as "rt" in its map, and the map is appended to
                    // the list.
                    if (nodo == NODE_RINGTONE) {
                        map.put("rt", x.getText());
                        mylist.add(map);
                    }
                    break;
                }
                eventType = x.next();
            }    	
           is.close();
        }
        catch (MalformedURLException e1) { e1.printStackTrace(); return e1; }
        catch (IOException e1) { e1.printStackTrace(); return e1;
        }
        catch (XmlPullParserException e1) { e1.printStackTrace(); return e1;
        }
        finally {
            try { if (is != null) is.close(); } catch (IOException e) { }
        }
        return null;
        }

        protected void onPostExecute(Exception e1) {
           // On failure, only a toast with the exception's message is shown, and the list stays
           // without an adapter.
           if (e1 != null) {
               Toast.makeText(CoriActivity.this, e1.getMessage(), 1000).show();
               return;
           }
           SimpleAdapter sa = new SimpleAdapter(CoriActivity.this,mylist , R.layout.cori_row, 
           		new String[]{"rt"},new int[]{R.id.titolo});
           lv = (ListView) findViewById(R.id.listView1);
           lv.setAdapter(sa);
           // listener is already assigned here: onPostExecute arrives through the main thread's
           // message queue, so it cannot run before onCreate has returned.
           lv.setOnItemClickListener(listener);
        }
        }.execute();

        // Listener per lo scaricamento del coro selezionato
        listener = new OnItemClickListener() {

    		public void onItemClick(AdapterView a , View v, int position, long id) {
    			mProgressDialog = new ProgressDialog(CoriActivity.this);
    			mProgressDialog.setMessage("http://cori.example/cesenapocket/ringtones/" + 
						((HashMap)a.getAdapter().getItem(position)).get("rt").toString());
    			mProgressDialog.setIndeterminate(false);
    			mProgressDialog.setMax(100);
    			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    			DownloadFile downloadFile = new DownloadFile();
    			// The three arguments are the host, the directory path and the file name;
    			// doInBackground joins the last two into the URI path.
    			downloadFile.execute("cori.example", "/cesenapocket/ringtones/",
    					((HashMap)a.getAdapter().getItem(position)).get("rt").toString());
    			mProgressDialog.show();
    		}
        };
    }

    //DIALOGO SINO
    private void sino() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to exit?")
		       .setCancelable(false)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					CoriActivity.this.finish();
				}
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		builder.create();
	}
    
    private class DownloadFile extends AsyncTask<String, Integer, Integer> {
    	
    	@Override
    	protected Integer doInBackground(String... address) {
    		try{
                // The multi-argument URI constructor quotes characters that are illegal in a path
                // (for example, a space becomes %20), and toASCIIString also encodes non-ASCII
                // characters.
                URI uri = new URI("http", address[0], address[1] + address[2], "", null);
                URL url = new URL(uri.toASCIIString());
    			URLConnection conexion = url.openConnection();
    			conexion.connect();
    			int lenghtOfFile = conexion.getContentLength();
    			InputStream input = new BufferedInputStream(url.openStream());
    			// mkdir creates only the last directory level, if it is missing.
    			File ringtonesDir=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),"");
                if(!ringtonesDir.exists()) {
                 ringtonesDir.mkdir();
                }
                final File ringtone= new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES)+
                       	 "/"+address[2]);
                // Comparing canonical paths rejects any name that resolves outside the Ringtones
                // directory. For example, "../x.mp3" fails the prefix test and ends in an
                // IOException before any output file is opened. The input stream is already open
                // at this point, so it is closed first.
                if (!ringtone.getCanonicalPath().startsWith(ringtonesDir.getCanonicalPath() + File.separator)) {
                    input.close();
                    throw new IOException("Nome file non valido: " + address[2]);
                }
    			OutputStream output = new FileOutputStream(ringtone);
    			try {
    			// The file is copied in 1 KB chunks. Progress is total*100/lenghtOfFile, computed
    			// as a long before the cast. For example, 51200 bytes out of 102400 gives 50.
    			byte data[] = new byte[1024];
    			long total = 0;
    			int count;
    			while ((count = input.read(data)) != -1) {
    				total += count;
    				publishProgress((int)(total*100/lenghtOfFile));
    				output.write(data, 0, count);
    			}
    			output.flush();
    			} finally {
    			output.close();
    			input.close();
    			}
    			// The scan registers the new file with the media store, which is what lets it
    			// appear among the system ringtones; the callback only logs the resulting URI.
    			MediaScannerConnection.scanFile(CoriActivity.this,new String[] {ringtone.toString()},null,
    			new MediaScannerConnection.OnScanCompletedListener() {
					
					public void onScanCompleted(String path, Uri uri) {
						Log.i("ExternalStorage", "-> uri=" + uri);
					}
				});
    		}catch (final Exception e) {
                // il Toast va mostrato sul thread dell'interfaccia
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(CoriActivity.this.getBaseContext(),e.getMessage(), 3000).show();
                    }
                });
    		}
    		// onPostExecute receives this null in every case and only dismisses the dialog,
    		// whether the download succeeded or not.
    		return null;
    	}
    	
    	protected void onProgressUpdate(Integer... args){
    		// Runs on the UI thread with each percentage passed to publishProgress.
    		mProgressDialog.setProgress(args[0]);
    	}
    	
    	protected void onPostExecute(Integer result){
    		mProgressDialog.dismiss();
    	}
    }
    
}
