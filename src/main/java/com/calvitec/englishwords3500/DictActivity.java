/*
 * Shows the app's dictionaries or their categories as a two-tab list, and opens
 * BrowseWordsActivity with the tapped row's position. It also lets the user add words from a .txt
 * link to a custom dictionary. The add button opens a dialog, and addWordsByLink downloads the
 * file with AQuery into a temporary file. ReadFileAndAddWordsTask then parses the file off the UI
 * thread and appends unseen lines to an app-private file. onPostExecute reports the count, reloads
 * the custom dictionary through DBWorker and refreshes the dictionary list. The single
 * ProgressDialog stays on screen from download start until parsing ends or a failure path
 * dismisses it.
 */
package com.calvitec.englishwords3500;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.calvitec.englishwords3500.data.DBWorker;
import com.calvitec.englishwords3500.data.Dictionary;
import com.calvitec.englishwords3500.data.SettingsManager;
import com.calvitec.englishwords3500.data.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class DictActivity extends BaseActivity {

	public static final String EXTRA_CAT_ID = "extra_cat_id";
	public static final String EXTRA_DICT_ID = "extra_dict_id";

	private Button dict;
	private Button cat;
	private ListView list;
	/**
	 * Rebuilt by the dictionary tab and refreshed by updateCustomDictinary, so the list reflects
	 * the reloaded custom dictionary.
	 */
	private DictAdapter dictAdapter;
	private CatsAdapter catsAdapter;
	private ImageView addWords;
	/**
	 * One AQuery bound to this activity, used for every download so callbacks are delivered back
	 * to it.
	 */
	private AQuery aq;
	/**
	 * Shared across the download callback and the parsing task: shown as "Loading...", retitled
	 * "Installing..." and dismissed either on a failure path or in onPostExecute.
	 */
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_dict);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setupBg();

		aq = new AQuery(this);

		pd = new ProgressDialog(this);

		dict = (Button) findViewById(R.id.dict);
		cat = (Button) findViewById(R.id.category);
		list = (ListView) findViewById(R.id.list);
		addWords = (ImageView) findViewById(R.id.imgAdd);

		// The dictionary tab reinstalls its adapter only when the list is not already showing a
		// DictAdapter, so repeated taps keep the current list and scroll state.
		dict.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				addWords.setVisibility(View.VISIBLE);

				if (list.getAdapter() == null || !(list.getAdapter() instanceof DictAdapter)) {

					dict.setBackgroundResource(R.drawable.tab_bg_selected);
					cat.setBackgroundResource(R.drawable.tab_bg);

					dictAdapter = new DictAdapter(getApplicationContext());
					list.setAdapter(dictAdapter);
				}
			}
		});

		// The category tab always creates a fresh CatsAdapter, reloading all categories on every
		// tap, and hides the add button because importing applies to the dictionary view.
		cat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				addWords.setVisibility(View.GONE);
				cat.setBackgroundResource(R.drawable.tab_bg_selected);
				dict.setBackgroundResource(R.drawable.tab_bg);

				catsAdapter = new CatsAdapter(getApplicationContext());
				list.setAdapter(catsAdapter);
			}
		});

		// Simulates a tap so the activity opens on the dictionary tab with its adapter set and the
		// add button visible.
		dict.performClick();

		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {

				// The lists are fetched again here and the position is bounds-checked against them
				// before use.
				ArrayList<Dictionary> dicts = DBWorker.getInstance().getDicts();

				if (list.getAdapter() instanceof DictAdapter) {

					if (dicts.size() > position) {

						Dictionary dic = (Dictionary) dictAdapter.getItem(position);

						Intent i = new Intent();
						// The extra carries the row position rather than a database id, so
						// BrowseWordsActivity must index the same getDicts ordering.
						i.putExtra(EXTRA_DICT_ID, position);

						startActivity(getApplicationContext(), BrowseWordsActivity.class, i);
					}

				} else {
					ArrayList<Dictionary.Category> cats = DBWorker.getInstance().getAllCategories();
					if (cats.size() > position) {

						Dictionary.Category cat = cats.get(position);

						Intent i = new Intent();
						// As with dictionaries, the category is identified by its index in
						// getAllCategories, so both screens depend on that list keeping the same
						// order.
						i.putExtra(EXTRA_CAT_ID, position);

						startActivity(getApplicationContext(), BrowseWordsActivity.class, i);
					}
				}
			}
		});

		applyTypeface(dict);
		applyTypeface(cat);
		
		regTouchBtn(addWords, new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				selectCustomDictOperation();
			}
		});
	}
	
	/**
	 * Flips the add button between visible and gone based on its current state.
	 */
	private void showAddWordsButton() {
		boolean btnVisible = addWords.getVisibility() == View.VISIBLE;
		addWords.setVisibility(btnVisible ? View.GONE :  View.VISIBLE);
	}
	
	private void selectCustomDictOperation() {
		// The dialog is offered only with a connection; otherwise the user gets the no-Internet
		// message and nothing else happens.
		if(Tools.isOnline(this)) {
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_add_custom_words);
			
			// Prefills the link field with the last link that added words (saved in
			// onPostExecute), falling back to a built-in sample when none is stored.
			String link = SettingsManager.getString(this, SettingsManager.TAG_DEFAULT_CUSTOM_URL);
			if(link == null || link.length() == 0) {
				link = "http://www.dictionary-site.example/txt/example.txt";
			}
			EditText etLink = (EditText) dialog.findViewById(R.id.etLink);
			etLink.setText(link);
			
			Button btnAddWords = (Button) dialog.findViewById(R.id.btnAddWords);
			btnAddWords.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The field is read at tap time, so any edit the user made to the prefilled
					// link is used.
					EditText etLink = (EditText) dialog.findViewById(R.id.etLink);
					addWordsByLink(etLink.getText().toString());
					dialog.dismiss();
				}
			});
			
			Button btnClearCustDict = (Button) dialog.findViewById(R.id.btnClearCustDict);
			btnClearCustDict.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					confirmClearCustomDictionary();
					dialog.dismiss();
				}
			});
			
			Button btnCreateTxtFile = (Button) dialog.findViewById(R.id.btnCreateTxtFile);
			btnCreateTxtFile.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					confirmCreateTxtFile();
					dialog.dismiss();
				}
			});
			
			
			Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();
				}
			});
			
			dialog.show();
		} else {
			showNoInternet();
		}
	}
	
	protected void addWordsByLink(final String link) {
		// Only links ending in ".txt" start a download; anything else shows the wrong-link message
		// without touching the progress dialog.
		if(isItTxt(link)) {
			pd.setIndeterminate(true);
            pd.setCancelable(false);
            pd.setInverseBackgroundForced(false);
            pd.setCanceledOnTouchOutside(false);
            pd.setTitle("Loading...");
            pd.show();
			
			// The download lands in a fixed temporary file under an "EnglishWords" folder on
			// external storage; the parsing task deletes it when done.
			File fout = new File(Environment.getExternalStorageDirectory(), "EnglishWords");
			File tmpf = new File(fout, "tmpEngl.txt");
			aq.download(link, tmpf, new AjaxCallback<File>(){
				@Override
				public void callback(String url, File file, AjaxStatus status) {
					
					// Each branch that does not hand the file to the parsing task dismisses the
					// progress dialog itself, since nothing later would.
					if(status.getCode() == 200) {
						String contentType = status.getHeader("content-type");
						// only plain text responses are accepted as dictionaries
						if(contentType != null && contentType.indexOf("plain") > 0) {
							if(file == null) {
								showThisIsWrongLink();
								pd.dismiss();
							} else {
								pd.setTitle("Installing...");
								ReadFileAndAddWordsTask task = new ReadFileAndAddWordsTask(link);
				        		// Parsing runs off the UI thread; the dialog stays up and is
				        		// dismissed in onPostExecute.
				        		task.execute(file);
							}
						} else {
							showThisIsWrongLink();
							pd.dismiss();
						}
					} else {
						showDownloadError(status);
						pd.dismiss();
					}
					
					super.callback(url, file, status);
				}
			});
		} else {
			showThisIsWrongLink();
		}
	}

	protected void showDownloadError(AjaxStatus status) {
		// Builds text such as "Error: 404, Not Found" from the status; when the message is empty
		// only "Error: 404" is shown.
		int code = status.getCode();
		String message = status.getMessage();
		String errorMessage = "Error: " + code;
		if(message != null && message.length() > 0) {
			errorMessage += ", " + message;
		}
		
		final Dialog d = new Dialog(this);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.dialog_info);
		TextView tvMsg = (TextView) d.findViewById(R.id.tvMsg);
		tvMsg.setText(errorMessage);
		Button btnOK = (Button) d.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				d.dismiss();
			}
		});
		d.show();
	}
	
	/**
	 * Shows nothing for zero, leaving that case to showZeroWordsWasAdded; 1 gives "1 word is
	 * added" and 5 gives "5 words are added".
	 */
	private void showAddedLines(int addedLines) {
		if(addedLines != 0) {
			final Dialog d = new Dialog(this);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.setContentView(R.layout.dialog_info);
			TextView tvMsg = (TextView) d.findViewById(R.id.tvMsg);
			if(addedLines > 1) {
				tvMsg.setText(String.format("%d words are added", addedLines));
			} else {
				tvMsg.setText(String.format("%d word is added", addedLines));
			}
			Button btnOK = (Button) d.findViewById(R.id.btnOK);
			btnOK.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					d.dismiss();
				}
			});
			d.show();
		}
	}
	
	public void showZeroWordsWasAdded() {
		final Dialog d = new Dialog(this);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.dialog_info);
		TextView tvMsg = (TextView) d.findViewById(R.id.tvMsg);
		tvMsg.setText(String.format("%d words was added", 0));
		Button btnOK = (Button) d.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				d.dismiss();
			}
		});
		d.show();
	}
	
	/**
	 * Parsing state is reset before the custom dictionary is reloaded, then the adapter is told to
	 * redraw so counts reflect the new data.
	 */
	public void updateCustomDictinary() {
		DBWorker.getInstance().resetTranslateParsing();
		DBWorker.getInstance().refreshCustomDictionary();
		dictAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Appends to a file in app-private storage, so each import adds to earlier ones; any write
	 * failure is rethrown unchecked so the caller's catch sees it.
	 */
	private void writeToCustomDictionary(String result) {
		try {
	        String FILENAME = "custom_dictionary.txt";
	        FileOutputStream fos = openFileOutput(FILENAME, Context.MODE_APPEND);
	        fos.write(result.getBytes());
	        fos.close();
	    } catch(Exception ex) {
	        ex.printStackTrace();
	        throw new RuntimeException(ex);
	    }
	}
	
	/**
	 * Matches by exact, case-sensitive comparison of both category name and word against the
	 * custom dictionary as currently loaded in DBWorker. The same word under a different category
	 * does not count as existing.
	 */
	private boolean isCategoryExistsWith(String targetCategory, String targetWord) {
		
		Dictionary dict = DBWorker.getInstance().getCustomDictionary();
		ArrayList<Dictionary.Category> cats = dict.categories;
		for(Dictionary.Category cat : cats) {
			if(cat.name.compareTo(targetCategory)==0) {
				for(Dictionary.Word catword : cat.words) {
					if(catword.word.compareTo(targetWord)==0) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	private void showThisIsWrongLink() {
		final Dialog d = new Dialog(this);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.dialog_info);
		TextView tvMsg = (TextView) d.findViewById(R.id.tvMsg);
		tvMsg.setText("Wrong Internet link to the TXT file");
		Button btnOK = (Button) d.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				d.dismiss();
			}
		});
		d.show();
	}
	
	private boolean isItTxt(String link) {
		int idx = link.lastIndexOf('.');
		return (idx > 0 && (link.substring(idx+1).compareTo("txt") == 0));
	}
	
	protected void showNoInternet() {
		final Dialog d = new Dialog(this);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.dialog_info);
		((TextView)d.findViewById(R.id.tvMsg)).setText("There is no connection Internet");
		Button btnOK = (Button) d.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				d.dismiss();
			}
		});
		d.show();
	}
	
	protected void confirmClearCustomDictionary() {
		final Dialog d = new Dialog(this);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.dialog_confirm);
		((TextView)d.findViewById(R.id.tvMsg)).setText("Remove all words from \n 'Custom dictionary'?");
		Button btnOK = (Button) d.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Deleting the backing file and then reloading leaves the custom dictionary empty
				// in both storage and the list.
				deleteFile(getString(R.string.cutsom_dict_filename));
				updateCustomDictinary();
				d.dismiss();
			}
		});
		Button btnCancel = (Button) d.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				d.dismiss();
			}
		});
		d.show();
	}
	
	protected void confirmCreateTxtFile() {
		final Dialog d = new Dialog(this);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.dialog_confirm);
		((TextView)d.findViewById(R.id.tvMsg)).setText("To open the generator of \ndictionaries in the browser?");
		Button btnOK = (Button) d.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.dictionary-site.example/dictionary"));
				startActivity(i);
				d.dismiss();
			}
		});
		Button btnCancel = (Button) d.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				d.dismiss();
			}
		});
		d.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Reads a downloaded file line by line in the background and keeps only lines whose category
	 * and word pair is not already in the custom dictionary. It appends them in one write and
	 * returns how many were kept. The link is held so it can be saved as the default after a
	 * successful import.
	 */
	private class ReadFileAndAddWordsTask extends AsyncTask<File, String, Integer> {
		
		private String mLink;

        public ReadFileAndAddWordsTask(String link) {
			this.mLink = link;
		}

		protected Integer doInBackground(File... file) {

        	File txtFile = file[0];
        	int newWordsCount = 0;

        	// A missing file skips parsing and returns zero, which leads to the zero-words
        	// message.
        	if(txtFile.exists()) {
	        	FileInputStream fin = null;
	        	BufferedReader br = null;
        		try {
        			// New lines are collected in memory and written once after the loop, so a read
        			// failure midway writes nothing.
        			String resultLines = "";
	        		fin = new FileInputStream(txtFile);
		        	br = new BufferedReader(new InputStreamReader(fin));
		        	
		        	String line  = "";
		        	
		        	while((line = br.readLine()) != null) {
		        		
		        		// Lines need at least three semicolon-separated fields:
		        		// "Animals;cat;Katze" yields category "Animals" and word "cat", while
		        		// "Animals;cat" has only two fields and is skipped.
		        		String []sline = line.split(";");
		        		if(sline.length>2) {
		        			
		        			String targetCategory = Tools.parseUnicode(sline[0]);
		        			String targetWord = Tools.parseUnicode(sline[1]);
		        			// Each word is shown in the progress dialog as it is checked, whether
		        			// or not it turns out to be new.
		        			publishProgress(targetWord);
		        			// The lookup sees only the dictionary as loaded before this import, so
		        			// a line repeated within the same file is kept and counted each time.
		        			if(!isCategoryExistsWith(targetCategory, targetWord)) {
		        				// The whole line is stored after parseUnicode, keeping the same
		        				// format the custom dictionary file is read back from.
		        				resultLines += (Tools.parseUnicode(line) + "\n");
		        				newWordsCount++;
		        			}
		        		}
		        	}
		        	
		        	writeToCustomDictionary(resultLines);
        		} catch(Exception ex) {
        			ex.printStackTrace();
        			// Nothing was written, so no word counts as added.
        			newWordsCount = 0;
        		} finally {
        			try {
	        			if(br != null) br.close();
	        			if(fin != null) fin.close();
	        		} catch(Exception ex) { 
	        			ex.printStackTrace();
	        		}
        			// The temporary download is removed whether parsing succeeded or failed.
        			txtFile.delete();
        		}
        	}        	
			return newWordsCount;
        }

		@Override
		protected void onProgressUpdate(String... values) {
			// Runs on the UI thread, so the shared progress dialog can be updated here.
			pd.setMessage("Checking: " + values[0]);
			super.onProgressUpdate(values);
		}
        
	    protected void onPostExecute(Integer result) {
        	// The count dialog appears only for a positive count; the zero case is handled by the
        	// else branch below.
        	showAddedLines(result);
        	pd.dismiss();
        	
        	// Only an import that added words reloads the dictionary and saves the link as the
        	// next default, so a failed or empty link never replaces a working one.
        	if(result > 0){
    			updateCustomDictinary();
    			SettingsManager.setValue(getApplicationContext(), SettingsManager.TAG_DEFAULT_CUSTOM_URL, mLink);
        	} else {
        		showZeroWordsWasAdded();
        	}
        	
            super.onPostExecute(result);
        }
    }

	/**
	 * Lists every dictionary from DBWorker as loaded at construction; data changes show only after
	 * notifyDataSetChanged or a new adapter.
	 */
	public class DictAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private ArrayList<Dictionary> dicts;

		public DictAdapter(Context cnt) {

			inflater = LayoutInflater.from(cnt);
			dicts = DBWorker.getInstance().getDicts();
		}

		@Override
		public int getCount() {
			return dicts.size();
		}

		@Override
		public Object getItem(int position) {
			return dicts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call instead of reusing convertView, so each row gets
			// fresh typeface and colour settings.
			View v = inflater.inflate(R.layout.row_dictionary, null);

			Dictionary cdic = dicts.get(position);

			TextView dname = ((TextView) v.findViewById(R.id.text));
			TextView dwordcount = ((TextView) v.findViewById(R.id.word));

			applyTypeface(dname);
			applyTypeface(dwordcount);

			// The plural string is used only above one, so a count of 0 or 1 shows the singular
			// label, for example "1 word" and "0 word".
			dwordcount.setText("" + cdic.wordCount + " " + (cdic.wordCount > 1 ? getString(R.string.words) : getString(R.string.word)));
			SettingsManager.setFontColor(getApplicationContext(), dwordcount);
			dname.setText(cdic.name);
			SettingsManager.setFontColor(getApplicationContext(), dname);

			return v;
		}
	}

	/**
	 * Lists all categories across dictionaries in the order getAllCategories returns, which is
	 * also the order the item-click handler indexes.
	 */
	public class CatsAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private ArrayList<Dictionary.Category> cats;

		public CatsAdapter(Context cnt) {

			inflater = LayoutInflater.from(cnt);
			cats = DBWorker.getInstance().getAllCategories();
		}

		@Override
		public int getCount() {
			return cats.size();
		}

		@Override
		public Object getItem(int position) {
			return cats.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = inflater.inflate(R.layout.row_dictionary, null);

			Dictionary.Category cat = cats.get(position);

			ImageView img = (ImageView) v.findViewById(R.id.icon);
			TextView tcatname = ((TextView) v.findViewById(R.id.text));
			TextView twordcount = ((TextView) v.findViewById(R.id.word));

			applyTypeface(tcatname);
			applyTypeface(twordcount);

			// Category rows share the dictionary row layout but hide its icon while keeping its
			// space, so text lines up with the dictionary tab.
			img.setVisibility(View.INVISIBLE);
			tcatname.setText(cat.name);
			SettingsManager.setFontColor(getApplicationContext(), tcatname);
			// The count is the category's word list size, with the same rule that only counts
			// above one use the plural label.
			twordcount.setText("" + cat.words.size() + " " + (cat.words.size() > 1 ? getString(R.string.words) : getString(R.string.word)));
			SettingsManager.setFontColor(getApplicationContext(), twordcount);

			return v;
		}
	}
}
