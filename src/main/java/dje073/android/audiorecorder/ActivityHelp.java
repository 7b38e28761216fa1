/*
 * Builds the help screen: onCreate sets the layout through the application object, reskins the
 * button and menu icons, then shows or hides groups of views according to the application's
 * isLiteVersion and isBlackBerryVersion flags. Several buttons open external pages with
 * ACTION_VIEW intents, and isAmazonVersion chooses which of two store URLs the store buttons use.
 * The activity lifecycle runs onCreate before onStart, which matters because onStart and onStop
 * call through the myApp reference that onCreate sets. The application object owns the shared
 * state read here: the skin manager and the flags.
 */
package dje073.android.audiorecorder;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActivityHelp extends Activity 
{
	/**
	 * Assigned in onCreate from getApplication(); onStart and onStop rely on it being non-null,
	 * which holds because onCreate always runs first.
	 */
	private ApplicationAudioRecorder myApp = null;
	
	
	
	//Lite version subscription
	private View vItem1 = null;
	/**
	 * The trial block is these six views, all switched together in onCreate; tvItem4's layout text
	 * also serves as a format pattern.
	 */
	private TextView tvItem2 = null;
	private View vItem3 = null;
	private TextView tvItem4 = null;
	private View vItem5 = null;
	private Button bItem6 = null;
    
	//Other links
    private TextView tvItem8_0 = null;
	/**
	 * These three text views, plus four layouts looked up locally in onCreate, are hidden together
	 * when isBlackBerryVersion is set.
	 */
	private TextView tvItem8_1 = null;
	private TextView tvItem9_0 = null;
	/**
	 * Listeners are attached once in onCreate; each of these buttons opens an external page.
	 */
	private Button bRecforgeII = null;
	private Button bFaq = null;
	private Button bVideos= null;  
	
	 @Override
     public void onStart() 
	 {
         super.onStart();	         
         // Paired with stopAnalytics in onStop, so the application gets a start and a stop call
         // around each visible period of this screen.
         myApp.startAnalytics(this);
     }
     @Override
     public void onStop() 
     {
    	 super.onStop();
    	 myApp.stopAnalytics(this);
     }
		
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState); 

        // The cast assumes the manifest declares ApplicationAudioRecorder as the application
        // class; any other class makes it throw ClassCastException.
        myApp = (ApplicationAudioRecorder)getApplication();

        // setActivity receives this screen's layout id, and every findViewById below runs after
        // it; the lookups return null if no content view holding these ids has been set.
        myApp.setActivity(this,R.layout.activityhelp);             
        
        vItem1 = (View)findViewById(R.id.itemTrial1);
        tvItem2 = (TextView)findViewById(R.id.itemTrial2);
        vItem3 = (View)findViewById(R.id.itemTrial3);
        tvItem4 = (TextView)findViewById(R.id.itemTrial4);
        vItem5 = (View)findViewById(R.id.itemTrial5);
        // The trial button gets the skin's store drawable as its left compound drawable; passing
        // null for the other three sides leaves them empty.
        bItem6 = (Button)findViewById(R.id.itemTrial6);    
        ((Button)findViewById(R.id.itemTrial6)).setCompoundDrawablesWithIntrinsicBounds(myApp.skinManager.GetSkinDrawable(R.drawable.store), null, null, null);
                           
        //icons for button
        myApp.skinManager.LoadSkinImageView((ImageView) findViewById(R.id.menuaddfolder),R.drawable.menuaddfolder);
        // Each call pairs an ImageView id with the drawable of the same name and hands both to the
        // skin manager, so the help icons go through the same skin lookup as the rest of the app.
        myApp.skinManager.LoadSkinImageView((ImageView) findViewById(R.id.menuhelp),R.drawable.menuhelp);
        myApp.skinManager.LoadSkinImageView((ImageView) findViewById(R.id.menuinfo),R.drawable.menuinfo);
        myApp.skinManager.LoadSkinImageView((ImageView) findViewById(R.id.menusettings),R.drawable.menusettings);
        myApp.skinManager.LoadSkinImageView((ImageView) findViewById(R.id.menususpend),R.drawable.menususpend);
        myApp.skinManager.LoadSkinImageView((ImageView) findViewById(R.id.menuquit),R.drawable.menuquit);
    
        myApp.skinManager.LoadSkinImageView((ImageView) findViewById(R.id.filewav),R.drawable.filewav);
        myApp.skinManager.LoadSkinImageView((ImageView) findViewById(R.id.f22050),R.drawable.f22050);
        myApp.skinManager.LoadSkinImageView((ImageView) findViewById(R.id.mono),R.drawable.mono);
        myApp.skinManager.LoadSkinImageView((ImageView) findViewById(R.id.record),R.drawable.record);
        myApp.skinManager.LoadSkinImageView((ImageView) findViewById(R.id.play),R.drawable.play);
        myApp.skinManager.LoadSkinImageView((ImageView) findViewById(R.id.record),R.drawable.record);
        myApp.skinManager.LoadSkinImageView((ImageView) findViewById(R.id.pause),R.drawable.pause);
        myApp.skinManager.LoadSkinImageView((ImageView) findViewById(R.id.stop),R.drawable.stop);
        myApp.skinManager.LoadSkinImageView((ImageView) findViewById(R.id.graphe),R.drawable.graphe);
        myApp.skinManager.LoadSkinImageView((ImageView) findViewById(R.id.convert),R.drawable.convert);
    
        myApp.skinManager.LoadSkinImageView((ImageView) findViewById(R.id.edit),R.drawable.edit);
        myApp.skinManager.LoadSkinImageView((ImageView) findViewById(R.id.rename),R.drawable.rename);
        myApp.skinManager.LoadSkinImageView((ImageView) findViewById(R.id.cut),R.drawable.cut);
        myApp.skinManager.LoadSkinImageView((ImageView) findViewById(R.id.copy),R.drawable.copy);
        myApp.skinManager.LoadSkinImageView((ImageView) findViewById(R.id.delete),R.drawable.delete);
        myApp.skinManager.LoadSkinImageView((ImageView) findViewById(R.id.paste),R.drawable.paste);
                
        // The trial block is shown only in lite builds; the else branch uses GONE rather than
        // INVISIBLE, so the hidden views take no layout space.
        if (myApp.isLiteVersion)
        {
        	vItem1.setVisibility(View.VISIBLE);
        	tvItem2.setVisibility(View.VISIBLE);
        	vItem3.setVisibility(View.VISIBLE);
        	tvItem4.setVisibility(View.VISIBLE);
        	// getText() is cast to String, so the resource must be plain, unstyled text; its
        	// pattern is filled with 180, so for example "%d" becomes "180".
        	tvItem4.setText(String.format((String)tvItem4.getText(), 180));
        	vItem5.setVisibility(View.VISIBLE);
        	bItem6.setVisibility(View.VISIBLE);
        	bItem6.setOnClickListener(new View.OnClickListener() 
        	{
                @Override
                public void onClick(View v) 
                {   
                	Intent marketIntent;
                	// Both URLs name this app's package id and are opened with ACTION_VIEW, so
                	// whichever installed app handles the URL receives it; startActivity throws
                	// ActivityNotFoundException if nothing can.
                	if (myApp.isAmazonVersion)		//Store Amazon instead of Androidmarket
                		marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=dje073.android.audiorecorder"));
                	else
                		marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://market.android.com/details?id=dje073.android.audiorecorder"));
                	startActivity(marketIntent);
                }
            });
        }
        else
        {
        	vItem1.setVisibility(View.GONE);
        	tvItem2.setVisibility(View.GONE);
        	vItem3.setVisibility(View.GONE);
        	tvItem4.setVisibility(View.GONE);
        	vItem5.setVisibility(View.GONE);
        	bItem6.setVisibility(View.GONE);
        }    
        
        //Remove some items for Blackberry
        tvItem8_0 = (TextView)findViewById(R.id.app_help_features1_2);
        tvItem8_1 = (TextView)findViewById(R.id.app_help_features2_3);
        tvItem9_0 = (TextView)findViewById(R.id.app_help_features4_3);
        // These four layouts are local variables because they are only toggled here.
        LinearLayout llItem13_0 = (LinearLayout)findViewById(R.id.linear_app_help_settings2);
        LinearLayout llItem13_1 = (LinearLayout)findViewById(R.id.linear_app_help_settings6);		
        LinearLayout llItem13_2 = (LinearLayout)findViewById(R.id.linear_app_convert);
        LinearLayout llItem13_3 = (LinearLayout)findViewById(R.id.linear_app_help);
        
        // Every listed view is set to GONE or VISIBLE explicitly in both branches, so the result
        // does not depend on the visibility declared in the layout.
        if (myApp.isBlackBerryVersion)
        {
        	tvItem8_0.setVisibility(View.GONE);
        	tvItem8_1.setVisibility(View.GONE);
        	tvItem9_0.setVisibility(View.GONE);
        	llItem13_0.setVisibility(View.GONE);
        	llItem13_1.setVisibility(View.GONE);
        	llItem13_2.setVisibility(View.GONE);
        	llItem13_3.setVisibility(View.GONE);
        }
        else
        {
        	tvItem8_0.setVisibility(View.VISIBLE);
        	tvItem8_1.setVisibility(View.VISIBLE);
        	tvItem9_0.setVisibility(View.VISIBLE);
        	llItem13_0.setVisibility(View.VISIBLE);
        	llItem13_1.setVisibility(View.VISIBLE);
        	llItem13_2.setVisibility(View.VISIBLE);
        	llItem13_3.setVisibility(View.VISIBLE);
        }
        
        //Buy other dev apps
        bRecforgeII = (Button)findViewById(R.id.app_help_recforge2);
        // Uses the same store choice as the trial button, but with a different package id in the
        // URL.
        bRecforgeII.setOnClickListener(new View.OnClickListener() 
    	{
            @Override
            public void onClick(View v) 
            {   
            	Intent marketIntent;
            	if (myApp.isAmazonVersion)		//Store Amazon instead of Androidmarket
            		marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=dje073.android.modernrecforge"));
            	else
            		marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://market.android.com/details?id=dje073.android.modernrecforge"));
            	startActivity(marketIntent);
            }
        });
        
        //FAQ and videos
        bFaq = (Button)findViewById(R.id.app_help_faq);
        bFaq.setOnClickListener(new View.OnClickListener() 
    	{
            @Override
            public void onClick(View v) 
            {   
            	Intent marketIntent;
        		// The target URL comes from a string resource, so it can change without code
        		// changes; Uri.parse does not validate it.
        		marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.app_contact_facebook_faq)));
            	startActivity(marketIntent);
            }
        });
        // Works like the FAQ button, taking its URL from another string resource.
        bVideos = (Button)findViewById(R.id.app_help_youtube);
        bVideos.setOnClickListener(new View.OnClickListener() 
    	{
            @Override
            public void onClick(View v) 
            {   
            	Intent marketIntent;
        		marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.app_contact_youtube)));
            	startActivity(marketIntent);
            }
        });
        
    }  
	
}
