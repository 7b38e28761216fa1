/*
 * Feeds settings rows to a list view. The constructor widens the ParamSettings list into the Param
 * list the base adapter takes. getView then fills each row with the skinned icon from LoadImage,
 * the title, and the label above the current value.
 */
package dje073.android.audiorecorder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * ParamAdapterSettings class: rows of a settings list, with icon, title, label and value
 *
 */
class ParamAdapterSettings extends ParamAdapter
{
	public ParamAdapterSettings(Context context, int textViewResourceId, List<ParamSettings> objects)
	{
		// A new list is built because a List<ParamSettings> is not a List<Param>, so later changes
		// to the caller's list are not seen here.
		super(context, textViewResourceId, new ArrayList<Param>(objects));
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	View v = convertView;
        // A recycled row is refilled as it is; a new row is inflated only when convertView is
        // null, and it is inflated with no parent.
        if (v == null) 
        {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.itemlistviewsettings, null);
        }
        ParamSettings p = (ParamSettings)getItem(position);
        LoadImage((ImageView) v.findViewById(R.id.img), p);
        ((TextView) v.findViewById(R.id.titre)).setText(p.Titre_);
        ((TextView) v.findViewById(R.id.valeur)).setText(p.Label_ + "\n" + p.Valeur_);
        return v;
    }
}
