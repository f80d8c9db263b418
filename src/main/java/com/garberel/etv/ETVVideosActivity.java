/*
 * Shows the app's video list under a category spinner, fed by videos that the application object
 * loads and reports back through videosLoaded. Each change of state (loading, loaded, failed or a
 * new category) rebuilds videoCells in initVideoCells, and the anonymous adapter renders each cell
 * by its type. Two flags, loadingVideos and videosLoadedOk, decide which rows appear and gate the
 * spinner listener. Tapping a video row opens ETVVideoActivity with that video's URL, and tapping
 * the reload row starts a new load.
 */
package com.garberel.etv;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garberel.etv.ETVVideoCell.VideoCellType;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ETVVideosActivity extends ETVActivity {
	/**
	 * Rows the adapter shows; initVideoCells clears and refills this same list instance, so the
	 * adapter always reads the current rows.
	 */
	private ArrayList<ETVVideoCell> videoCells;
	private ETVApplication theApp;
	/**
	 * Outcome of the last videosLoaded call; when true, videos holds the application's list or a
	 * filtered subset of it.
	 */
	private boolean videosLoadedOk;
	/**
	 * True while a load is pending; initVideoCells then shows only the loading row, and the
	 * spinner ignores selections.
	 */
	private boolean loadingVideos;
	/**
	 * Videos currently listed: either the application's own list or a new list of the videos
	 * matching the chosen tag.
	 */
	ArrayList<ETVVideo> videos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        theApp = (ETVApplication)getApplication();
        // Registers this activity as a listener for the application's load updates, such as
        // videosLoaded.
        theApp.addVideosUpdatesListener(this);
        setContentView(R.layout.videos_layout);
        videoCells = new ArrayList<ETVVideoCell>();
		// The adapter must get the activity before the list asks it for anything, since every
		// adapter method reads activity.getVideoCells().
		videosAdapter.setActivity(this);
		ListView listView = (ListView)findViewById(R.id.videos_table);
        listView.setAdapter(videosAdapter);
        listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				videosAdapter.setSelected(position, view);
			}
        });
        // If categories are already cached, they show immediately. Otherwise a loading row appears
        // and a load starts, as a tap on the reload row does, since videosLoaded clears the flag.
        loadingVideos = theApp.getVideoCategories() == null;
        // With no cached categories this passes false, so the spinner gets its one-entry fallback
        // adapter before the loading row replaces the error row.
        videosLoaded(!loadingVideos);
        if (theApp.getVideoCategories() == null) {
			loadingVideos = true;
			initVideoCells();
			theApp.loadVideos();
        }
    }

	@Override
	public void onStart() {
		super.onStart();
		Spinner spinner = (Spinner)findViewById(R.id.video_selector);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// Selections are ignored until a load has finished successfully, because only then
				// are getVideoTags and getVideos read.
				if (!videosLoadedOk || loadingVideos)
					return;
				// Position 0 is the empty spinner_empty_row entry, so position n maps to tag n-1;
				// for example, position 3 reads tag 2.
				if (position == 0)
					return;
				String selectedTag = theApp.getVideoTags().get(position-1);
				ArrayList<ETVVideo> allVideos = theApp.getVideos();
				// An empty tag means no filter, and the application's list object itself is shown.
				if (selectedTag.equals("")) {
					videos = allVideos;
				}
				else {
					videos = new ArrayList<ETVVideo>();
					for (int i = 0; i < allVideos.size(); i++) {
						ETVVideo video = allVideos.get(i);
						// A video is kept when its keywords contain the tag, and kept videos stay
						// in the order of allVideos.
						if (video.keywords.contains(selectedTag))
							videos.add(video);
					}
				}
				initVideoCells();
			}
			@Override	
			public void onNothingSelected(AdapterView<?> parentView) {
				if (!videosLoadedOk || loadingVideos)
					return;
				// With nothing selected, the full unfiltered list is shown again.
				videos = theApp.getVideos();
				initVideoCells();
			}
		});
        // Requests a load each time the activity starts while no categories are cached.
        if (theApp.getVideoCategories() == null)
        	theApp.loadVideos();
	}
	
	/**
	 * Adapter over the activity's videoCells; it stores no items of its own, so getItem and
	 * getItemId return null and 0, and taps go through setSelected.
	 */
	private SelectableBaseAdapter videosAdapter = new SelectableBaseAdapter() {
		private ETVVideosActivity activity;
		
		@Override
		public void setActivity(ETVActivity activity) {
			this.activity = (ETVVideosActivity) activity;
		}

		@Override
		public int getCount() {
			return activity.getVideoCells().size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh view is inflated on every call and convertView is ignored; the layout is
			// chosen by the cell type.
			View view = null;
			ETVVideoCell videoCell = activity.getVideoCells().get(position);
			switch (videoCell.type) {
			case VIDEO:
	        	view = LayoutInflater.from(parent.getContext()).inflate(R.layout.videocell, parent, false);
	            TextView tvDescription = (TextView)view.findViewById(R.id.video_description);
	            tvDescription.setText(videoCell.text);
	            TextView tvDate = (TextView)view.findViewById(R.id.video_date);
	            tvDate.setText(videoCell.date);
	            TextView tvPresenter = (TextView)view.findViewById(R.id.video_presenter);
	            tvPresenter.setText(videoCell.presenter);
	            ImageView ivThumbnail = (ImageView)view.findViewById(R.id.video_thumbnail);
	            UrlImageViewHelper.setUrlDrawable(ivThumbnail, videoCell.thumbnail);
	
	            Display display = getWindowManager().getDefaultDisplay();
	
	            DisplayMetrics dm = new DisplayMetrics();
	            display.getMetrics(dm);
	            float scale = getResources().getDisplayMetrics().density;
	            int width = dm.widthPixels;
            
	            View vLine = view.findViewById(R.id.video_separator);
	            // The separator spans the screen width minus 152 dp converted to pixels; for
	            // example, 1080 px at density 3 gives 1080 - 456 = 624 px.
	            width = (int) (width - 152*scale);
	            vLine.getLayoutParams().width = width;
				break;
			case LOADING:
	        	view = LayoutInflater.from(parent.getContext()).inflate(R.layout.searchloading, parent, false);
	            TextView tv = (TextView)view.findViewById(R.id.search_text);
				tv.setText(videoCell.text);
				break;
			case INFO:
	        	view = LayoutInflater.from(parent.getContext()).inflate(R.layout.searchsimple, parent, false);
	            tv = (TextView)view.findViewById(R.id.search_text);
				tv.setText(videoCell.text);
				break;
			case RELOAD:
	        	view = LayoutInflater.from(parent.getContext()).inflate(R.layout.searchsimple, parent, false);
	            tv = (TextView)view.findViewById(R.id.search_text);
				// Same layout as INFO, but with a 16 sp text size, the default unit of
				// setTextSize.
				tv.setTextSize(16);
				tv.setText(videoCell.text);
				break;
			}
			return view;
		}

		@Override
		public void setSelected(int position, View view) {
			ETVVideoCell videoCell = activity.getVideoCells().get(position);
			if (videoCell.type == ETVVideoCell.VideoCellType.RELOAD) {
				// The flag is set and the rows redrawn before the load starts, so the loading row
				// shows until videosLoaded replaces it.
				loadingVideos = true;
				initVideoCells();
				theApp.loadVideos();
			}
			else if (videoCell.type == ETVVideoCell.VideoCellType.VIDEO) {
				Intent i = new Intent(activity, ETVVideoActivity.class);
				// Passes the URL under the extra key that ETVVideoActivity reads in onCreate.
				i.putExtra("com.garberel.etv.VIDEO_URL", videoCell.url);
				startActivity(i);
			}
		}
	};
	
	/**
	 * Rebuilds the rows from the two flags. A pending load yields only a LOADING row, a successful
	 * load gives one VIDEO row per video or an INFO row for an empty list, and a failed load gives
	 * one RELOAD row; the adapter is notified at the end so the list redraws.
	 */
	private void initVideoCells() {
		videoCells.clear();

		if (loadingVideos) {
			ETVVideoCell videoCell = new ETVVideoCell();
			videoCell.type = VideoCellType.LOADING;
			videoCell.text = "cargando...";
			videoCells.add(videoCell);
		}
		else if (videosLoadedOk) {
			// videos is non-null here because videosLoaded sets it whenever videosLoadedOk becomes
			// true.
			if (videos.size() == 0) {
				ETVVideoCell videoCell = new ETVVideoCell();
				videoCell.type = VideoCellType.INFO;
				videoCell.text = "Ningún vídeo en esta categoría";
				videoCells.add(videoCell);
			}
			else {
				for (int i = 0; i < videos.size(); i++) {
					ETVVideo video = videos.get(i);
					ETVVideoCell videoCell = new ETVVideoCell();
					videoCell.type = VideoCellType.VIDEO;
					videoCell.text = video.description;
					videoCell.presenter = video.presenter;
					// Day/month/year with 24-hour time, formatted in the device's default time
					// zone.
					SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
					videoCell.date = df.format(video.day);
					videoCell.thumbnail = video.thumbnailUrl;
					videoCell.url = video.videoUrl;
					videoCells.add(videoCell);
				}
			}
		}
		else {
			ETVVideoCell videoCell = new ETVVideoCell();
			videoCell.type = VideoCellType.RELOAD;
			videoCell.text = "Error cargando. Pulsa para reintentar";
			videoCells.add(videoCell);
		}
		videosAdapter.notifyDataSetChanged();
	}
	
	public ArrayList<ETVVideoCell> getVideoCells() {
		// Returns the live list, not a copy; the adapter depends on seeing later rebuilds.
		return videoCells;
	}

	@Override
	public void forecastLoaded(boolean success) {
	}

	@Override
	public void videosLoaded(boolean success) {
		videosLoadedOk = success;
		loadingVideos = false;
    	Spinner category = (Spinner)findViewById(R.id.video_selector);
		ArrayAdapter<String> adapter;
        if (success)
			adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, theApp.getVideoCategories());
        else {
        	String [] empty = new String [1];
        	empty[0] = "Todos los vídeos";
        	adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, empty);
        }
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	category.setPrompt(getResources().getString(R.string.choose_category));
    	// The wrapper is given spinner_empty_row for the row that stands for no category, which
    	// the selection listener skips at position 0.
    	category.setAdapter(new NothingSelectedSpinnerAdapter(adapter, R.layout.spinner_empty_row, this));
        // After a success, the list restarts from the full video list to match the freshly reset
        // spinner.
        if (videosLoadedOk)
    		videos = theApp.getVideos();
		initVideoCells();
	}

	@Override
	public void locationUpdated(boolean success) {
	}

	@Override
	public void otherLoaded(boolean success) {
	}
}
