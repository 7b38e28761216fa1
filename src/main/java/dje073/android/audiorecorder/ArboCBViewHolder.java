/*
 * Holds one list row's checkbox, icon and text views, together with the Arbo item that the row
 * shows.
 */
package dje073.android.audiorecorder;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one ArboAdapter row, kept in the row's tag.
 */
class ArboCBViewHolder
{
	CheckBox cb;
	ImageView imgLogo;
	TextView tvName;
	TextView tvPath;
	TextView tvDescription;
	TextView tvDuree;
	TextView tvSize;
	Arbo a;
}
