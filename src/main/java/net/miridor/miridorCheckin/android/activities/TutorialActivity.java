/*
 * Shows a five-page swipeable tutorial and then either opens MainActivity or simply finishes. The
 * base class runs three tasks in order. The onCreate task waits for the engine, makes sure the
 * layout exists, records stats, locks portrait and builds the log listener, then sets
 * onCreateAlreadyExecuted. The onResume task waits for that flag and the engine, adds the log
 * listener, and builds the pages and skip button. Its onPostExecute plays a rewind from the last
 * page back to the first, and only then sets onResumeAlreadyExecuted, which gates every touch
 * handler. Leaving goes through executeAsyncTaskChangeActivity, which opens MainActivity only when
 * mainActivityOpened was set.
 */
package net.miridor.miridorCheckin.android.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apsalar.sdk.Apsalar;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.miridor.miridorCheckin.R;
import net.miridor.miridorCheckin.ZonaGratis;
import net.miridor.miridorCheckin.bean.app.RunningMode;
import net.miridor.miridorCheckin.stats.Pages;
import net.miridor.miridorCheckin.util.LogZg;

public class TutorialActivity extends CommonActivity {
	
	/**
	 * Compared against MainActivity.class.toString() to decide back, skip and button-text
	 * behaviour; the empty default counts as "not opened from MainActivity".
	 */
	private String parentActivity = "";
	/**
	 * Set on the UI thread by the skip button and read and cleared in the background by the
	 * change-activity task, hence the atomic type.
	 */
	private AtomicBoolean mainActivityOpened = new AtomicBoolean(false);
	/**
	 * Stays null until the onResume task builds it, so back-press and skip handling check for null
	 * before reading the page.
	 */
	private HomeFeatureLayout homeFeatureLayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		layoutId = R.layout.tutorial;
	    super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (ZonaGratis.getInstance().isReady()){
			ZonaGratis.getWifiEngine().removeLogListener(logListener);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Requires the launching Intent to carry an extras bundle; if the key is absent,
		// parentActivity keeps its current value.
		if (getIntent().getExtras().containsKey("PARENT_ACTIVITY")) {
			parentActivity = getIntent().getExtras().getString("PARENT_ACTIVITY");
		}
	}

	@Override
	public String getMainUrl() {
		return "";
	}

	@Override
	public void onBackPressed() {
		if (this.homeFeatureLayout != null){
			// The stat label ends with the zero-based index of the page shown when back was
			// pressed.
			ZonaGratis.getStats().generalClickTrack("tutorial > back-pressed-during-page-" + this.homeFeatureLayout.getActualPage());
		}
		// When opened from MainActivity, back leaves through the change-activity task instead of
		// the default back handling; mainActivityOpened stays false there, so that task only
		// finishes this screen.
		if (parentActivity.equals(MainActivity.class.toString())){
        	debug("[TutorialActivity] onBackPressed - executeAsyncTaskChangeActivity()");
        	executeAsyncTaskChangeActivity();
        }else{
        	debug("[TutorialActivity] onBackPressed - super.onBackPressed()");
        	super.onBackPressed();
        }
	}
	
	@Override
	protected AsyncTask<Void, Void, Intent> asyncTaskChangeActivity() {
		// The background step only picks the target; the Activity calls run in onPostExecute on
		// the UI thread.
		return new AsyncTask<Void, Void, Intent>() {
			@Override
			protected Intent doInBackground(Void... params) {
				Intent intent = null;
				// If opening the Main activity was requested, build the Intent for it
				if (TutorialActivity.this.mainActivityOpened.get()){
					// Cleared as soon as it is read, so a later run of this task only finishes the
					// screen unless the flag is set again.
					TutorialActivity.this.mainActivityOpened.set(false);
					debug("[MainActivity] Will show the SettingsActivity...");
					intent = new Intent(TutorialActivity.this, MainActivity.class);
				}
				return intent;
			}
			@Override
			protected void onPostExecute(Intent intent) {
				if (intent != null) {
					debug("[TutorialActivity] Finishing TutorialActivity and Creating the new Activity");
					TutorialActivity.this.startActivityAndFlagIt(intent);
					TutorialActivity.this.finish();
				}else{
					debug("[TutorialActivity] Finishing TutorialActivity and Go to MainActivity");
					// A null Intent means no new screen was requested, so only this Activity is
					// finished.
					TutorialActivity.this.finishActivityAndFlagIt();
				}
			}
			@Override
			protected void onCancelled() {
				debug("[TutorialActivity] ONLY Finishing TutorialActivity...");
			}
		};
	}

	@Override
	protected AsyncTask<Void, Void, Void> createOnCreateAsyncTask() {
		return new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Wait for the ZG Engine to be ready
				while (!isCancelled() && !ZonaGratis.getInstance().isReady()){
					try {
						ZonaGratis.getSafeSleep().sleep(100, handler);
					} catch (InterruptedException e) {}
				}
				if (!isCancelled()){
					debug("[TutorialActivity] onCreateAsyncTask STARTED...!!!");
				}
				
				if (!isCancelled()){
					// Make sure the tutorial layout is loaded, then wait for it
					TutorialActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							TutorialActivity.this.layout = (RelativeLayout)findViewById(R.id.tutorial_container);
							if (TutorialActivity.this.layout == null){
								TutorialActivity.this.setContentView(R.layout.tutorial);
								TutorialActivity.this.layout = (RelativeLayout)findViewById(R.id.tutorial_container);
							}
						}
					});
					// Bounds the wait by subtracting whatever each sleep returns; if every call
					// returns 100, the loop gives up after 40 rounds even when layout is still
					// null.
					long timeout = 4000;
					try {
						while (TutorialActivity.this.layout == null && timeout > 0){
							timeout -= ZonaGratis.getSafeSleep().sleep(100, handler);
						}
					} catch (InterruptedException e) {}
				}
				
				if (!isCancelled()) {
					ZonaGratis.getInstance().setRunningMode(RunningMode.APP);
					ZonaGratis.getStats().trackStartApp();
					ZonaGratis.getStats().trackPage(Pages.TUTORIAL);
				}
				
				if (!isCancelled()){
					TutorialActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				// Add log listeners
				if (!isCancelled()){
					// Builds logListener here so it exists before the onResume task adds it to the
					// wifi engine.
					TutorialActivity.this.createLogListener();
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void v) {
				debug("[TutorialActivity] onCreateAsyncTask was EXECUTED...!!!");
				// Releases the first wait loop of the onResume task.
				TutorialActivity.this.onCreateAlreadyExecuted.set(true);
			}
			@Override
			protected void onCancelled() {
				debug("[TutorialActivity] onCreateAsyncTask was CANCELED...!!!");
			}
		};
	}
	
	@Override
	protected AsyncTask<Void, Void, Void> createOnResumeAsyncTask() {
		return new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Wait until the Activity is ready
				while (!isCancelled() && !TutorialActivity.this.onCreateAlreadyExecuted.get()){
					try {
						ZonaGratis.getSafeSleep().sleep(100, handler);
					} catch (InterruptedException e) {}
				}
				// Wait for the ZG Engine to be ready
				while (!isCancelled() && !ZonaGratis.getInstance().isReady()){
					try {
						ZonaGratis.getSafeSleep().sleep(100, handler);
					} catch (InterruptedException e) {}
				}
				if (!isCancelled()){
					debug("[TutorialActivity] onResumeAsyncTask STARTED...!!!");
					ZonaGratis.getWifiEngine().addLogListener(logListener);
				}
				if (!isCancelled()) { Apsalar.event("View Tutorial"); }
				// Post Processing
				if (!isCancelled()){
					// Prepare HomeFeatureLayout to use it
					homeFeatureLayout = new HomeFeatureLayout((HorizontalScrollView)findViewById(R.id.tutorial_horizontal_scroll_view));
					ArrayList<Integer> layoutList = new ArrayList<Integer>();
					layoutList.add(R.layout.tutorial_screen_01);
					layoutList.add(R.layout.tutorial_screen_02);
					layoutList.add(R.layout.tutorial_screen_03);
					layoutList.add(R.layout.tutorial_screen_04);
					layoutList.add(R.layout.tutorial_screen_05);
					// setPages also creates the page indicator and marks the last page as current,
					// ready for the rewind.
					homeFeatureLayout.setPages(layoutList);
					// Set the button to close
					SkipButton skipButton = new SkipButton();
					skipButton.setTouchListener();
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void v) {
				debug("[TutorialActivity] onResumeAsyncTask was EXECUTED...!!!");
				if (homeFeatureLayout != null){
					// Runs from onPostExecute, so the view work inside startRewindEffect before
					// its own task starts happens on the UI thread.
					startRewindEffect(homeFeatureLayout);
				}else{
					// The pages were not prepared, so leave the tutorial
					executeAsyncTaskChangeActivity();
				}
			}
			@Override
			protected void onCancelled() {
				debug("[TutorialActivity] onResumeAsyncTask was CANCELED...!!!");
			}
		};
	}
	
	/**
	 * Hides the pages, attaches them, then in the background jumps to the last page, waits 500 ms,
	 * shows them and steps back one page every 350 ms until page 0. With five pages that is four
	 * steps, about 1.4 s after the 500 ms pause. Only afterwards is onResumeAlreadyExecuted set,
	 * so user input stays blocked during the animation.
	 */
	private void startRewindEffect(final HomeFeatureLayout homeFeatureLayout){
		homeFeatureLayout.setVisibility(View.INVISIBLE);
		homeFeatureLayout.loadPages();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				debug("[TutorialActivity] BEFORE Rewind effect...");
				homeFeatureLayout.goToLastPage();
				try { ZonaGratis.getSafeSleep().sleep(500, handler);} catch (InterruptedException e) {}
				dismissWaitingDialog();
				homeFeatureLayout.setVisibility(View.VISIBLE);
				// goToPreviousPage updates actualPageId on this thread before posting the scroll,
				// so the loop ends after exactly pageCount - 1 steps.
				while (homeFeatureLayout.actualPageIsBiggerThan(0)){
					try { ZonaGratis.getSafeSleep().sleep(350, handler);} catch (InterruptedException e) {}
					homeFeatureLayout.goToPreviousPage();
				}
				debug("[TutorialActivity] AFTER Rewind effect...");
				return null;
			}
			@Override
			protected void onPostExecute(Void v) {
				debug("[TutorialActivity] onResumeAlreadyExecuted was FINALLY set to TRUE!");
				// Opens every touch handler in this class, which all check this flag.
				TutorialActivity.this.onResumeAlreadyExecuted.set(true);
			}
		}.execute();
	}
	
	/**
	 * Counts a touch as a click only if the release point is less than 30 px from the press point
	 * on both axes. For example, press (100, 200) and release (120, 215) is valid, but release
	 * (130, 200) is not, because 130 is not below 100 + 30. The release defaults of 31 make a
	 * release with no recorded touches invalid against the default press of (0, 0).
	 */
	private abstract class ClickableObject {
		private int CLICK_MIN_DISTANCE = 30;
		private float pressX = 0;
		private float pressY = 0;
		private float releaseX = CLICK_MIN_DISTANCE + 1;
		private float releaseY = CLICK_MIN_DISTANCE + 1;
		
		protected abstract void setTouchListener();
		
		protected void savePressCoords(float x, float y) {
			this.pressX = x;
			this.pressY = y;
		}
		
		protected void saveReleaseCoords(float x, float y) {
			this.releaseX = x;
			this.releaseY = y;
		}
		
		protected boolean wasValidClick() {
			return (releaseX > pressX - CLICK_MIN_DISTANCE) && (releaseX < pressX + CLICK_MIN_DISTANCE) && (releaseY > pressY - CLICK_MIN_DISTANCE) && (releaseY < pressY + CLICK_MIN_DISTANCE);
		}
		
	}
	
	private class SkipButton extends ClickableObject {
		
		@Override
		protected void setTouchListener() {
			// Returns false from every event, so the listener never consumes touches; it only
			// swaps the button image and checks for a click on release.
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.tutorial_skip_button_container);
			linearLayout.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN){
						ImageView btnClose = (ImageView)v.findViewById(R.id.tutorial_skip_button);
						btnClose.setBackgroundResource(R.drawable.tutorial_skip_button_pressed);
						SkipButton.this.savePressCoords(event.getRawX(), event.getRawY());
					}else if (event.getAction() == MotionEvent.ACTION_UP){
						ImageView btnClose = (ImageView)v.findViewById(R.id.tutorial_skip_button);
						btnClose.setBackgroundResource(R.drawable.tutorial_skip_button_released);
						SkipButton.this.saveReleaseCoords(event.getRawX(), event.getRawY());
						// Leaving needs both a finished rewind and a release close to the press
						// point, so a drag that starts on the button does not count.
						if (onResumeAlreadyExecuted.get() && wasValidClick()){
					    	debug("[TutorialActivity] Skip button clicked - executeAsyncTaskChangeActivity()");
					    	// Tell Stats we clicked on it
					    	int page = -1;
					    	if (TutorialActivity.this.homeFeatureLayout != null){
					    		page = TutorialActivity.this.homeFeatureLayout.getActualPage(); 
					    		ZonaGratis.getStats().generalClickTrack("tutorial > SkipButton-pressed-during-page-" + page);
					    	}
					    	// If the Activity was not opened from MainActivity, then we will create the MainActivity
							if (!parentActivity.equals(MainActivity.class.toString())){
								debug("[TutorialActivity] *** Creating MainActivity");
								TutorialActivity.this.mainActivityOpened.set(true);
							}
							Apsalar.event("View Tutorial Skip", "Page", page);
					    	executeAsyncTaskChangeActivity();
						}
					}
					return false;
				}
			});
		}
	}
	
	/**
	 * Lays the pages side by side in one horizontal row, each as wide as the screen, inside the
	 * scroll view. The current page lives in pageIndicator.actualPageId. setPages must run before
	 * loadPages, because loadPages attaches internalWrapper, fills the dots and creates the
	 * gesture detector that the touch listener uses.
	 */
	private class HomeFeatureLayout
	{
		/**
		 * A fling needs more than 5 px of horizontal travel and more than 300 px/s of horizontal
		 * speed to turn a page.
		 */
		private static final int SWIPE_MIN_DISTANCE = 5;
	    private static final int SWIPE_THRESHOLD_VELOCITY = 300;
	    
		private HorizontalScrollView horizontalScrollView = null;
		private LinearLayout internalWrapper = null;
		private GestureDetector gestureDetector = null;
		private PageIndicator pageIndicator = null;
				
		private HomeFeatureLayout(HorizontalScrollView horizontalScrollView)
		{
			this.horizontalScrollView = horizontalScrollView;
			this.horizontalScrollView.setHorizontalScrollBarEnabled(false);
			this.horizontalScrollView.setVerticalScrollBarEnabled(false);
		}
		
		/**
		 * Posts to the UI thread so the rewind task can call it from its background thread.
		 */
		public void setVisibility(final int visibility){
			TutorialActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					HomeFeatureLayout.this.horizontalScrollView.setVisibility(visibility);
					HomeFeatureLayout.this.pageIndicator.linearLayout.setVisibility(visibility);
				}
			});
		}
		
		public boolean actualPageIsBiggerThan(int pageId){
			return (pageIndicator.actualPageId > pageId);
		}
		
		public int getActualPage(){
			return pageIndicator.actualPageId; 
		}
		
		public void setPages(ArrayList<Integer> layoutList)
		{
			internalWrapper = new LinearLayout(horizontalScrollView.getContext());
			internalWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			internalWrapper.setOrientation(LinearLayout.HORIZONTAL);
			
			for(Integer pageId: layoutList) {
				// Each page is as wide as the display in pixels, so page n starts at scroll offset
				// n times that width.
				internalWrapper.addView(View.inflate(horizontalScrollView.getContext(), pageId, null), getResources().getDisplayMetrics().widthPixels, LinearLayout.LayoutParams.FILL_PARENT);
			}
			// Set the OnTouchListener
			horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// Consumes every touch until the rewind ends, so the user cannot scroll the
					// pages during the animation.
					if (!onResumeAlreadyExecuted.get()) return true;
					
					if (gestureDetector.onTouchEvent(event))
	                {
                        // If the user swiped.
	                    return true;
	                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
	                    int scrollX = horizontalScrollView.getScrollX();
	                    int featureWidth = horizontalScrollView.getMeasuredWidth();
	                    // Snaps to the nearest page by rounding. With a width of 480, scrollX 700
	                    // gives (700 + 240) / 480 = 1, while scrollX 730 gives 970 / 480 = 2.
	                    int newActualPageId = (scrollX + (featureWidth / 2)) / featureWidth;
	                    LogZg.debug(TutorialActivity.class, "[TutorialActivity][GESTURE] horizontalScrollView.setOnTouchListener() - goToPage()");
	                    goToPage(newActualPageId);
	                    return true;
	                }
	                return false;
				}
			});
			pageIndicator = new PageIndicator(layoutList.size());
			int lastPageId = layoutList.size() - 1;
			// The indicator starts at page 0; this moves the green dot to the last page, where the
			// rewind begins.
			pageIndicator.updatePageIndicator(lastPageId);
		}
		
		public void goToPage(final int pageId){
			// The index updates at once on the calling thread, while the dot images, scroll and
			// button text are posted to the UI thread.
			pageIndicator.updatePageIndicator(pageId);
			TutorialActivity.this.runOnUiThread(new Runnable() {
				public void run()
				{
	    			horizontalScrollView.smoothScrollTo(pageId * horizontalScrollView.getMeasuredWidth(), 0);
	    			updateSkipButtonText();
				}
			});
		}
		
		public void goToNextPage()
		{
			LogZg.debug(TutorialActivity.class, "[TutorialActivity][GESTURE] Next PAGE!");
			int oldPageId = pageIndicator.actualPageId;
			// Clamps at the last page, so a tap or fling there stays put.
			int newActualPageId = (oldPageId < pageIndicator.size() - 1) ? oldPageId + 1 : pageIndicator.size() - 1;
			goToPage(newActualPageId);
		}
		
		public void goToPreviousPage()
		{
			LogZg.debug(TutorialActivity.class, "[TutorialActivity][GESTURE] Previous PAGE!");
			int oldPageId = pageIndicator.actualPageId;
			// Clamps at page 0.
			int newActualPageId = (oldPageId > 0) ? oldPageId - 1 : 0;
			goToPage(newActualPageId);
		}
		
		public void goToLastPage()
		{
            LogZg.debug(TutorialActivity.class, "[TutorialActivity][GESTURE] Last PAGE!");
			int newActualPageId = pageIndicator.size() - 1; 
            goToPage(newActualPageId);
		}
		
		public void loadPages()
		{
			// Warning: The internalWrapper MUST be 'MATCH_PARENT' on size (width and height)
			horizontalScrollView.removeAllViews();
			// The earlier removeAllViews matters because a HorizontalScrollView accepts only one
			// direct child.
			horizontalScrollView.addView(internalWrapper);
			
			updateSkipButtonText();

			/////////////////////////////////
			//    Set the Page 1 texts
			/////////////////////////////////
			TextView txt01 = (TextView)findViewById(R.id.tutorial_screen_01_txt_01);
			// These lookups work only because the wrapper holding the inflated pages has just been
			// attached to the window's view tree.
			txt01.setText(getString(R.string.tutorialScreen01Txt01));
			TextView txt02 = (TextView)findViewById(R.id.tutorial_screen_01_txt_02);
			txt02.setText(getString(R.string.tutorialScreen01Txt02));
			TextView txt03 = (TextView)findViewById(R.id.tutorial_screen_01_txt_03);
			txt03.setText(getString(R.string.tutorialScreen01Txt03));
			TextView txt04 = (TextView)findViewById(R.id.tutorial_screen_01_txt_04);
			txt04.setText(getString(R.string.tutorialScreen01Txt04));
			
			/////////////////////////////////
			//    Set the Page 2 texts
			/////////////////////////////////
			txt01 = (TextView)findViewById(R.id.tutorial_screen_02_txt_01);
			txt01.setText(getString(R.string.tutorialScreen02Txt01));
			txt02 = (TextView)findViewById(R.id.tutorial_screen_02_txt_02);
			txt02.setText(getString(R.string.tutorialScreen02Txt02));
			txt03 = (TextView)findViewById(R.id.tutorial_screen_02_txt_03);
			txt03.setText(getString(R.string.tutorialScreen02Txt03));
			txt04 = (TextView)findViewById(R.id.tutorial_screen_02_txt_04);
			txt04.setText(getString(R.string.tutorialScreen02Txt04));
			TextView txt05 = (TextView)findViewById(R.id.tutorial_screen_02_txt_05);
			txt05.setText(getString(R.string.tutorialScreen02Txt05));
			TextView txt06 = (TextView)findViewById(R.id.tutorial_screen_02_txt_06);
			txt06.setText(getString(R.string.tutorialScreen02Txt06));
			
			/////////////////////////////////
			//    Set the Page 3 texts
			/////////////////////////////////
			txt01 = (TextView)findViewById(R.id.tutorial_screen_03_txt_01);
			txt01.setText(getString(R.string.tutorialScreen03Txt01));
			txt02 = (TextView)findViewById(R.id.tutorial_screen_03_txt_02);
			txt02.setText(getString(R.string.tutorialScreen03Txt02));
			txt03 = (TextView)findViewById(R.id.tutorial_screen_03_txt_03);
			txt03.setText(getString(R.string.tutorialScreen03Txt03));
			txt04 = (TextView)findViewById(R.id.tutorial_screen_03_txt_04);
			txt04.setText(getString(R.string.tutorialScreen03Txt04));
			txt05 = (TextView)findViewById(R.id.tutorial_screen_03_txt_05);
			txt05.setText(getString(R.string.tutorialScreen03Txt05));
			
			/////////////////////////////////
			//    Set the Page 4 texts
			/////////////////////////////////
			txt01 = (TextView)findViewById(R.id.tutorial_screen_04_txt_01);
			txt01.setText(getString(R.string.tutorialScreen04Txt01));
			txt02 = (TextView)findViewById(R.id.tutorial_screen_04_txt_02);
			txt02.setText(getString(R.string.tutorialScreen04Txt02));
			txt03 = (TextView)findViewById(R.id.tutorial_screen_04_txt_03);
			txt03.setText(getString(R.string.tutorialScreen04Txt03));
			txt04 = (TextView)findViewById(R.id.tutorial_screen_04_txt_04);
			txt04.setText(getString(R.string.tutorialScreen04Txt04));
			
			/////////////////////////////////
			//    Set the Page 5 texts
			/////////////////////////////////
			txt01 = (TextView)findViewById(R.id.tutorial_screen_05_txt_01);
			txt01.setText(getString(R.string.tutorialScreen05Txt01));
			txt02 = (TextView)findViewById(R.id.tutorial_screen_05_txt_02);
			txt02.setText(getString(R.string.tutorialScreen05Txt02));
			txt03 = (TextView)findViewById(R.id.tutorial_screen_05_txt_03);
			txt03.setText(getString(R.string.tutorialScreen05Txt03));
			LearnMoreHereHyperlink learnMoreHereHyperlink = new LearnMoreHereHyperlink();
			learnMoreHereHyperlink.setTouchListener();
			
			// The dots were created in setPages but are only added to the indicator layout here.
			pageIndicator.load();
			    
			// Created here, not in setPages, so the touch listener has a detector by the time
			// onResumeAlreadyExecuted lets events reach it.
			gestureDetector = new GestureDetector(new MyGestureDetector());
		}
		
		public void updateSkipButtonText(){
			// Set the SkipButton text
			if (parentActivity.equals(MainActivity.class.toString())){
				TextView txtSkipButton = ((TextView)findViewById(R.id.tutorial_skip_button_text));
				txtSkipButton.setText(getString(R.string.tutorialCloseButtonText));
			} else if (pageIndicator.actualPageId == pageIndicator.size() - 1){
				TextView txtSkipButton = ((TextView)findViewById(R.id.tutorial_skip_button_text));
				txtSkipButton.setText(getString(R.string.tutorialBeginButtonText));
			}else{
				TextView txtSkipButton = ((TextView)findViewById(R.id.tutorial_skip_button_text));
				txtSkipButton.setText(getString(R.string.tutorialSkipButtonText));
			}
		}
		
		private class MyGestureDetector extends GestureDetector.SimpleOnGestureListener
		{
		    @Override
		    public boolean onSingleTapUp(MotionEvent e) {
		    	// Before the rewind ends, a tap is not consumed and does not change the page.
		    	if (onResumeAlreadyExecuted.get()){
			    	LogZg.debug(TutorialActivity.class, "[TutorialActivity][GESTURE] onSingleTapUp() - goToNextPage()");
			    	goToNextPage();
			    	return true;
		    	}else{
		    		return false;
		    	}
		    }
			
			 /*
		     * Captures right-to-left or left-to-right swipes on the HorizontalScrollView
		     * and translates it to the proper swipe action.
		     * 
		     * @see
		     * android.view.GestureDetector.SimpleOnGestureListener#onFling(android.
		     * view.MotionEvent, android.view.MotionEvent, float, float)
		     */
		    @Override
		    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		    	if (onResumeAlreadyExecuted.get()){
			        try {
			        	// right-to-left
			            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && 
			                    Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					    	LogZg.debug(TutorialActivity.class, "[TutorialActivity][GESTURE] onFling() - goToNextPage()");
			            	goToNextPage();
			                return true;
			            // left-to-right	
			            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && 
			                    Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
							LogZg.debug(TutorialActivity.class, "[TutorialActivity][GESTURE] onFling() - goToPreviousPage()");
			            	goToPreviousPage();
			                return true;
			            }
						LogZg.debug(TutorialActivity.class, "[TutorialActivity][GESTURE] DO NOT KNOW WHAT TO DO!");
			        } catch (Exception e) {
				        LogZg.debug(TutorialActivity.class, "[TutorialActivity][GESTURE] There was an error processing the Fling event:" + e.getMessage());
			        }
		    	}
		        return false;
		    }
		}
		
		private class PageIndicator
		{
			public LinearLayout linearLayout = null;
			public ArrayList<ImageView> imgList = new ArrayList<ImageView>();
			/**
			 * Zero-based index of the current page; the rewind loop reads it from its background
			 * thread.
			 */
			public int actualPageId = 0;
			
			public PageIndicator(int numberOfPages){
				actualPageId = 0;
				linearLayout = (LinearLayout)findViewById(R.id.tutorial_page_indicator_layout);
				for(int i=0; i < numberOfPages; i++){
					ImageView img = new ImageView(linearLayout.getContext());
					// Each dot copies the layout params of the template ball view in the layout,
					// so all dots get its size and margins.
					img.setLayoutParams(findViewById(R.id.tutorial_page_indicator_ball).getLayoutParams());
					img.setImageResource(R.drawable.gray_ball);
					imgList.add(img);
				}
			}

			public void updatePageIndicator(int newActualPageId){
				// Keeps the previous index so the posted runnable grays the dot that was green
				// before this update.
				final int oldPageId = actualPageId;
				actualPageId = newActualPageId;
				TutorialActivity.this.runOnUiThread(new Runnable() {
        			public void run()
        			{
        				imgList.get(oldPageId).setImageResource(R.drawable.gray_ball);
        				imgList.get(actualPageId).setImageResource(R.drawable.green_ball);
        			}
				});			
			}
			
			public int size(){
				return imgList.size();
			}
			
			public void load(){
				for(ImageView img: imgList){
					linearLayout.addView(img);
				}
			}
		}
	}
	
	/**
	 * Underlines the last text line of page 5 and makes it act as a link: a press highlights it
	 * and, once the rewind has ended, records a stat and opens a web page in the browser.
	 */
	private class LearnMoreHereHyperlink {
		
		public void setTouchListener(){
			final TextView textView = (TextView)TutorialActivity.this.findViewById(R.id.tutorial_screen_05_txt_04);
			textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			textView.setText(getString(R.string.tutorialScreen05Txt04));
			textView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN){
						textView.setBackgroundColor(getResources().getColor(R.color.gray_selected));
	                	if (onResumeAlreadyExecuted.get()){
					    	debug("[TutorialActivity] LearnMoreHereHyperlink clicked - openInternetBrowser()");
					    	ZonaGratis.getStats().generalClickTrack("tutorial > LearnMoreHere-link-pressed");
					    	openInternetBrowser("http://www.wifi-helpdesk.example/web/help/help.html");
					    	Apsalar.event("View Tutorial LearnMore");
	                	}
					}
                	// Never consumes the event, so the surrounding views still receive the touch.
                	return false;
				}
			});
		}
		
	}

}
