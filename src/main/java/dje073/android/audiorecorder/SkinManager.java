/*
 * Resolves drawables, bitmaps and colors through an optional skin package. The constructor loads
 * that package's Resources. Each getter maps the application's resource id to the same entry name
 * and type in the skin, and uses the application's own resource when there is no match. The Load
 * helpers put the results on image views, menu items and seek bars. Destroy drops the skin, so
 * later calls use only the application's resources.
 */
package dje073.android.audiorecorder;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the application through a skin: a skin package's resource of the same name and type is
 * used when that package is installed, else the application's own resource. "" is the built-in
 * skin.
 */
public class SkinManager
{
	// Skin packages are named after the application's package
	public static final String SKIN_PACKAGE_PREFIX = "dje073.android.audiorecorder.skin";

	public String skinPackageName_;
	public boolean isExternResource_ = false;

	private Context context_;
	private Resources skinResources_ = null;

	public SkinManager(Context ctx, String skinPackage, boolean appWide)
	{
		// With appWide the application context is kept instead of ctx, so the manager does not
		// reference the component that created it.
		context_ = appWide ? ctx.getApplicationContext() : ctx;
		skinPackageName_ = (skinPackage == null) ? "" : skinPackage;
		// A null package has already been turned into the built-in skin's name, so the package
		// lookup runs only for a named skin.
		if (!skinPackageName_.equalsIgnoreCase(""))
		{
			try
			{
				skinResources_ = ctx.getPackageManager().getResourcesForApplication(skinPackageName_);
				// Set only after the lookup succeeds, so a package that is not installed leaves
				// isExternResource_ false and every getter falls back.
				isExternResource_ = true;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// Skin not installed: the application's own resources are used
			}
		}
	}

	/**
	 * The built-in skin first, then each installed skin package.
	 */
	public static List<Skin> getList(Context ctx)
	{
		List<Skin> lSkin = new ArrayList<Skin>();
		lSkin.add(new Skin(ctx.getString(R.string.app_name), "", R.drawable.icon));
		PackageManager pm = ctx.getPackageManager();
		// getInstalledPackages(0) lists every installed package without extra details. A package
		// counts as a skin when its name starts with the prefix, and each skin is shown with the
		// application's icon rather than its own.
		for (PackageInfo pi : pm.getInstalledPackages(0))
		{
			if (pi.packageName.startsWith(SKIN_PACKAGE_PREFIX) && pi.applicationInfo != null)
				lSkin.add(new Skin(pi.applicationInfo.loadLabel(pm).toString(), pi.packageName, R.drawable.icon));
		}
		return lSkin;
	}

	/**
	 * @return the skin package's id for the resource of the same name and type, or 0
	 */
	private int getSkinId(int resId)
	{
		// The lookup goes by name. The application's id gives its entry name and type, for example
		// drawable and icon, and the skin is asked for a drawable named icon in its own package.
		// getIdentifier returns 0 when the skin lacks that entry, and an id unknown to the
		// application also ends as 0.
		if (!isExternResource_)
			return 0;
		try
		{
			Resources res = context_.getResources();
			return skinResources_.getIdentifier(res.getResourceEntryName(resId), res.getResourceTypeName(resId), skinPackageName_);
		}
		catch (Resources.NotFoundException e)
		{
			return 0;
		}
	}

	public Drawable GetSkinDrawable(int drawableResId)
	{
		int id = getSkinId(drawableResId);
		// 0 means no skin is loaded or the skin has no such entry. The bitmap and color getters
		// below make the same choice.
		if (id != 0)
			return skinResources_.getDrawable(id);
		return context_.getResources().getDrawable(drawableResId);
	}

	public Bitmap GetSkinBitmap(int drawableResId)
	{
		int id = getSkinId(drawableResId);
		if (id != 0)
			return BitmapFactory.decodeResource(skinResources_, id);
		return BitmapFactory.decodeResource(context_.getResources(), drawableResId);
	}

	public int GetSkinColor(int colorResId)
	{
		int id = getSkinId(colorResId);
		if (id != 0)
			return skinResources_.getColor(id);
		return context_.getResources().getColor(colorResId);
	}

	/**
	 * A notification icon must be one of the application's own resources.
	 */
	public int GetNotifIcon(int drawableResId)
	{
		return drawableResId;
	}

	public void LoadSkinImageView(ImageView v, int drawableResId)
	{
		v.setImageDrawable(GetSkinDrawable(drawableResId));
	}

	public void LoadSkinImageView(MenuItem item, int drawableResId)
	{
		item.setIcon(GetSkinDrawable(drawableResId));
	}

	/**
	 * bgDrawable -1 means no background.
	 */
	public void LoadSkinSeekbar(SeekBar sb, int bgDrawable, int progressDrawable, int thumbDrawable)
	{
		// Clipping from the left lets the seek bar's level show only the played share of the
		// progress image.
		Drawable progress = new ClipDrawable(GetSkinDrawable(progressDrawable), Gravity.LEFT, ClipDrawable.HORIZONTAL);
		LayerDrawable layers;
		if (bgDrawable == -1)
		{
			layers = new LayerDrawable(new Drawable[] {progress});
		}
		else
		{
			layers = new LayerDrawable(new Drawable[] {GetSkinDrawable(bgDrawable), progress});
			layers.setId(0, android.R.id.background);
		}
		// The progress id goes on the last layer: index 0 when there is no background and index 1
		// otherwise, so the SeekBar finds its progress layer in both cases.
		layers.setId(layers.getNumberOfLayers() - 1, android.R.id.progress);
		sb.setProgressDrawable(layers);
		sb.setThumb(GetSkinDrawable(thumbDrawable));
	}

	public void Destroy()
	{
		// After this call getSkinId returns 0 at once, so every getter uses the application's
		// resources.
		skinResources_ = null;
		isExternResource_ = false;
	}
}
