/*
 * Holds one skin's display name, package and icon resource id, in the form SkinManager.getList
 * builds them.
 */
package dje073.android.audiorecorder;

/**
 * An installed skin: its display name, its package and the icon that represents it.
 */
public class Skin
{
	public String name_;
	public String package_;
	public int icon_;

	Skin(String name, String pkg, int icon)
	{
		name_ = name;
		package_ = pkg;
		icon_ = icon;
	}
}
