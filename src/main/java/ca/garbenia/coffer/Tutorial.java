/*
 * Runs a full-screen, swipe-driven walkthrough of NUM_PAGES pages held in a ViewFlipper.
 * onTouchEvent records the x position on touch-down and compares it on release: a rightward drag
 * steps back, a leftward drag steps forward, with slide animations chosen per direction. After
 * each move updateRadioButton checks the radio button whose index matches the shown page, so the
 * group acts as a page indicator. The exit button simply finishes the activity.
 */
package ca.garbenia.coffer;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ViewFlipper;

import ca.garbenia.coffer.free.R;

public class Tutorial extends Activity {
	/**
	 * Must equal the number of pages in the ViewFlipper; with 8, index 7 is the last page and a
	 * forward swipe there does nothing.
	 */
	private static final int NUM_PAGES = 8;

	private ViewFlipper viewFlipper;
	private float lastX;
	private static final String TAG = "TutorialActivity";
	Button bExitTutorial;
    RadioGroup tutRadioGroup;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Both window calls come before setContentView, since window features must be requested
	    // before the content is set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.tutorial_main);

		viewFlipper = (ViewFlipper) this.findViewById(R.id.view_flipper);
        tutRadioGroup = (RadioGroup) findViewById(R.id.tut_radioGroup);
        bExitTutorial = (Button) findViewById(R.id.bExitTutorial);
        
        bExitTutorial.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
        
        // The radio group only shows progress; updateRadioButton sets its state.
        tutRadioGroup.setClickable(false);
	}

    /**
     * Only ACTION_DOWN and ACTION_UP are read, so the drag's length doesn't matter: a release 1
     * pixel right of the touch still pages back, and an equal x changes nothing.
     */
    @Override
    public boolean onTouchEvent(MotionEvent touchevent) {

 	switch (touchevent.getAction())
{
    		// When user first touches the screen we get the x coordinate
    case MotionEvent.ACTION_DOWN: 
    	{
    	 lastX = touchevent.getX();
    	break;
    }
    case MotionEvent.ACTION_UP: 
    {
    float currentX = touchevent.getX();
    Log.d(TAG, "Current float currentX: " + String.valueOf(currentX));

    // Handling left to right screen swap.
    if (lastX < currentX) 
    {
        // If already on the first screen, just break.
        if (viewFlipper.getDisplayedChild() == 0)
                break;

        // Previous screen comes in from left.
        viewFlipper.setInAnimation(this, R.anim.in_from_left);
        // Current screen goes out from right.
        viewFlipper.setOutAnimation(this, R.anim.out_to_right);
                
        // Display previous screen.
        viewFlipper.showPrevious();
        updateRadioButton();
        }
        
        // Handling right to left screen swap.
        if (lastX > currentX) 
        {

                // If there is a next screen only swap.
                if (viewFlipper.getDisplayedChild() != NUM_PAGES - 1) 
                {
                        // Next screen comes in from right.
                        viewFlipper.setInAnimation(this, R.anim.in_from_right);
                        // Current screen goes out from left.
                        viewFlipper.setOutAnimation(this, R.anim.out_to_left);
                                                
                        // Display next screen.
                        viewFlipper.showNext();
                        updateRadioButton();
                }
        }
        break;
        }
}
        // Returns false in every case, reporting the event as not consumed.
        return false;
	}
    
    /**
     * Assumes every child of the radio group is a RadioButton in page order; the child whose index
     * equals the displayed page is checked and faded in over 1000 ms, and all others are
     * unchecked.
     */
    private void updateRadioButton() {
        int id = viewFlipper.getDisplayedChild();
        
        AlphaAnimation alphaInAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaInAnimation.setDuration(1000);
        
        AlphaAnimation alphaOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaOutAnimation.setDuration(1000);
        
        for (int i = 0; i < tutRadioGroup.getChildCount(); i++) {
         RadioButton rb = (RadioButton) tutRadioGroup.getChildAt(i);
         if(i == id) {
			rb.setChecked(true);
			rb.startAnimation(alphaInAnimation);
		}
		else {
			rb.setChecked(false);
          }
        }        
		
  }
}
