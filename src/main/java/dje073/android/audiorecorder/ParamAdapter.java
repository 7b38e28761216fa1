/*
 * Binds each Param to a list row. getView reuses the recycled row or inflates the settings-popup
 * item layout, sets the title, colors it by bEnabled_, and makes it bold when bSelected_;
 * LoadImage then draws the icon. LoadImage uses the application's shared skin manager when the row
 * has no package or its package is the current skin's. Any other package gets a temporary
 * SkinManager that is destroyed right after drawing that one image.
 */
package dje073.android.audiorecorder;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * ParamAdapter class
 *
 */
class ParamAdapter extends ArrayAdapter<Param>
{
	
	/**
	 * Application context
	 */
	private ApplicationAudioRecorder myApp;

	/**
	 * Class constructor
	 */
	public ParamAdapter(Context context, int textViewResourceId, List<Param> objects)
	{
		super(context, textViewResourceId, objects);

		// The cast requires the application object to be an ApplicationAudioRecorder, whose
		// skinManager LoadImage reads for every row.
		myApp = ((ApplicationAudioRecorder)context.getApplicationContext());
	}

	/**
	 * Get view
	 */
	@Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	View v = convertView;
        if (v == null) 
        {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.itemlistviewsettingspopup, null);
        }
        Param p = getItem(position);
        if (p != null) 
        {
            LoadImage((ImageView) v.findViewById(R.id.img), p);
            
            TextView tt = (TextView) v.findViewById(R.id.titre);
            tt.setText(p.Titre_);
            if (p.bEnabled_)
            {
            	tt.setTextColor(0xFF000000);
            	// Enabled rows stay non-clickable so taps reach the list's own item click
            	// handling, while disabled rows are made clickable and so consume their taps
            	// themselves.
            	v.setClickable(false);
            }
            else
            {
            	tt.setTextColor(0xFF888888);
            	v.setClickable(true);
            }
            if (p.bSelected_)
            {
            	SpannableString s = new SpannableString(tt.getText());
            	s.setSpan(new StyleSpan(Typeface.BOLD), 0, tt.getText().length(), 0);
            	tt.setText(s);
            }
        }

        return v;

    }

	/**
	 * Draws the row's image through the skin of its package.
	 */
	void LoadImage(ImageView img, Param p)
	{
            if ((p.Package_.equalsIgnoreCase(""))||(p.Package_.equalsIgnoreCase(myApp.skinManager.skinPackageName_)))
            {
	           	myApp.skinManager.LoadSkinImageView(img, p.Img_);
            }
            else
            {
	            SkinManager skinManagerTmp = new SkinManager(this.getContext(), p.Package_, false);
	           	skinManagerTmp.LoadSkinImageView(img, p.Img_);
	           	skinManagerTmp.Destroy();
            }
	}
    
}
