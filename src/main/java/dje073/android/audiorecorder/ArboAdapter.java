/*
 * Renders Arbo entries as rows of the file list layout, reusing recycled row views through a
 * holder kept in each view's tag. Directory rows show a folder icon picked by name and
 * readability; file rows show a type icon, or a checkbox in edit mode, plus a size and a colored
 * duration line that reflects the entry's state. Icons are loaded through the application's skin
 * manager, so that manager must exist before the list is drawn.
 */
package dje073.android.audiorecorder;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import dje073.android.audioservice.AudioConstant;

import java.util.List;

class ArboAdapter extends ArrayAdapter<Arbo> 
{
	private List<Arbo> items;
    private LayoutInflater li;
    private ApplicationAudioRecorder myApp;
    /**
     * In edit mode file rows show a checkbox in place of the icon; a change from setEditMode shows
     * only when rows are next drawn.
     */
    private boolean bEdit = false;

    public ArboAdapter(Context context, int textViewResourceId, List<Arbo> items,  boolean edit) 
    {
        super(context, textViewResourceId, items);
		// The application context must be an ApplicationAudioRecorder, or this cast throws.
		myApp = (ApplicationAudioRecorder)context.getApplicationContext();
        bEdit = edit;
        this.items = items;
        li = LayoutInflater.from(context);
    }

    public void setEditMode(boolean edit)
    {
        bEdit = edit;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
         View v = convertView;
         ArboCBViewHolder holder;

         Arbo item = items.get(position);
         // A row is inflated only when no recycled view is offered; the holder caches the view
         // lookups so reuse skips findViewById.
         if (v == null)
         {
        	 v = li.inflate(R.layout.itemlistviewfiles, null);
             holder = new ArboCBViewHolder();
        	 holder.cb = (CheckBox) v.findViewById(R.id.chkEdit);
             
             holder.imgLogo = ((ImageView) v.findViewById(R.id.img));
	         holder.tvName = (TextView) v.findViewById(R.id.name);
	         holder.tvPath = (TextView) v.findViewById(R.id.path);
	         holder.tvDescription = (TextView) v.findViewById(R.id.description);
	         holder.tvDuree = (TextView) v.findViewById(R.id.duree);
	         holder.tvSize = (TextView) v.findViewById(R.id.size);
	         // holder.a and the checkbox tag are set only here, when the row is first inflated.
	         holder.a = item;

        	 holder.cb.setTag(item);
        	 holder.cb.setChecked(item.isChecked());
             v.setTag(holder);
         }
         else
        	 holder = (ArboCBViewHolder)v.getTag();
         
         if (item != null)
         {
        	 final Arbo arbo = item;
	         holder.tvName.setText(arbo.getName());
	         holder.tvPath.setText(arbo.getPath());

	         // Directory rows hide and uncheck the checkbox, then show the parent, open or closed
	         // folder icon by name and readability.
	         if (arbo.isDirectory())
			 {
	        	 holder.cb.setVisibility(View.GONE);
		         holder.imgLogo.setVisibility(View.VISIBLE);
		         holder.cb.setChecked(false);
		         if (
		        		 arbo.getName().equalsIgnoreCase(v.getContext().getString(R.string.parent_directory))
		        		 )
		        	 myApp.skinManager.LoadSkinImageView(holder.imgLogo, R.drawable.folderup);
		         else
		        	 if (arbo.canRead())
		        		 myApp.skinManager.LoadSkinImageView(holder.imgLogo, R.drawable.folder);
				     else
						 myApp.skinManager.LoadSkinImageView(holder.imgLogo, R.drawable.folderclosed);

		         // Size and duration are cleared and hidden because a recycled view may come from
		         // a file row.
		         holder.tvDescription.setText("");
		         holder.tvSize.setText("");
		         holder.tvSize.setVisibility(View.GONE);
		         holder.tvDuree.setText("");
		         holder.tvDuree.setVisibility(View.GONE);
			 }

	         // An entry that is neither a directory nor a file, such as a missing path, matches
	         // neither branch and keeps whatever the recycled view held.
	         if (arbo.isFile())
			 {
				if(bEdit)
				{
		        	holder.cb.setVisibility(View.VISIBLE);
		        	holder.imgLogo.setVisibility(View.GONE);					
				}
				else
				{
		        	holder.cb.setVisibility(View.GONE);
		         	holder.imgLogo.setVisibility(View.VISIBLE);
				}
	        	holder.cb.setChecked(arbo.isChecked());
		         
	        	// The icon is chosen by extension; a file with another extension keeps the image
	        	// the view already had.
	        	if(arbo.getName().toLowerCase().endsWith(".wav"))
					myApp.skinManager.LoadSkinImageView(holder.imgLogo, R.drawable.filewav);
	        	
	        	if(arbo.getName().toLowerCase().endsWith(".mp3"))
					myApp.skinManager.LoadSkinImageView(holder.imgLogo, R.drawable.filemp3);
	        	
	        	if(arbo.getName().toLowerCase().endsWith(".ogg"))
					myApp.skinManager.LoadSkinImageView(holder.imgLogo, R.drawable.fileogg);

	            String strLibelle = "";
	            // States are checked in order playing, recording or previewing, converting,
	            // paused, then idle, each with its own label and color. A paused entry shows
	            // "elapsed / total" only when the total is longer, so a paused recording whose
	            // total equals its elapsed time shows the elapsed time alone.
	            if(arbo.isPlaying())
	            {
		            strLibelle = v.getContext().getString(R.string.play)+" : "+AudioConstant.formatMsToTextSec(arbo.getMsSizeDone())+" / "+AudioConstant.formatMsToTextSec(arbo.getMsSize());
		            holder.tvDuree.setTextColor(Color.GREEN);
	            }
	            else
	            	if(arbo.isRecording() || arbo.isPreviewing())
	            	{
	   		            strLibelle = v.getContext().getString(R.string.record)+" : "+AudioConstant.formatMsToTextSec(arbo.getMsSizeDone());
	   		            holder.tvDuree.setTextColor(Color.RED);
	            	}
	            	else
	            		if(arbo.isConverting())
	            		{
	   		            	strLibelle = v.getContext().getString(R.string.convert2)+" : "+AudioConstant.formatMsToTextSec(arbo.getMsSizeDone())+" / "+AudioConstant.formatMsToTextSec(arbo.getMsSize());
	   		            	holder.tvDuree.setTextColor(Color.CYAN);
	            		}
	       		        else
	       		        	if(arbo.isPaused())
	       		        	{
	       		        		strLibelle = v.getContext().getString(R.string.pause)+" : "+AudioConstant.formatMsToTextSec(arbo.getMsSizeDone());
	       		        		if(arbo.getMsSize() > arbo.getMsSizeDone())
	       		        			strLibelle = strLibelle + " / " + AudioConstant.formatMsToTextSec(arbo.getMsSize());
	       		        		holder.tvDuree.setTextColor(Color.YELLOW);
	       		        	}
	       		        	else
	       		        	{
	       		        		// Idle rows show only the total duration, which is -1 for entries
	       		        		// whose duration is unknown.
	       		        		strLibelle = AudioConstant.formatMsToTextSec(arbo.getMsSize());
	       		        		holder.tvDuree.setTextColor(Color.GRAY);
	       		        	}
       		        holder.tvDescription.setText(arbo.getDescription());

		         // The byte size is formatted as given, including -1 for entries built without
		         // reading the file.
		         holder.tvSize.setText(AudioConstant.formatByteToTextSize(arbo.getByteSize()));
		         holder.tvSize.setVisibility(View.VISIBLE);
		         holder.tvDuree.setText(strLibelle);
		         holder.tvDuree.setVisibility(View.VISIBLE);
			 }
         }
         return v;
    }
}
